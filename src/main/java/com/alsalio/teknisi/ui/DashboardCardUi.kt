/*
 * Holds the display data for one dashboard card: its text, icon and destination.
 */
package com.alsalio.teknisi.ui

data class DashboardCardUi(
    val key: String,
    val label: String,
    val formattedValue: String,
    val description: String,
    val icon: String,
    val destination: String,
)
