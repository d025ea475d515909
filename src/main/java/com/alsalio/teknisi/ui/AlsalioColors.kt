package com.alsalio.teknisi.ui

import androidx.compose.ui.graphics.Color

/**
 * Fixed ARGB palette; the alpha byte is 0xFF, so every color is fully opaque.
 */
object AlsalioColors {
    val PrimaryBlue = Color(0xFF0B63CE)
    val BrandBlue = Color(0xFF1367A4)
    val DeepBlue = Color(0xFF063B73)
    val Teal = Color(0xFF00A6B8)
    val Success = Color(0xFF10B981)
    val Warning = Color(0xFFF59E0B)
    val Danger = Color(0xFFDC2626)
    val Background = Color(0xFFF5F8FC)
    val Surface = Color(0xFFFFFFFF)
    val Border = Color(0xFFDDE7F3)
    val TextPrimary = Color(0xFF0F172A)
    val TextSecondary = Color(0xFF64748B)
}
