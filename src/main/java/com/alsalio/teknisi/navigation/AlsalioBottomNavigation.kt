/*
 * Turns the menu list into bottom bar items, keeping only menus whose URL maps to a native tab.
 */
package com.alsalio.teknisi.navigation

import com.alsalio.teknisi.NativeMenu
import com.alsalio.teknisi.ui.AlsalioBottomItem
import com.alsalio.teknisi.ui.alsalioIcon

// One item per native tab, in menu order, at most five.
fun alsalioBottomNavigationItems(
    destinations: List<NativeMenu>,
    activeTab: NativeHomeTab,
    onSelect: (NativeHomeTab) -> Unit,
): List<AlsalioBottomItem> =
    destinations
        .mapNotNull { menu ->
            val tab = nativeTabFromMenuUrl(menu.url) ?: return@mapNotNull null
            // Pairing with the tab lets distinctBy keep the first menu per tab, e.g. "#my-tasks"
            // then "#tickets" both give Work; take(5) counts after duplicates are removed.
            tab to AlsalioBottomItem(
                label = menu.label,
                selected = activeTab == tab,
                icon = alsalioIcon(menu.icon),
                onClick = { onSelect(tab) },
            )
        }
        .distinctBy { (tab, _) -> tab }
        .map { (_, item) -> item }
        .take(5)
