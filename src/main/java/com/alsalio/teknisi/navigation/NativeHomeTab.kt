/*
 * Lists the native tabs used by the back stack and bottom bar.
 */
package com.alsalio.teknisi.navigation

enum class NativeHomeTab {
    Home,
    Work,
    Tickets,
    Customers,
    Registration,
    Attendance,
    Payments,
    Inventory,
    DailyReport,
    Performance,
    Settings,
}
