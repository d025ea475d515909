package com.alsalio.teknisi

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.StandinServer

/** The daily work log and the offline action queue. */
class WorkLogTest : AppTest() {
    private fun openWorkLog() {
        signedIn()
        click("Laporan")
        waitForText("Laporan kerja hari ini berhasil dimuat.")
    }

    /**
     * singleOrNull gives null both when no log exists and when more than one does, so a second log
     * created by a repeated save also fails the waits.
     */
    private fun storedLog() = StandinServer.workLogs(StandinServer.TECHNICIAN).singleOrNull()

    /**
     * Waits up to 15 seconds for a node whose text is exactly this one and which is also enabled.
     */
    private fun waitEnabled(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * A missing "items" key reads as "[]", so an empty queue has length 0.
     */
    private fun queued() = JSONArray(
        context.getSharedPreferences("alsalio_offline_action_queue", Context.MODE_PRIVATE).getString("items", "[]"),
    )

    private fun queuedActions() = queued().length()

    private fun queuedStatus() = queued().optJSONObject(0)?.optString("status")

    @Test fun draftIsSavedEditedAndSubmitted() {
        openWorkLog()
        type("Ringkasan pekerjaan hari ini", "Pasang dua pelanggan")
        click("Simpan Draft")
        compose.waitUntil(15_000) { storedLog()?.optString("summary") == "Pasang dua pelanggan" }
        waitEnabled("Hasil pekerjaan hari ini")
        type("Hasil pekerjaan hari ini", "Semua online")
        click("Simpan Draft")
        compose.waitUntil(15_000) { storedLog()?.optString("result") == "Semua online" }
        press("Kirim Laporan")
        waitForText("Terkirim", substring = false)
        assertEquals("submitted", storedLog()!!.getString("status"))
    }

    @Test fun draftIsSavedWhenTheTokenRequestRotatesTheSession() {
        openWorkLog()
        type("Ringkasan pekerjaan hari ini", "Ganti kabel drop")
        StandinServer.rotateSessionAtNextBootstrap()
        click("Simpan Draft")
        compose.waitUntil(15_000) { storedLog()?.optString("summary") == "Ganti kabel drop" }
    }

    @Test fun saveWhileTheServerIsUnreachableIsQueuedAndSentWhenTheNetworkReturns() {
        openWorkLog()
        type("Ringkasan pekerjaan hari ini", "Perbaikan ODP")
        StandinServer.stop()
        click("Simpan Draft")
        waitForText("Laporan disimpan di perangkat dan akan dikirim saat online")
        assertEquals(1, queuedActions())
        // Restarted on the same port, so the app's origin is unchanged when it retries.
        StandinServer.start(serverPort)
        networkReturns()
        // Both must hold: the summary is stored and the queue is empty.
        compose.waitUntil(15_000) { storedLog()?.optString("summary") == "Perbaikan ODP" && queuedActions() == 0 }
    }

    @Test fun queuedSaveWhosePermissionWasRevokedIsBlockedNotSent() {
        openWorkLog()
        type("Ringkasan pekerjaan hari ini", "Tarik kabel")
        StandinServer.stop()
        click("Simpan Draft")
        waitForText("Laporan disimpan di perangkat")
        StandinServer.start(serverPort)
        // Revoked after the save was queued and before it is replayed.
        StandinServer.revokeCapability(StandinServer.TECHNICIAN, "work.submit_daily_report")
        networkReturns()
        compose.waitUntil(15_000) { queuedStatus() == "blocked_permission" }
        // The blocked action never reached the server.
        assertEquals(null, storedLog())
    }

    @Test fun legacyRegistrationQueueIsMigratedAndItsHelpdeskSubmitFollows() {
        val payload = JSONObject().put("client_request_id", "legacy-req-1").put("customer_name", "Pelanggan Lama")
            .put("nomor_hp", "0812000111").put("alamat", "Jl. Melati 2").put("ppp_profile_id", "1")
        val legacy = JSONObject().put("local_id", "legacy-1").put("user_key", "1:11").put("payload", payload)
            .put("submit_helpdesk_after_save", true)
        context.getSharedPreferences("customer_registration_queue", Context.MODE_PRIVATE).edit()
            .putString("items", JSONArray().put(legacy).toString()).commit()
        signedIn()
        networkReturns()
        compose.waitUntil(15_000) {
            StandinServer.registrations().any {
                it.optString("customer_name") == "Pelanggan Lama" && it.optString("registration_stage") == "helpdesk_review"
            }
        }
    }
}
