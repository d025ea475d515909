/*
 * Holds the owner dashboard card's header as a stored composable lambda, a bold title over a
 * smaller subtitle, both coloured from AlsalioColors.
 */
package com.alsalio.teknisi.ui.performance

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.alsalio.teknisi.ui.AlsalioColors

internal object OwnerDashboardCardContent {
    // Header content of the owner dashboard card
    internal val header: @Composable ColumnScope.() -> Unit = {
        Text(
            "Dashboard Kontrol",
            color = AlsalioColors.textPrimary,
            fontSize = 20.sp,
            fontWeight = FontWeight.ExtraBold
        )
        Text(
            "Ringkasan kerja tim hari ini",
            color = AlsalioColors.textSecondary,
            fontSize = 13.sp
        )
    }
}
