/*
 * Describes one menu entry as strings, with data-class equality and copy.
 */
package com.alsalio.teknisi

data class NativeMenu(
    val key: String,
    val label: String,
    val description: String,
    val icon: String,
    val url: String,
)
