/*
 * Holds one dashboard card's label, formatted value, description, icon and destination.
 */
package com.alsalio.teknisi

private data class NativeDashboardCard(
    val key: String,
    val label: String,
    val formattedValue: String,
    val description: String,
    val icon: String,
    val destination: String,
)
