/*
 * Shows an update prompt that compares the installed and offered versions, with size, release
 * notes, download progress and any error. The caller owns all state: it passes whether a download
 * is running, its percent and the error text, and gets dismiss and download callbacks. A mandatory
 * update has no later button and ignores outside dismissal.
 */
package com.alsalio.teknisi.ui.update

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.alsalio.teknisi.data.update.AppUpdateInfo
import java.util.Locale

@Composable
fun AppUpdateDialog(
    update: AppUpdateInfo,
    currentVersion: String,
    isDownloading: Boolean,
    progress: Int,
    error: String?,
    onDismiss: () -> Unit,
    onDownload: () -> Unit
) {
    AlertDialog(
        onDismissRequest = {
            if (!update.mandatory && !isDownloading) {
                onDismiss()
            }
        },
        confirmButton = {
            Button(
                onClick = onDownload,
                enabled = !isDownloading
            ) {
                // Any non-null error, even a blank one, turns the button into a retry, but the
                // error text only shows when it is not blank.
                Text(if (error == null) "Unduh dan Perbarui" else "Coba Lagi")
            }
        },
        dismissButton = if (!update.mandatory) {
            {
                OutlinedButton(
                    onClick = onDismiss,
                    enabled = !isDownloading
                ) {
                    Text("Nanti")
                }
            }
        } else {
            null
        },
        title = {
            Text("Pembaruan Tersedia")
        },
        text = {
            Text(
                buildString {
                    appendLine("Versi saat ini: $currentVersion")
                    appendLine("Versi terbaru: ${update.versionName}")
                    appendLine("Ukuran: ${formatFileSize(update.size)}")
                    appendLine()

                    append(update.releaseNotes.ifBlank { "Perbaikan dan peningkatan aplikasi." })

                    if (isDownloading) {
                        appendLine()
                        appendLine()
                        append("Mengunduh... $progress%")
                    }

                    if (!error.isNullOrBlank()) {
                        appendLine()
                        appendLine()
                        append(error)
                    }
                }
            )
        }
    )
}

fun formatFileSize(bytes: Long): String {
    if (bytes <= 0L) return "Tidak diketahui"

    // Uses binary megabytes, so 5,242,880 bytes gives 5.0 MB, and the decimal separator follows
    // the device locale.
    val mb = bytes.toDouble() / (1024.0 * 1024.0)

    return String.format(
        Locale.getDefault(),
        "%.1f MB",
        mb
    )
}
