/*
 * Provides the shared Compose pieces that every screen draws with, colored from AlsalioColors so
 * no screen picks raw colors. Tinted surfaces follow one pattern: a tone or accent color at low
 * alpha for the background, and the full color or a lighter alpha for text and borders.
 * AlsalioChipTone maps to a color through one private extension, which both the banner and the
 * status chip use, so they agree on what each tone looks like.
 */
package com.alsalio.teknisi.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The shared building blocks of every screen. */
@Composable
fun AlsalioCard(
    modifier: Modifier = Modifier,
    highlighted: Boolean = false,
    accent: Color = AlsalioColors.primaryBlue,
    compact: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // A highlighted card takes the accent at 6% alpha behind and 35% on the border; compact cuts
    // padding from 16 to 12 dp and spacing from 12 to 8 dp.
    val shape = RoundedCornerShape(18.dp)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(if (highlighted) accent.copy(alpha = .06f) else AlsalioColors.surface, shape)
            .border(1.dp, if (highlighted) accent.copy(alpha = .35f) else AlsalioColors.border, shape)
            .padding(if (compact) 12.dp else 16.dp),
        verticalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 12.dp),
        content = content,
    )
}

@Composable
fun AlsalioSectionTitle(title: String, actionLabel: String? = null, onAction: (() -> Unit)? = null) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), color = AlsalioColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        // The action appears only when both the label and the callback are given; either one alone
        // draws just the title.
        if (actionLabel != null && onAction != null) {
            Text(actionLabel, Modifier.clickable(onClick = onAction).padding(6.dp), color = AlsalioColors.primaryBlue, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
fun AlsalioErrorBanner(message: String, tone: AlsalioChipTone = AlsalioChipTone.Info) {
    // A blank message draws nothing, so callers such as NativeHomeScreen can pass the status text
    // every time.
    if (message.isBlank()) return
    val color = tone.color()
    // Only the background takes the tone, at 10% alpha; the text stays textPrimary.
    Text(
        message,
        Modifier
            .fillMaxWidth()
            .background(color.copy(alpha = .1f), RoundedCornerShape(12.dp))
            .padding(12.dp),
        color = AlsalioColors.textPrimary,
        fontSize = 13.sp,
    )
}

/**
 * Declared on RowScope because it weights itself at 1f, so stat cards placed in one Row share its
 * width equally.
 */
@Composable
fun RowScope.AlsalioStatCard(label: String, value: String, sublabel: String, icon: ImageVector, color: Color) {
    Column(
        Modifier
            .weight(1f)
            .background(AlsalioColors.surface, RoundedCornerShape(16.dp))
            .border(1.dp, AlsalioColors.border, RoundedCornerShape(16.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Icon(icon, null, Modifier.size(20.dp), tint = color)
        Text(value, color = AlsalioColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
        Text(label, color = AlsalioColors.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Text(sublabel, color = AlsalioColors.textSecondary, fontSize = 11.sp)
    }
}

@Composable
fun AlsalioEmptyState(title: String, body: String) {
    AlsalioCard(compact = true) {
        Text(title, color = AlsalioColors.textPrimary, fontWeight = FontWeight.Bold)
        Text(body, color = AlsalioColors.textSecondary, fontSize = 12.sp)
    }
}

@Composable
fun AlsalioPrimaryButton(text: String, enabled: Boolean = true, icon: ImageVector? = null, onClick: () -> Unit) {
    // Always fills the width; the optional icon goes before the text with 4 dp of end padding.
    Button(onClick = onClick, modifier = Modifier.fillMaxWidth(), enabled = enabled, shape = RoundedCornerShape(14.dp)) {
        if (icon != null) Icon(icon, null, Modifier.size(18.dp).padding(end = 4.dp))
        Text(text)
    }
}

@Composable
fun AlsalioStatusChip(text: String, tone: AlsalioChipTone) {
    // RoundedCornerShape(50) is a percentage, which makes a pill; the background uses the tone at
    // 12% alpha and the text uses the full tone color.
    val color = tone.color()
    Text(
        text,
        Modifier
            .background(color.copy(alpha = .12f), RoundedCornerShape(50))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = color,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
    )
}

@Composable
fun AlsalioTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    enabled: Boolean = true,
    singleLine: Boolean = true,
) {
    OutlinedTextField(value, onValueChange, Modifier.fillMaxWidth(), enabled = enabled, singleLine = singleLine, label = { Text(label) })
}

/**
 * As an expression-bodied when, it must cover every tone, so adding one fails to compile until it
 * gets a color here; Neutral reuses the secondary text color and Info the primary blue.
 */
private fun AlsalioChipTone.color(): Color = when (this) {
    AlsalioChipTone.Neutral -> AlsalioColors.textSecondary
    AlsalioChipTone.Success -> AlsalioColors.success
    AlsalioChipTone.Warning -> AlsalioColors.warning
    AlsalioChipTone.Danger -> AlsalioColors.danger
    AlsalioChipTone.Info -> AlsalioColors.primaryBlue
}
