/*
 * Renders the owner dashboard by fetching a team summary from one server path and showing it as
 * stat cards and attention cards. The composable keeps three pieces of remembered state: the
 * overview, a status message, and whether the last fetch succeeded. load() resets the message,
 * then calls the caller-supplied onFetch, whose callback overwrites all three values. load runs
 * once on first composition and again each time the Refresh action is pressed. A failed fetch
 * resets the overview to empty, so numbers from an earlier success are not left on screen.
 */
package com.alsalio.teknisi.ui.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alsalio.teknisi.domain.PerformanceOverview
import com.alsalio.teknisi.domain.emptyPerformanceOverview
import com.alsalio.teknisi.domain.toPerformanceOverview
import com.alsalio.teknisi.ui.AlsalioCard
import com.alsalio.teknisi.ui.AlsalioChipTone
import com.alsalio.teknisi.ui.AlsalioColors
import com.alsalio.teknisi.ui.AlsalioErrorBanner
import com.alsalio.teknisi.ui.AlsalioSectionTitle
import com.alsalio.teknisi.ui.AlsalioStatCard
import com.alsalio.teknisi.ui.alsalioIcon

import org.json.JSONObject

/**
 * The caller's onFetch receives a path and must report back with a success flag, a message to
 * show, and an optional JSON body.
 */
@Composable
fun OwnerDashboardScreen(
    displayName: String,
    onFetch: (path: String, onResult: (Boolean, String, JSONObject?) -> Unit) -> Unit
) {
    var overview by remember { mutableStateOf(emptyPerformanceOverview()) }
    var message by remember { mutableStateOf("Memuat dashboard owner...") }
    // This flag only picks the banner tone. It starts false, so the banner shows Warning until the
    // first successful reply.
    var endpointReady by remember { mutableStateOf(false) }

    fun load() {
        // The message is reset before the fetch so the banner shows loading text, but the previous
        // numbers stay visible until the callback arrives.
        message = "Memuat dashboard owner..."
        onFetch("/mobile/control/overview") { success, text, body ->
            if (success) {
                endpointReady = true
                // A success reply with no "data" object still counts as ready and shows the server
                // text, but with all counts at their empty values.
                overview = body?.optJSONObject("data")?.toPerformanceOverview() ?: emptyPerformanceOverview()
                message = text
            } else {
                endpointReady = false
                overview = emptyPerformanceOverview()
                message = "Dashboard owner belum tersedia di server."
            }
        }
    }

    // The Unit key means this runs once per entry into composition, not on every recomposition.
    // Refreshes call load directly.
    LaunchedEffect(Unit) { load() }

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        AlsalioCard(highlighted = true) {
            Text("Dashboard Owner", color = AlsalioColors.textPrimary, fontWeight = FontWeight.ExtraBold, fontSize = 22.sp)
            Text(displayName.ifBlank { "Alsalio Mobile" }, color = AlsalioColors.textSecondary, fontSize = 13.sp)
            AlsalioErrorBanner(message, if (endpointReady) AlsalioChipTone.Info else AlsalioChipTone.Warning)
        }

        AlsalioSectionTitle("Ringkasan Tim", "Refresh") { load() }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            AlsalioStatCard("Hadir", overview.presentToday.toString(), "${overview.lateToday} telat", alsalioIcon("attendance"), AlsalioColors.success)
            AlsalioStatCard("Belum Presensi", overview.absentToday.toString(), "Hari ini", alsalioIcon("profile"), AlsalioColors.warning)
            AlsalioStatCard("Tugas Selesai", overview.completedTasks.toString(), "${overview.activeTasks} pending", alsalioIcon("work"), AlsalioColors.primaryBlue)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            AlsalioStatCard("Tiket Selesai", overview.resolvedTickets.toString(), "${overview.openTickets} open", alsalioIcon("tickets"), AlsalioColors.teal)
            AlsalioStatCard("Laporan Masuk", overview.pendingWorkLogs.toString(), "Menunggu review", alsalioIcon("report"), AlsalioColors.primaryBlue)
            // The empty weighted box fills the place of a third card in this row.
            Box(modifier = Modifier.weight(1f))
        }

        AlsalioSectionTitle("Perlu Perhatian")
        AttentionCard("Karyawan belum presensi", overview.absentToday, "Pastikan tim melakukan presensi sebelum mulai kerja.")
        AttentionCard("Tugas pending", overview.activeTasks, "Cek pekerjaan aktif yang belum selesai.")
        // Employees minus pending logs, floored at zero. For example, 12 employees and 5 pending
        // logs give 7, while 15 pending logs give 0 rather than -3.
        AttentionCard("Laporan belum dikirim", unsubmittedReportEstimate(overview), "Follow up laporan kerja harian karyawan.")
    }
}

@Composable
private fun AttentionCard(title: String, value: Int, helper: String) {
    AlsalioCard {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Negative counts are shown as 0.
            Text(value.coerceAtLeast(0).toString(), color = AlsalioColors.primaryBlue, fontWeight = FontWeight.ExtraBold, fontSize = 24.sp)
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(title, color = AlsalioColors.textPrimary, fontWeight = FontWeight.ExtraBold)
                Text(helper, color = AlsalioColors.textSecondary, fontSize = 12.sp, lineHeight = 17.sp)
            }
        }
    }
}

// Rough estimate: employees minus work logs already waiting for review, never below zero.
private fun unsubmittedReportEstimate(overview: PerformanceOverview): Int =
    (overview.totalEmployees - overview.pendingWorkLogs).coerceAtLeast(0)
