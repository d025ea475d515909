/*
 * Renders a card listing the first eight attendance records, each as a bordered row with a selfie
 * thumbnail beside its label, time, location and optional validation message. Each thumbnail loads
 * on its own: the selfie URL keys both the remembered bitmap state and the loading effect, so a
 * new URL clears the old image and starts a fresh download on the IO dispatcher. Until a bitmap
 * arrives, or if none does, a text placeholder is shown.
 */
package com.alsalio.teknisi.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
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
import com.alsalio.teknisi.domain.AttendanceRecord
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun AttendanceHistoryScreen(history: List<AttendanceRecord>) {
    AlsalioCard {
        Text("Riwayat Presensi", color = AlsalioColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
        // An empty list shows a single message instead of rows.
        if (history.isEmpty()) {
            Text("Belum ada riwayat presensi.", color = AlsalioColors.textSecondary, fontSize = 13.sp)
        } else {
            // No sorting happens here, so the rows follow the caller's order; a list of 12 records
            // shows items 0 through 7.
            history.take(8).forEach { record ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(AlsalioColors.background, RoundedCornerShape(8.dp))
                        .border(1.dp, AlsalioColors.border, RoundedCornerShape(8.dp)),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RemoteAttendanceImage(record.selfieUrl)
                    /**
                     * Weight 1 gives the text column all the width left after the 66dp thumbnail
                     * and the 10dp spacing.
                     */
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text(record.label, color = AlsalioColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        Text(record.recordedAt, color = AlsalioColors.textSecondary, fontSize = 12.sp)
                        Text(record.location, color = AlsalioColors.primaryBlue, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        // The warning line appears only when a validation message is present.
                        record.validationMessage?.let {
                            Text(it, color = AlsalioColors.warning, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun RemoteAttendanceImage(selfieUrl: String?) {
    // Keying on the URL resets the state to null when the URL changes, so a previous photo is not
    // shown while the new one loads.
    var bitmap by remember(selfieUrl) { mutableStateOf<Bitmap?>(null) }
    // The effect restarts on each URL change, cancelling any download still running for the
    // previous URL.
    LaunchedEffect(selfieUrl) {
        // Download failures leave the placeholder in place.
        bitmap = selfieUrl?.let {
            // A null URL skips the download and sets the bitmap to null.
            withContext(Dispatchers.IO) {
                // Any exception from a malformed URL or a network error becomes null, as does data
                // that cannot be decoded as an image. The stream is closed either way.
                runCatching { URL(it).openStream().use(BitmapFactory::decodeStream) }.getOrNull()
            }
        }
    }
    Box(
        modifier = Modifier
            .size(66.dp)
            .background(AlsalioColors.border, RoundedCornerShape(8.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // A local copy of the delegated state lets the null check smart-cast.
        val loaded = bitmap
        if (loaded != null) {
            // Crop fills the square box and trims the edges of photos that are not square.
            Image(
                bitmap = loaded.asImageBitmap(),
                contentDescription = "Foto presensi",
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            Text("Foto", color = AlsalioColors.textSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
    }
}
