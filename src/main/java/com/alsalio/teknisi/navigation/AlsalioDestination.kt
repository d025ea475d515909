/*
 * Keeps the tab back stack as an immutable list rooted at Home: the start tab comes from a name
 * string, and each move or back press returns a new list.
 */
package com.alsalio.teknisi.navigation

/**
 * Null or unknown names give Home, and no name gives Tickets.
 */
fun nativeTabFromExtra(tab: String?): NativeHomeTab =
    when (tab?.lowercase()) {
        "work", "tasks", "tickets", "my-tasks", "field-work" -> NativeHomeTab.Work
        "customers" -> NativeHomeTab.Customers
        "registration", "daftar", "customer-registration" -> NativeHomeTab.Registration
        "attendance", "presensi" -> NativeHomeTab.Attendance
        "payments", "field-invoices" -> NativeHomeTab.Payments
        "inventory" -> NativeHomeTab.Inventory
        "daily-report", "report", "laporan" -> NativeHomeTab.DailyReport
        "performance", "control", "kontrol" -> NativeHomeTab.Performance
        "settings" -> NativeHomeTab.Settings
        else -> NativeHomeTab.Home
    }

fun initialNativeTabHistory(initialTab: NativeHomeTab): List<NativeHomeTab> =
    if (initialTab == NativeHomeTab.Home) listOf(NativeHomeTab.Home)
    else listOf(NativeHomeTab.Home, initialTab)

/**
 * Repeating the top tab changes nothing and Home clears the stack; other tabs are pushed even if
 * already lower down, e.g. [Home, Work] plus Customers gives [Home, Work, Customers].
 */
fun navigateNativeTab(history: List<NativeHomeTab>, destination: NativeHomeTab): List<NativeHomeTab> =
    when {
        history.lastOrNull() == destination -> history
        destination == NativeHomeTab.Home -> listOf(NativeHomeTab.Home)
        else -> (history.ifEmpty { listOf(NativeHomeTab.Home) }) + destination
    }

/**
 * The last entry is never popped, so the stack does not become empty.
 */
fun navigateBack(history: List<NativeHomeTab>): List<NativeHomeTab> =
    if (history.size > 1) history.dropLast(1) else history
