package com.alsalio.teknisi

import android.content.Context
import android.webkit.CookieManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.StandinServer

/** The session check, login, logout and the authorization events. */
class SessionTest : AppTest() {
    /**
     * Passes only when no node's text contains the fragment, so "Halo," rules out the greeting
     * whatever the name.
     */
    private fun assertAbsent(text: String) =
        compose.onAllNodes(hasText(text, substring = true)).assertCountEquals(0)

    /**
     * Writes 1 as the cache time, far in the past, and uses commit so the value is on disk before
     * the STARTED to RESUMED round trip runs the resume path.
     */
    private fun makeBootstrapStaleAndResume() {
        context.getSharedPreferences("alsalio_mobile_session", Context.MODE_PRIVATE).edit()
            .putLong("bootstrap_cached_at", 1L).commit()
        scenario!!.moveToState(Lifecycle.State.STARTED)
        scenario!!.moveToState(Lifecycle.State.RESUMED)
    }

    @Test fun withoutCookieTheStartEndsOnLogin() {
        launch()
        waitForText("Silakan login online lebih dulu untuk mulai menggunakan aplikasi.")
        assertAbsent("Halo,")
    }

    @Test fun loginOpensHomeWithTheBootstrapsCardsAndMenus() {
        signedIn()
        waitForText("Halo, Budi Teknisi")
        waitForText("Helpdesk")
        waitForText("Belum presensi")
    }

    @Test fun refusedLoginShowsTheServersMessage() {
        signIn(password = "salah")
        waitForText("Login gagal.\nEmail atau password salah.")
        assertAbsent("Halo,")
    }

    @Test fun storedCookieIsCheckedAndAnUnreachableServerShowsNoAccount() {
        signedIn()
        // Closing and launching again keeps the cookie jar, so the second start checks the stored
        // session; once the server is stopped, the start must show no cached account name.
        scenario!!.close()
        launch()
        waitForText("Session aktif.")
        waitForText("Halo, Budi Teknisi")
        scenario!!.close()
        StandinServer.stop()
        launch()
        waitForText("Server tidak dapat dijangkau. Data akun tidak ditampilkan")
        assertAbsent("Budi Teknisi")
    }

    @Test fun logoutEndsTheSessionEverywhere() {
        signedIn()
        val origin = "http://127.0.0.1:$serverPort"
        // Read before logout so that it can be replayed against the server afterwards.
        val cookie = CookieManager.getInstance().getCookie(origin)
        click("Pengaturan")
        click("Keluar")
        waitForText("Session Android sudah keluar.")
        assertTrue(CookieManager.getInstance().getCookie(origin).isNullOrBlank())
        assertNull(context.getSharedPreferences("alsalio_mobile_session", Context.MODE_PRIVATE).getString("bootstrap_json", null))
        // the server forgot the session too
        val connection = java.net.URL("$origin/mobile/bootstrap").openConnection() as java.net.HttpURLConnection
        connection.setRequestProperty("Cookie", cookie)
        assertEquals(401, connection.responseCode)
    }

    @Test fun expiredSessionEndsOnLogin() {
        signedIn()
        // Clears every server session while the app still holds its cookie.
        StandinServer.expireSessions()
        makeBootstrapStaleAndResume()
        waitForText("Session login tidak aktif. Silakan login ulang.")
        waitForText("Masuk")
        assertAbsent("Halo,")
    }

    @Test fun deniedRequestRefreshesTheMenusAndReturnsHome() {
        signedIn(StandinServer.OWNER)
        waitForText("Barang")
        click("Pengaturan")
        StandinServer.revokeCapability(StandinServer.OWNER, "performance.view_control")
        StandinServer.revokeCapability(StandinServer.OWNER, "inventory.consume")
        click("Beranda")
        waitForText("tidak tersedia untuk akun ini")
        waitForText("Halo, Sari Owner")
        assertAbsent("Barang")
    }

    @Test fun staleBootstrapIsRefreshedOnResume() {
        signedIn()
        waitForText("Barang")
        StandinServer.revokeCapability(StandinServer.TECHNICIAN, "inventory.consume")
        makeBootstrapStaleAndResume()
        waitForText("Hak akses akun berubah. Menu telah diperbarui.")
        assertAbsent("Barang")
    }
}
