/*
 * Pairs a KTP text string with its Rect box.
 */
package com.alsalio.teknisi.ui

import android.graphics.Rect

private data class PositionedKtpText(
    val text: String,
    val box: Rect,
)
