/*
 * Holds the app's fixed palette as fully opaque ARGB colors, with alpha FF in every literal.
 * AlsalioTheme feeds seven of them into its Material light scheme.
 */
package com.alsalio.teknisi.ui

import androidx.compose.ui.graphics.Color

object AlsalioColors {
    val primaryBlue = Color(0xFF0B63CE)
    val brandBlue = Color(0xFF1367A4)
    val deepBlue = Color(0xFF063B73)
    val teal = Color(0xFF00A6B8)
    val success = Color(0xFF10B981)
    val warning = Color(0xFFF59E0B)
    val danger = Color(0xFFDC2626)
    val background = Color(0xFFF5F8FC)
    val surface = Color(0xFFFFFFFF)
    val border = Color(0xFFDDE7F3)
    val textPrimary = Color(0xFF0F172A)
    val textSecondary = Color(0xFF64748B)
}
