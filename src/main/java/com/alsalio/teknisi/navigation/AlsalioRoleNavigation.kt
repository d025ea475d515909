/*
 * Maps menu URL anchors to native tabs and limits a requested tab to those the allowed URLs
 * unlock, falling back to Home.
 */
package com.alsalio.teknisi.navigation

fun nativeTabFromMenuUrl(url: String): NativeHomeTab? =
    when (url) {
        "#home" -> NativeHomeTab.Home
        "#my-tasks", "#field-work", "#tickets" -> NativeHomeTab.Work
        "#customers" -> NativeHomeTab.Customers
        "#customer-registration" -> NativeHomeTab.Registration
        "#attendance" -> NativeHomeTab.Attendance
        "#field-invoices" -> NativeHomeTab.Payments
        "#inventory" -> NativeHomeTab.Inventory
        "#daily-report" -> NativeHomeTab.DailyReport
        "#performance-control" -> NativeHomeTab.Performance
        "#settings" -> NativeHomeTab.Settings
        else -> null
    }

fun isNativeMenuUrl(url: String): Boolean = nativeTabFromMenuUrl(url) != null

/**
 * Home is allowed without any matching URL; any other tab that no allowed URL maps to becomes
 * Home, e.g. Payments with only "#inventory" allowed, and Tickets in every case.
 */
fun authorizedNativeTab(requested: NativeHomeTab, allowedUrls: Collection<String>): NativeHomeTab {
    if (requested == NativeHomeTab.Home) return NativeHomeTab.Home
    val allowedTabs = allowedUrls.mapNotNull { nativeTabFromMenuUrl(it) }.toSet()
    return if (requested in allowedTabs) requested else NativeHomeTab.Home
}
