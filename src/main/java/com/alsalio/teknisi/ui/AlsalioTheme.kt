/*
 * Wraps content in a Material 3 theme whose colors come from AlsalioColors.
 */
package com.alsalio.teknisi.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun AlsalioTheme(content: @Composable () -> Unit) {
    // Only the listed roles are set, and every other role keeps its lightColorScheme default.
    // Typography and shapes are also Material defaults. The scheme is always light, whatever the
    // system dark mode setting.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = AlsalioColors.primaryBlue,
            onPrimary = Color.White,
            secondary = AlsalioColors.teal,
            tertiary = AlsalioColors.success,
            background = AlsalioColors.background,
            surface = AlsalioColors.surface,
            onSurface = AlsalioColors.textPrimary,
            error = AlsalioColors.danger,
        ),
        content = content,
    )
}
