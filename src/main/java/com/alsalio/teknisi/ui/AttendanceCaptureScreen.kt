/*
 * Runs the selfie step of an attendance capture in Compose. On first display it launches the
 * system camera for a preview bitmap and keeps the returned bitmap in local state. The bitmap is
 * shown above a location summary card and a warning banner. The caller supplies busy and message
 * and receives the current bitmap through onSend. While busy, both retake and send are disabled,
 * and send also stays disabled until a first photo exists.
 */
package com.alsalio.teknisi.ui

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Held as RowScope extensions so each fits a button content slot directly, and so the title can be
 * called inside the header Row.
 */
private val backButtonText: @Composable RowScope.() -> Unit = {
    Text("<", fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
}

private val photoSelfieTitle: @Composable RowScope.() -> Unit = {
    Text("PHOTO SELFIE", fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
}

private val retakeButtonText: @Composable RowScope.() -> Unit = {
    Text("ULANGI")
}

private val sendButtonText: @Composable RowScope.() -> Unit = {
    Text("KIRIM", fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
}

/**
 * The selfie step of a check-in or check-out: the camera opens at once, the photo is shown, and it
 * is retaken or handed to onSend. message shows why a send was refused.
 */
@Composable
internal fun AttendanceCaptureScreen(
    title: String,
    summary: AttendanceCaptureLocationSummary,
    message: String,
    busy: Boolean,
    onBack: () -> Unit,
    onSend: (Bitmap) -> Unit,
) {
    // Starts null, so send stays disabled until the camera returns a first bitmap; plain remember
    // does not keep it across activity recreation.
    var photo by remember { mutableStateOf<Bitmap?>(null) }
    // A cancelled camera returns null and keeps the photo taken before.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { taken ->
        if (taken != null) photo = taken
    }
    // Keyed on Unit, so the camera opens once when the screen enters composition, not on every
    // recomposition; TakePicturePreview takes no input, hence null.
    LaunchedEffect(Unit) { camera.launch(null) }
    // System back goes to the same onBack as the header button.
    BackHandler(onBack = onBack)

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack, content = backButtonText)
            photoSelfieTitle()
        }
        Text(title, color = AlsalioColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(320.dp)
                .background(AlsalioColors.border, RoundedCornerShape(18.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // Read into a local so the null check smart-casts; a delegated state property cannot
            // be smart-cast.
            val taken = photo
            if (taken != null) {
                Image(taken.asImageBitmap(), "Foto selfie", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                Text("Belum ada foto", color = AlsalioColors.textSecondary, fontSize = 13.sp)
            }
        }
        AttendanceLocationSummaryCard(summary)
        AlsalioErrorBanner(message, tone = AlsalioChipTone.Warning)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedButton(onClick = { camera.launch(null) }, Modifier.weight(1f), enabled = !busy, content = retakeButtonText)
            // The enabled check already needs a photo; the let still guards the click and sends
            // the bitmap currently shown.
            Button(onClick = { photo?.let(onSend) }, Modifier.weight(1f), enabled = !busy && photo != null, content = sendButtonText)
        }
    }
}

@Composable
internal fun AttendanceLocationSummaryCard(summary: AttendanceCaptureLocationSummary) {
    AlsalioCard(compact = true) {
        Text(summary.title, color = AlsalioColors.textPrimary, fontWeight = FontWeight.Bold)
        // A blank details string is skipped; title and distance are always drawn.
        if (summary.details.isNotBlank()) Text(summary.details, color = AlsalioColors.textSecondary, fontSize = 12.sp)
        Text(summary.distanceLabel, color = AlsalioColors.primaryBlue, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}
