/*
 * Runs the app's pure rule functions on literal inputs, with no activity started. One test covers
 * choosing a tab from an intent extra, tabs the menu routes don't grant, trimming the history on
 * navigate and back, and the bottom-bar items; the others check URLs against one origin and each
 * outcome of evaluateOfflineActionAuthorization.
 */
package com.alsalio.teknisi

import com.alsalio.teknisi.data.MobileSessionIdentity
import com.alsalio.teknisi.data.OfflineActionAuthorization
import com.alsalio.teknisi.data.evaluateOfflineActionAuthorization
import com.alsalio.teknisi.navigation.NativeHomeTab
import com.alsalio.teknisi.navigation.alsalioBottomNavigationItems
import com.alsalio.teknisi.navigation.authorizedNativeTab
import com.alsalio.teknisi.navigation.navigateBack
import com.alsalio.teknisi.navigation.navigateNativeTab
import com.alsalio.teknisi.navigation.nativeTabFromExtra
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under navigation, the web view's origin check and the offline queue's checks. */
class RulesTest {
    @Test fun tabsHistoryAndBottomBar() {
        // The extra "TICKETS" opens Work, and a null extra falls back to Home.
        assertEquals(NativeHomeTab.Work, nativeTabFromExtra("TICKETS"))
        assertEquals(NativeHomeTab.Home, nativeTabFromExtra(null))
        // Payments matches neither listed route, so Home is chosen instead; Inventory below is
        // listed and kept.
        assertEquals(NativeHomeTab.Home, authorizedNativeTab(NativeHomeTab.Payments, listOf("#home", "#inventory")))
        assertEquals(NativeHomeTab.Inventory, authorizedNativeTab(NativeHomeTab.Inventory, listOf("#inventory")))
        val history = listOf(NativeHomeTab.Home, NativeHomeTab.Attendance)
        // Navigating to the tab already on top leaves the history unchanged, with no second
        // Attendance entry.
        assertEquals(history, navigateNativeTab(history, NativeHomeTab.Attendance))
        // Navigating to Home, which is already first, cuts the history down to [Home] instead of
        // appending.
        assertEquals(listOf(NativeHomeTab.Home), navigateNativeTab(history, NativeHomeTab.Home))
        // Two backs from two entries still leave [Home], so back never empties the history.
        assertEquals(listOf(NativeHomeTab.Home), navigateBack(navigateBack(history)))
        val menus = listOf("#home", "#my-tasks", "#tickets", "/helpdesk", "#attendance", "#customers", "#inventory", "#settings")
            .map { NativeMenu(it, it, "", "", it) }
        val items = alsalioBottomNavigationItems(menus, NativeHomeTab.Work) {}
        // Only five of the eight routes become items, in menu order; "#tickets", "/helpdesk" and
        // "#settings" get none.
        assertEquals(listOf("#home", "#my-tasks", "#attendance", "#customers", "#inventory"), items.map { it.label })
        // While Work is current, the "#my-tasks" item is the one selected.
        assertEquals(listOf(false, true, false, false, false), items.map { it.selected })
    }

    @Test fun authenticatedWebUrlMustBeTheServersOrigin() {
        val origin = "http://127.0.0.1:18765"
        // Only the same scheme, host and port pass, while the path and fragment may vary; another
        // port, https, a javascript: URL and unparsable text are all refused.
        assertTrue(isAllowedAuthenticatedWebUrl("$origin/mobile/app#customers", origin))
        assertFalse(isAllowedAuthenticatedWebUrl("http://127.0.0.1:8080/mobile/app", origin))
        assertFalse(isAllowedAuthenticatedWebUrl("https://127.0.0.1:18765/mobile/app", origin))
        assertFalse(isAllowedAuthenticatedWebUrl("javascript:alert(1)", origin))
        assertFalse(isAllowedAuthenticatedWebUrl("not a url", origin))
    }

    @Test fun offlineActionNeedsTheSameIdentityAndAGrantedCapability() {
        val session = MobileSessionIdentity(userId = 11, ownerId = 1, capabilityVersion = "v2")
        // The queued capability version is always "v1", while the session has "v2"; a null current
        // stands for no identity.
        fun check(queuedKey: String, capability: String, granted: Boolean, current: MobileSessionIdentity? = session) =
            evaluateOfflineActionAuthorization(queuedKey, current?.key, "v1", current?.capabilityVersion, capability, granted)
        // A matching key with a granted capability is Allowed even though the versions differ.
        assertEquals(OfflineActionAuthorization.Allowed, check("1:11", "work.submit_daily_report", true))
        // A mismatched key outranks the denied capability, so the answer is IdentityMismatch and
        // not BlockedPermission.
        assertEquals(OfflineActionAuthorization.IdentityMismatch, check("1:12", "work.submit_daily_report", false))
        // An empty capability is blocked even when granted is true.
        assertEquals(OfflineActionAuthorization.BlockedPermission, check("1:11", "", true))
        assertEquals(OfflineActionAuthorization.BootstrapRequired, check("1:11", "work.submit_daily_report", true, null))
    }
}
