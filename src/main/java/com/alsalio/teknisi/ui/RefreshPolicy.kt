/*
 * Gates customer searches on query length and steps refresh keys.
 */
package com.alsalio.teknisi.ui

fun canRefreshCustomerSearch(query: String): Boolean {
    return query.trim().length >= 2
}

fun nextRefreshKey(currentKey: Int): Int {
    // Wraps to 0 at Int.MAX_VALUE instead of overflowing to a negative key.
    return if (currentKey == Int.MAX_VALUE) 0 else currentKey + 1
}
