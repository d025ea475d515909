/*
 * Holds one bottom item's label, icon, selected flag and click callback.
 */
package com.alsalio.teknisi.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class AlsalioBottomItem(
    val label: String,
    val selected: Boolean,
    val icon: ImageVector,
    val onClick: () -> Unit,
)
