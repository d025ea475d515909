/*
 * Shows and edits one day's work log. Loading, saving a draft and submitting all go through
 * callbacks supplied by the caller, and each callback answers with (ok, message, log). On a
 * successful reply, the returned log is copied over the screen's state, including the four
 * editable text fields. The isBusy flag is set before each request and cleared in its reply, and
 * it disables the text fields and both buttons while a request is pending. The activity items are
 * read-only cards, and the editable text is held separately from workLog until the next save.
 */
package com.alsalio.teknisi.ui.worklog

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alsalio.teknisi.domain.WorkLog
import com.alsalio.teknisi.domain.WorkLogItem
import com.alsalio.teknisi.domain.emptyWorkLog
import com.alsalio.teknisi.ui.AlsalioChipTone
import com.alsalio.teknisi.ui.AlsalioColors
import com.alsalio.teknisi.ui.AlsalioErrorBanner
import com.alsalio.teknisi.ui.AlsalioCard
import com.alsalio.teknisi.ui.AlsalioEmptyState
import com.alsalio.teknisi.ui.AlsalioPrimaryButton
import com.alsalio.teknisi.ui.AlsalioSectionTitle
import com.alsalio.teknisi.ui.AlsalioStatusChip
import com.alsalio.teknisi.ui.AlsalioTextField
import com.alsalio.teknisi.ui.alsalioIcon

/**
 * The log's id and items are never edited here; they travel back to onSaveDraft and onSubmit
 * through the workLog argument. Only the four strings carry the user's changes.
 */
@Composable
fun WorkLogScreen(
    refreshKey: Int = 0,
    onLoadToday: ((Boolean, String, WorkLog?) -> Unit) -> Unit,
    onSaveDraft: (WorkLog, String, String, String, String, (Boolean, String, WorkLog?) -> Unit) -> Unit,
    onSubmit: (WorkLog, String, String, String, String, (Boolean, String, WorkLog?) -> Unit) -> Unit
) {
    var workLog by remember { mutableStateOf(emptyWorkLog()) }
    var summary by remember { mutableStateOf("") }
    var obstacle by remember { mutableStateOf("") }
    var result by remember { mutableStateOf("") }
    var nextPlan by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("Memuat laporan kerja hari ini...") }
    var isBusy by remember { mutableStateOf(false) }
    // Decides the banner tone: Info when a real log has been loaded, Warning otherwise.
    var hasEndpointData by remember { mutableStateOf(false) }

    // Overwrites all four text fields with the log's values, so any unsaved edits are discarded
    // whenever a log is applied.
    fun applyWorkLog(log: WorkLog) {
        workLog = log
        summary = log.summary
        obstacle = log.obstacle
        result = log.result
        nextPlan = log.nextPlan
        // A log with id 0, a blank workDate and no items counts as having no endpoint data. A log
        // with id 0 but a workDate set still counts as loaded.
        hasEndpointData = log.id > 0 || log.workDate.isNotBlank() || log.items.isNotEmpty()
    }

    // Save and submit share this handler. On failure, or on success with a null log, only the
    // message changes, and the user's edited text and the previous workLog are kept.
    fun handleSaved(ok: Boolean, responseMessage: String, savedLog: WorkLog?) {
        isBusy = false
        message = responseMessage
        if (ok && savedLog != null) applyWorkLog(savedLog)
    }

    // Runs on the first load, on each refreshKey change and on Refresh. isBusy is set before the
    // callback, so the fields stay disabled until the reply arrives.
    fun loadToday() {
        isBusy = true
        message = "Memuat laporan kerja hari ini..."
        onLoadToday { ok, responseMessage, log ->
            isBusy = false
            if (ok && log != null) {
                applyWorkLog(log)
                message = responseMessage
            } else {
                // On failure, workLog is reset but the text fields are not, so earlier text stays
                // in the form. The server's message is replaced by a fixed notice.
                hasEndpointData = false
                workLog = emptyWorkLog()
                message = "Endpoint laporan kerja belum tersedia atau gagal dimuat. Form lokal tetap bisa dibuka."
            }
        }
    }

    // The effect is keyed on refreshKey, so it runs on first composition and again only when a
    // caller passes a different value.
    LaunchedEffect(refreshKey) {
        loadToday()
    }

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        AlsalioCard(highlighted = true, accent = AlsalioColors.primaryBlue, compact = false) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        "Laporan Kerja Harian",
                        color = AlsalioColors.textPrimary,
                        fontSize = 21.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                    Text(
                        workLog.workDate.ifBlank { "Hari ini" },
                        color = AlsalioColors.textSecondary,
                        fontSize = 13.sp
                    )
                }
                // The chip's text comes from statusLabel, but its colour comes from the raw status
                // through toChipTone.
                AlsalioStatusChip(workLog.statusLabel, workLog.status.toChipTone())
            }
            Text(
                "Rekap aktivitas Anda dalam satu hari. Tugas dan tiket ditambahkan otomatis, lalu ringkasan dikirim kepada koordinator untuk direview.",
                color = AlsalioColors.textSecondary,
                fontSize = 12.sp,
                lineHeight = 17.sp
            )
            // The latest message is always shown, whether it is a loading notice, a server reply
            // or the fallback notice.
            AlsalioErrorBanner(
                message,
                tone = if (hasEndpointData) AlsalioChipTone.Info else AlsalioChipTone.Warning
            )
        }

        // Refresh calls loadToday directly, so on success it also overwrites any text typed since
        // the last save.
        AlsalioSectionTitle("Aktivitas Hari Ini", actionLabel = "Refresh", onAction = { loadToday() })
        // Each item renders as a WorkLogItemCard in list order. The list is not lazy, so a long
        // list composes every card.
        if (workLog.items.isEmpty()) {
            AlsalioEmptyState(
                "Belum ada aktivitas",
                "Tugas dan tiket yang Anda kerjakan hari ini akan tercatat otomatis di sini."
            )
        } else {
            workLog.items.forEach { item -> WorkLogItemCard(item) }
        }

        AlsalioCard {
            AlsalioSectionTitle("Catatan Harian")
            Text(
                "Simpan Draft bila belum selesai. Kirim Laporan setelah isian final agar dapat direview koordinator.",
                color = AlsalioColors.textSecondary,
                fontSize = 12.sp,
                lineHeight = 17.sp
            )
            AlsalioTextField(summary, { summary = it }, "Ringkasan pekerjaan hari ini", enabled = !isBusy, singleLine = false)
            AlsalioTextField(obstacle, { obstacle = it }, "Kendala (opsional)", enabled = !isBusy, singleLine = false)
            AlsalioTextField(result, { result = it }, "Hasil pekerjaan hari ini", enabled = !isBusy, singleLine = false)
            AlsalioTextField(nextPlan, { nextPlan = it }, "Rencana tindak lanjut", enabled = !isBusy, singleLine = false)
            // isBusy is set before calling onSaveDraft, which blocks repeat clicks until
            // handleSaved clears it. A draft can be saved even with a blank summary.
            AlsalioPrimaryButton(
                text = if (isBusy) "Menyimpan..." else "Simpan Draft",
                enabled = !isBusy,
                icon = Icons.Default.Save,
                onClick = {
                    isBusy = true
                    onSaveDraft(workLog, summary, obstacle, result, nextPlan, ::handleSaved)
                }
            )
            // Submit needs all three conditions: not busy, a non-blank summary and
            // workLog.canSubmit. A summary of only spaces keeps the button disabled.
            AlsalioPrimaryButton(
                text = if (isBusy) "Mengirim..." else "Kirim Laporan",
                enabled = !isBusy && summary.isNotBlank() && workLog.canSubmit,
                icon = Icons.AutoMirrored.Filled.Send,
                onClick = {
                    isBusy = true
                    onSubmit(workLog, summary, obstacle, result, nextPlan, ::handleSaved)
                }
            )
        }
    }
}

@Composable
private fun WorkLogItemCard(item: WorkLogItem) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(AlsalioColors.surface, RoundedCornerShape(18.dp))
            .border(1.dp, AlsalioColors.border, RoundedCornerShape(18.dp))
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(42.dp)
                .background(AlsalioColors.primaryBlue.copy(alpha = .12f), RoundedCornerShape(14.dp)),
            contentAlignment = Alignment.Center
        ) {
            // A blank sourceType falls back to "task" when picking the icon.
            Icon(alsalioIcon(item.sourceType.ifBlank { "task" }), null, modifier = Modifier.size(23.dp), tint = AlsalioColors.primaryBlue)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(item.title, color = AlsalioColors.textPrimary, fontWeight = FontWeight.ExtraBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // When the description is blank, the status text is shown in its place, and it is cut
            // to two lines.
            Text(
                item.description.ifBlank { item.status },
                color = AlsalioColors.textSecondary,
                fontSize = 12.sp,
                lineHeight = 16.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
        // Item chips always use the Info tone, whatever the item's status.
        AlsalioStatusChip(item.status, AlsalioChipTone.Info)
    }
}

/**
 * Compares the status after lowercasing, so "Approved" and "APPROVED" both give Success and
 * "Revision" gives Warning. Any unlisted value, such as a blank status, gives Info, the same tone
 * as "draft" and "submitted".
 */
private fun String.toChipTone(): AlsalioChipTone {
    return when (lowercase()) {
        "reviewed", "approved" -> AlsalioChipTone.Success
        "revision" -> AlsalioChipTone.Warning
        "draft", "submitted" -> AlsalioChipTone.Info
        else -> AlsalioChipTone.Info
    }
}
