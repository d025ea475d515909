/*
 * Two Compose screens load JSON through callbacks supplied by the caller and show the results as
 * stat cards. Each callback reports a success flag, a message and optional JSON. The daily report
 * screen fetches today's summary when it first appears and on Refresh. It also posts a progress,
 * obstacle and plan form, and a successful post clears the form and reloads the summary. The
 * performance screen fetches a list of employees and draws one highlighted card per entry. All
 * screen state sits in remembered MutableState values that the callbacks write, so each result
 * triggers recomposition.
 */
package com.alsalio.teknisi.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun DailyWorkReportScreen(
    onFetch: (String, (Boolean, String, JSONObject?) -> Unit) -> Unit,
    onPost: (String, JSONObject, (Boolean, String, JSONObject?) -> Unit) -> Unit,
) {
    // The same message state feeds the error banner and is overwritten by every load and every
    // post result.
    val message = remember { mutableStateOf("Memuat ringkasan kerja hari ini...") }
    val summary = remember { mutableStateOf(JSONObject()) }
    val progress = remember { mutableStateOf("") }
    val obstacle = remember { mutableStateOf("") }
    val nextPlan = remember { mutableStateOf("") }
    val isSending = remember { mutableStateOf(false) }

    // LaunchedEffect keyed on Unit runs once per entry into composition, so the summary loads when
    // the screen appears, not on each recomposition.
    LaunchedEffect(Unit) { loadDailyReport(onFetch, message, summary) }

    AlsalioCard {
        AlsalioSectionTitle(
            "Laporan Harian",
            actionLabel = "Refresh",
            onAction = { loadDailyReport(onFetch, message, summary) }
        )
        AlsalioErrorBanner(message.value)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Missing keys fall back to 0 or "-". An empty summary object, which is the state
            // before a load finishes or after a failed one, therefore shows zeros instead of
            // throwing.
            AlsalioStatCard(
                "Pekerjaan",
                summary.value.optInt("field_work_done", 0).toString(),
                "Selesai hari ini",
                alsalioIcon("work"),
                AlsalioColors.success
            )
            AlsalioStatCard(
                "Tiket",
                summary.value.optInt("tickets_resolved", 0).toString(),
                "Resolved",
                alsalioIcon("tickets"),
                AlsalioColors.primaryBlue
            )
            AlsalioStatCard(
                "Presensi",
                summary.value.optString("attendance_status", "-"),
                "Status hari ini",
                alsalioIcon("attendance"),
                Color(0xFF7C3AED)
            )
        }
        OutlinedTextField(progress.value, { progress.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Progress kerja") }, minLines = 3)
        OutlinedTextField(obstacle.value, { obstacle.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Kendala") }, minLines = 2)
        OutlinedTextField(nextPlan.value, { nextPlan.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Rencana besok") }, minLines = 2)
        // The button is enabled only while no post is in flight and progress has non-whitespace
        // text; obstacle and next plan may be blank. isSending returns to false only inside the
        // onPost callback, so the button stays disabled until that callback runs.
        Button(
            onClick = {
                isSending.value = true
                val body = JSONObject()
                    .put("progress", progress.value.trim())
                    .put("obstacle", obstacle.value.trim())
                    .put("next_plan", nextPlan.value.trim())
                onPost("/mobile/work-reports/daily", body) { ok, msg, _ ->
                    isSending.value = false
                    // The returned message is shown whether or not the post succeeded. The fields
                    // are cleared only on success, so a failed report can be sent again without
                    // retyping.
                    message.value = msg
                    if (ok) {
                        progress.value = ""
                        obstacle.value = ""
                        nextPlan.value = ""
                        // Reloading after a successful post refreshes the counters, so the summary
                        // reflects the report that was just sent.
                        loadDailyReport(onFetch, message, summary)
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isSending.value && progress.value.isNotBlank(),
            shape = RoundedCornerShape(14.dp)
        ) {
            Icon(Icons.AutoMirrored.Filled.Send, null, Modifier.size(18.dp))
            Text(if (isSending.value) "Mengirim..." else "Kirim Laporan", modifier = Modifier.padding(start = 8.dp))
        }
    }
}

/**
 * The launch effect, Refresh and a successful post all share this loader, so each path resets the
 * banner text the same way. On failure the server message is replaced by a fixed notice. The
 * summary becomes an empty object when the JSON or its "data" object is missing, which clears
 * stale figures.
 */
private fun loadDailyReport(
    onFetch: (String, (Boolean, String, JSONObject?) -> Unit) -> Unit,
    message: MutableState<String>,
    summary: MutableState<JSONObject>,
) {
    message.value = "Memuat ringkasan kerja hari ini..."
    onFetch("/mobile/work-reports/today") { ok, msg, json ->
        message.value = if (ok) msg else "Endpoint laporan belum tersedia. Ringkasan lokal tetap bisa diisi."
        summary.value = json?.optJSONObject("data") ?: JSONObject()
    }
}

@Composable
fun PerformanceControlScreen(
    onFetch: (String, (Boolean, String, JSONObject?) -> Unit) -> Unit,
) {
    val message = remember { mutableStateOf("Memuat kontrol kinerja...") }
    val rows = remember { mutableStateOf<List<JSONObject>>(emptyList()) }

    // This mirrors the daily loader, except that "data" is read as an array of per-employee
    // objects.
    LaunchedEffect(Unit) {
        message.value = "Memuat kontrol kinerja..."
        onFetch("/mobile/performance/summary") { ok, msg, json ->
            message.value = if (ok) msg else "Endpoint kontrol kinerja belum tersedia atau role belum diizinkan."
            // A missing or non-array "data" gives an empty list, which shows the empty state.
            // Array entries that are not objects are dropped by toJsonObjects.
            rows.value = json?.optJSONArray("data")?.toJsonObjects() ?: emptyList()
        }
    }

    AlsalioCard {
        // Refresh repeats the launch effect's fetch inline, so the endpoint, the failure text and
        // the parsing must be changed in both places together.
        AlsalioSectionTitle(
            "Kontrol Kinerja",
            actionLabel = "Refresh",
            onAction = {
                message.value = "Memuat kontrol kinerja..."
                onFetch("/mobile/performance/summary") { ok, msg, json ->
                    message.value = if (ok) msg else "Endpoint kontrol kinerja belum tersedia atau role belum diizinkan."
                    rows.value = json?.optJSONArray("data")?.toJsonObjects() ?: emptyList()
                }
            }
        )
        AlsalioErrorBanner(message.value)
        // The empty state is drawn together with the banner, so after a failed fetch both the
        // fixed notice and this placeholder appear.
        if (rows.value.isEmpty()) AlsalioEmptyState("Belum ada data", "Ringkasan kinerja akan muncul untuk admin/owner setelah endpoint dan data kerja tersedia.")
        rows.value.forEach { row ->
            AlsalioCard(highlighted = true) {
                Text(row.optString("name", "Karyawan"), color = AlsalioColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                // The role_label key is preferred, then role, then "-".
                Text(row.optString("role_label", row.optString("role", "-")), color = AlsalioColors.textSecondary, fontSize = 12.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    AlsalioStatCard(
                        "Pekerjaan",
                        row.optInt("field_work_done", 0).toString(),
                        "Done",
                        alsalioIcon("work"),
                        AlsalioColors.success
                    )
                    AlsalioStatCard(
                        "Tiket",
                        row.optInt("tickets_resolved", 0).toString(),
                        "Resolved",
                        alsalioIcon("tickets"),
                        AlsalioColors.primaryBlue
                    )
                    AlsalioStatCard(
                        "Laporan",
                        row.optInt("daily_reports", 0).toString(),
                        "Terkirim",
                        Icons.Default.Sync,
                        Color(0xFF7C3AED)
                    )
                }
            }
        }
    }
}

/**
 * A null receiver yields an empty list. optJSONObject returns null for elements that are not
 * objects, and mapNotNull skips them. For example, [{"a":1}, 5, {"b":2}] yields two objects.
 */
internal fun JSONArray?.toJsonObjects(): List<JSONObject> {
    if (this == null) return emptyList()
    return (0 until length()).mapNotNull { index -> optJSONObject(index) }
}
