/*
 * Enumerates five named tones: neutral, success, warning, danger and info.
 */
package com.alsalio.teknisi.ui

enum class AlsalioChipTone {
    Neutral,
    Success,
    Warning,
    Danger,
    Info,
}
