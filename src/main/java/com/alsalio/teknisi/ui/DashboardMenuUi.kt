/*
 * Holds one dashboard menu entry, its URL, and whether it opens natively.
 */
package com.alsalio.teknisi.ui

data class DashboardMenuUi(
    val key: String,
    val label: String,
    val description: String,
    val icon: String,
    val url: String,
    val isNative: Boolean,
)
