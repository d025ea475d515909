/*
 * Shows a team performance dashboard, but only when canOpen is true. It has a header card, two
 * rows of team totals, an optional detail card, the top five of the ranking and the full employee
 * list. All data comes through caller-supplied callbacks. onLoad receives a result callback that
 * replaces the screen's remembered state, and onLoadEmployee fetches one employee's detail when a
 * card is tapped. Loading runs when the screen first becomes visible, again whenever canOpen or
 * refreshKey changes, and from the Refresh button. EmployeePerformanceCard draws one employee, and
 * the private helpers below it turn the score into a color band and the attendance status text
 * into a color and a label.
 */
package com.alsalio.teknisi.ui.performance

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alsalio.teknisi.domain.EmployeePerformance
import com.alsalio.teknisi.domain.PerformanceControlData
import com.alsalio.teknisi.domain.emptyPerformanceControlData
import com.alsalio.teknisi.ui.AlsalioCard
import com.alsalio.teknisi.ui.AlsalioChipTone
import com.alsalio.teknisi.ui.AlsalioColors
import com.alsalio.teknisi.ui.AlsalioEmptyState
import com.alsalio.teknisi.ui.AlsalioErrorBanner
import com.alsalio.teknisi.ui.AlsalioPrimaryButton
import com.alsalio.teknisi.ui.AlsalioSectionTitle
import com.alsalio.teknisi.ui.AlsalioStatCard
import com.alsalio.teknisi.ui.AlsalioStatusChip
import com.alsalio.teknisi.ui.alsalioIcon

/**
 * The state is held with remember, so it survives recomposition but starts over from the empty
 * data when the screen leaves composition and returns. The state is declared before the canOpen
 * gate, so it stays declared at the same call positions whether or not the gate returns early.
 */
@Composable
fun PerformanceControlScreen(
    refreshKey: Int = 0,
    canOpen: Boolean = false,
    onLoad: ((Boolean, String, PerformanceControlData?) -> Unit) -> Unit,
    onLoadEmployee: (Long, (Boolean, String, EmployeePerformance?) -> Unit) -> Unit
) {
    // Starting from the empty data lets the stat cards and lists render with its values before the
    // first reply arrives.
    var data by remember { mutableStateOf(emptyPerformanceControlData()) }
    var message by remember { mutableStateOf("Memuat kontrol kinerja...") }
    var busy by remember { mutableStateOf(false) }
    var selectedEmployee by remember { mutableStateOf<EmployeePerformance?>(null) }

    // The return comes before the LaunchedEffect, so no load starts while access is denied. When
    // canOpen later becomes true, the effect enters composition and loads at once.
    if (!canOpen) {
        AlsalioEmptyState(
            title = "Kontrol kinerja tidak tersedia",
            body = "Halaman ini hanya untuk owner, administrator, admin, supervisor, HRD, dan NOC."
        )
        return
    }

    // The result callback gets success, a server message and the data. Only success with a
    // non-null result replaces the data and shows the server message. A failure or a null result
    // resets to the empty data and shows the fixed unavailable text. Both branches clear
    // selectedEmployee, so every reload closes the detail card.
    fun load() {
        busy = true
        message = "Memuat kontrol kinerja..."
        onLoad { success, responseMessage, result ->
            busy = false
            if (success && result != null) {
                data = result
                selectedEmployee = null
                message = responseMessage
            } else {
                data = emptyPerformanceControlData()
                selectedEmployee = null
                message = "Kontrol kinerja belum tersedia di server"
            }
        }
    }

    fun openEmployee(employee: EmployeePerformance) {
        // The list entry is shown at once. It is replaced by the fetched detail only when the call
        // succeeds with a non-null result, and otherwise the list entry stays. A reply that comes
        // after another employee was opened or the list was reloaded is dropped.
        selectedEmployee = employee
        onLoadEmployee(employee.userId) { success, responseMessage, detail ->
            if (selectedEmployee?.userId != employee.userId) return@onLoadEmployee
            // With success but a null detail, the server message is still shown while the list
            // entry stays on screen.
            if (!success) {
                message = "Detail karyawan belum tersedia di server"
            } else {
                message = responseMessage
            }
            if (success && detail != null) {
                selectedEmployee = detail
            }
        }
    }

    // Keying on refreshKey lets the caller force a reload by changing the number. The effect is
    // only reached when canOpen is true.
    LaunchedEffect(canOpen, refreshKey) { load() }

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        AlsalioCard(highlighted = true) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        "Kontrol Kinerja",
                        color = AlsalioColors.textPrimary,
                        fontSize = 21.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                    Text(
                        "Ringkasan presensi, tugas, tiket, dan laporan tim.",
                        color = AlsalioColors.textSecondary,
                        fontSize = 13.sp,
                        lineHeight = 18.sp
                    )
                }
                // This count comes from the server overview, not from the size of the employees
                // list, so the two can differ.
                AlsalioStatusChip("${data.overview.totalEmployees} karyawan", AlsalioChipTone.Info)
            }
            // The tone depends on an exact match with the text set in load's failure branch, so
            // changing either string drops the warning tone. The detail-failure message does not
            // match and shows as Info.
            AlsalioErrorBanner(
                message = message,
                tone = if (message == "Kontrol kinerja belum tersedia di server") AlsalioChipTone.Warning else AlsalioChipTone.Info
            )
            // The button is disabled while busy, so a tap cannot start a second load until the
            // result callback clears busy.
            AlsalioPrimaryButton(
                text = if (busy) "Memuat..." else "Refresh",
                enabled = !busy,
                icon = Icons.Default.Refresh,
                onClick = { load() }
            )
        }

        AlsalioSectionTitle("Ringkasan Tim")
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            AlsalioStatCard(
                label = "Presensi",
                value = data.overview.presentToday.toString(),
                sublabel = "${data.overview.absentToday} absen, ${data.overview.lateToday} telat",
                icon = alsalioIcon("attendance"),
                color = AlsalioColors.success
            )
            AlsalioStatCard(
                label = "Pekerjaan",
                value = data.overview.completedTasks.toString(),
                sublabel = "${data.overview.activeTasks} aktif",
                icon = alsalioIcon("work"),
                color = AlsalioColors.primaryBlue
            )
            AlsalioStatCard(
                label = "Tiket",
                value = data.overview.resolvedTickets.toString(),
                sublabel = "${data.overview.openTickets} open",
                icon = alsalioIcon("tickets"),
                color = AlsalioColors.teal
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Unlike the other totals, this one is counted here from the loaded list. For example,
            // employees with submittedWorkLog false, true and false give "2".
            AlsalioStatCard(
                label = "Laporan",
                value = data.employees.count { !it.submittedWorkLog }.toString(),
                sublabel = "Belum dikirim",
                icon = alsalioIcon("report"),
                color = AlsalioColors.warning
            )
            AlsalioStatCard(
                label = "Review",
                value = data.overview.pendingWorkLogs.toString(),
                sublabel = "Menunggu review",
                icon = alsalioIcon("performance"),
                color = AlsalioColors.primaryBlue
            )
            AlsalioStatCard(
                label = "Tim",
                value = data.overview.totalEmployees.toString(),
                sublabel = "Karyawan aktif",
                icon = alsalioIcon("customers"),
                color = AlsalioColors.success
            )
        }

        // The detail card is marked selected and given an empty click handler, so tapping it does
        // nothing.
        selectedEmployee?.let { employee ->
            AlsalioSectionTitle("Detail Karyawan")
            EmployeePerformanceCard(employee = employee, isSelected = true) {}
        }

        AlsalioSectionTitle("Ranking Kinerja")
        if (data.ranking.isEmpty()) {
            AlsalioEmptyState(
                title = "Belum ada ranking",
                body = "Ranking akan muncul setelah endpoint kontrol kinerja mengirim data."
            )
        } else {
            // Only the first five ranking entries are shown, in the order the server sent them,
            // and each opens the detail view when tapped.
            data.ranking.take(5).forEach { employee ->
                EmployeePerformanceCard(employee = employee) { openEmployee(employee) }
            }
        }

        AlsalioSectionTitle("Daftar Karyawan")
        if (data.employees.isEmpty()) {
            AlsalioEmptyState(
                title = "Belum ada karyawan",
                body = "Daftar karyawan akan muncul dari endpoint kontrol kinerja."
            )
        } else {
            data.employees.forEach { employee ->
                EmployeePerformanceCard(employee = employee) { openEmployee(employee) }
            }
        }
    }
}

@Composable
fun EmployeePerformanceCard(
    employee: EmployeePerformance,
    modifier: Modifier = Modifier,
    isSelected: Boolean = false,
    onClick: () -> Unit
) {
    // One color from the score band tints the card, the score box background at 13% alpha and its
    // border at 20% alpha.
    val color = scoreColor(employee.score)
    // The clickable modifier makes the whole card a single tap target for onClick.
    AlsalioCard(
        modifier.clickable(onClick = onClick),
        isSelected,
        color,
        true
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Row(
                Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .background(color.copy(alpha = .13f), RoundedCornerShape(16.dp))
                        .border(1.dp, color.copy(alpha = .2f), RoundedCornerShape(16.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        employee.score.toString(),
                        color = color,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(
                        employee.name,
                        color = AlsalioColors.textPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.ExtraBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // When roleLabel is blank, the raw role value is shown instead.
                    Text(
                        employee.roleLabel.ifBlank { employee.role },
                        color = AlsalioColors.textSecondary,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // The rank chip appears only for a positive rank, so a zero or negative rank hides it.
            if (employee.rank > 0) {
                AlsalioStatusChip("#${employee.rank}", AlsalioChipTone.Info)
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // The sublabel joins the non-blank times. For example, check-in "08:00" with a blank
            // check-out gives "08:00", both set gives "08:00 - 17:00", and both blank gives "Belum
            // presensi".
            AlsalioStatCard(
                label = "Presensi",
                value = employee.attendanceStatus.toAttendanceLabel(),
                sublabel = listOf(employee.checkInTime, employee.checkOutTime)
                    .filter { it.isNotBlank() }
                    .joinToString(" - ")
                    .ifBlank { "Belum presensi" },
                icon = alsalioIcon("attendance"),
                color = attendanceColor(employee.attendanceStatus)
            )
            AlsalioStatCard(
                label = "Tugas",
                value = employee.completedTasks.toString(),
                sublabel = "Selesai",
                icon = alsalioIcon("work"),
                color = AlsalioColors.primaryBlue
            )
            AlsalioStatCard(
                label = "Tiket",
                value = employee.resolvedTickets.toString(),
                sublabel = "Selesai",
                icon = alsalioIcon("tickets"),
                color = AlsalioColors.teal
            )
        }

        AlsalioStatusChip(
            text = if (employee.submittedWorkLog) "Laporan terkirim" else "Laporan belum dikirim",
            tone = if (employee.submittedWorkLog) AlsalioChipTone.Success else AlsalioChipTone.Warning
        )
    }
}

/**
 * The bands are checked from the top down, so each score takes the first threshold it meets. For
 * example, 85 gives success, 60 gives primaryBlue, 59 gives warning, and 39 or any negative score
 * gives danger. There is no upper clamp, so any score of 80 or more is success.
 */
private fun scoreColor(score: Int): Color = when {
    score >= 80 -> AlsalioColors.success
    score >= 60 -> AlsalioColors.primaryBlue
    score >= 40 -> AlsalioColors.warning
    else -> AlsalioColors.danger
}

/**
 * Matching ignores case. "absent", a blank status and any unknown status all fall to danger.
 */
private fun attendanceColor(status: String): Color = when (status.lowercase()) {
    "present", "complete" -> AlsalioColors.success
    "late" -> AlsalioColors.warning
    else -> AlsalioColors.danger
}

/**
 * Known statuses are matched without regard to case, so "LATE" gives "Telat". An unknown non-blank
 * status is shown unchanged in its original case, for example "Sick" stays "Sick", and a blank
 * status shows "-".
 */
private fun String.toAttendanceLabel(): String = when (lowercase()) {
    "present" -> "Hadir"
    "late" -> "Telat"
    "complete" -> "Lengkap"
    "absent" -> "Absen"
    else -> ifBlank { "-" }
}
