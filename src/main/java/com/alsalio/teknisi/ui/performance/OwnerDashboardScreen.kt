/*
 * Shows a control dashboard only to roles that isOwnerDashboardRole accepts; any other role sees
 * just the fallback content. For allowed roles it makes one GET of the control overview through
 * the caller's onRequestJson callback, and the result handler writes into remembered state so the
 * screen redraws when the answer arrives. Until a parsed overview exists, it shows a status card
 * above the fallback. After that it shows rows of today's counters, each built by OwnerStat, and
 * an attention card.
 */
package com.alsalio.teknisi.ui.performance

import androidx.compose.foundation.layout.Arrangement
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
import com.alsalio.teknisi.domain.toPerformanceOverview
import com.alsalio.teknisi.ui.AlsalioCard
import com.alsalio.teknisi.ui.AlsalioColors
import org.json.JSONObject
import java.util.Locale

@Composable
fun OwnerDashboardScreen(
    role: String,
    onRequestJson: (String, String, JSONObject?, (Boolean, String, JSONObject?) -> Unit) -> Unit,
    fallback: @Composable () -> Unit
) {
    // A disallowed role returns right after the fallback, so no state is created and no request is
    // sent.
    if (!isOwnerDashboardRole(role)) {
        fallback()
        return
    }
    var message by remember { mutableStateOf("Memuat dashboard kontrol...") }
    var overview by remember { mutableStateOf<PerformanceOverview?>(null) }

    // With the Unit key, the fetch runs once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        onRequestJson("/mobile/control/overview", "GET", null) { ok, msg, data ->
            message = msg
            // A failed call, or a reply without a "data" object, leaves overview null, so the
            // status card keeps showing the returned message.
            overview = if (ok) data?.optJSONObject("data")?.toPerformanceOverview() else null
        }
    }

    // The delegated var is copied into a local val so that the null check smart-casts it for the
    // rest of the function.
    val item = overview
    if (item == null) {
        AlsalioCard {
            Text("Dashboard", color = AlsalioColors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
            // A blank message, such as a failure with an empty msg, falls back to the default "not
            // yet available" text.
            Text(message.ifBlank { "Dashboard kontrol belum tersedia." }, color = AlsalioColors.textSecondary, fontSize = 13.sp)
        }
        // The fallback stays visible below the status card while loading or after a failure.
        fallback()
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        AlsalioCard {
            Text("Dashboard", color = AlsalioColors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
            Text("Ringkasan aktivitas hari ini.", color = AlsalioColors.textSecondary, fontSize = 13.sp)
        }
        AlsalioCard {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // weight(1f) on each of the three stats splits every row into equal thirds.
                OwnerStat("Hadir", item.presentToday.toString(), Modifier.weight(1f))
                OwnerStat("Belum Presensi", item.absentToday.toString(), Modifier.weight(1f))
                OwnerStat("Terlambat", item.lateToday.toString(), Modifier.weight(1f))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                OwnerStat("Tugas Selesai", item.completedTasks.toString(), Modifier.weight(1f))
                OwnerStat("Tiket Selesai", item.resolvedTickets.toString(), Modifier.weight(1f))
                OwnerStat("Laporan Masuk", item.pendingWorkLogs.toString(), Modifier.weight(1f))
            }
        }
        AlsalioCard {
            Text("Perlu Perhatian", color = AlsalioColors.textPrimary, fontWeight = FontWeight.ExtraBold)
            // These sentences repeat the absent and pending counters from the grid as reminders.
            Text("${item.absentToday} karyawan belum presensi.", color = AlsalioColors.textSecondary, fontSize = 13.sp)
            Text("${item.pendingWorkLogs} laporan menunggu review.", color = AlsalioColors.textSecondary, fontSize = 13.sp)
        }
    }
}

@Composable
private fun OwnerStat(label: String, value: String, modifier: Modifier = Modifier) {
    // The value is drawn large above its smaller label.
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(value, color = AlsalioColors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        Text(label, color = AlsalioColors.textSecondary, fontSize = 11.sp)
    }
}

// Roles allowed to see the control dashboard, compared case-insensitively.
private fun isOwnerDashboardRole(role: String): Boolean =
    setOf("owner", "admin", "administrator", "hrd", "isp").contains(role.lowercase(Locale.ROOT))
