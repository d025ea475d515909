/*
 * Cleans values for display. It reads optional JSON strings, joins text parts, and filters picker
 * lists by label.
 */
package com.alsalio.teknisi.ui

import org.json.JSONObject

// Blank values and the literals "null"/"undefined" are treated as missing.
internal fun JSONObject.nullableString(key: String): String? {
    // A missing key or a JSON null returns null before optString is reached.
    if (!has(key) || isNull(key)) return null

    return optString(key)
        .trim()
        .takeUnless {
            it.isBlank() ||
                it.equals("null", ignoreCase = true) ||
                it.equals("undefined", ignoreCase = true)
        }
}


internal fun joinDisplayParts(vararg values: String?): String {
    // For example, (" A ", null, "undefined", "B") gives "A · B". If every part is dropped, the
    // result is an empty string.
    return values.mapNotNull { value ->
        value?.trim()
            ?.takeUnless {
                it.isBlank() ||
                    it.equals("null", ignoreCase = true) ||
                    it.equals("undefined", ignoreCase = true)
            }
    }.joinToString(" · ")
}


internal fun <T> filterPickerItems(
    items: List<T>,
    query: String,
    labelOf: (T) -> String,
): List<T> {
    val normalizedQuery = query.trim()
    // A blank query returns the same list unfiltered. Other queries match as a trimmed,
    // case-insensitive substring.
    if (normalizedQuery.isBlank()) return items

    return items.filter { item ->
        labelOf(item).contains(normalizedQuery, ignoreCase = true)
    }
}
