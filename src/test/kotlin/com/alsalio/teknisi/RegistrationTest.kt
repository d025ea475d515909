/*
 * Drives the registration tab's six-step wizard, list and detail. Camera results come from small
 * bitmaps, and GPS readings come from the shadow LocationManager. The map step is driven by
 * calling the WebView's JavaScript bridge directly. After saving, each test checks what
 * StandinServer stored, including coordinate formatting, capture method and OLT fields depending
 * on the role's capabilities. createDraft holds the common walk, and each test injects actions for
 * the location, service, technical and review steps.
 */
package com.alsalio.teknisi

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextReplacement
import com.alsalio.teknisi.ui.MapPointJavascriptBridge
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.StandinServer

/** The registration tab's list, detail and wizard against the stand-in. */
class RegistrationTest : AppTest() {
    @Before fun grantCameraAndLocation() {
        // Both camera and fine location access are granted before the activity starts.
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * This uses substring matching, so any node containing the text makes the assertion fail.
     */
    private fun assertAbsent(text: String) = compose.onAllNodes(hasText(text, substring = true)).assertCountEquals(0)

    /** The house photo loads after the detail and moves the buttons below it down. */
    private fun waitForHousePhoto() = compose.waitUntil(15_000) {
        // Callers wait for the house photo before pressing buttons beneath it, so the layout has
        // settled before the click.
        compose.onAllNodes(hasContentDescription("Foto rumah")).fetchSemanticsNodes().isNotEmpty()
    }

    /** Answers the camera intent that [button] starts with a small picture. */
    private fun takePhoto(button: String) {
        click(button)
        answerCamera(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
    }

    /** Walks the wizard with the required data only; the lambdas act on their step. */
    private fun createDraft(
        name: String,
        location: () -> Unit = {},
        service: () -> Unit = {},
        technical: () -> Unit = {},
        review: () -> Unit = {},
    ) {
        // The waits on the step 3 and step 5 titles make sure the lambdas run on the intended
        // step. The service lambda runs on step 4 and the review lambda on step 6.
        click("Daftar")
        press("Pendaftaran Baru")
        // The first "Lanjut" leaves step 1 without a KTP photo, so step 2 starts empty.
        click("Lanjut")
        type("Nama pelanggan", name)
        type("Nomor HP/WA", "081298765432")
        type("Alamat lengkap", "Jl. Kenanga 5, Bogor")
        click("Lanjut")
        waitForText("Langkah 3 dari 6: Lokasi")
        location()
        click("Lanjut")
        service()
        click("Lanjut")
        waitForText("Langkah 5 dari 6: Teknis")
        technical()
        click("Lanjut")
        review()
        click("Simpan Draft")
        waitForText("Detail Pendaftaran")
    }

    /**
     * This searches the view tree depth first and returns the first WebView found, or null.
     */
    private fun View.findWebView(): WebView? =
        this as? WebView ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).findWebView() } }

    @Test fun technicianCreatesFindsEditsAndSubmitsARegistration() {
        signedIn()
        click("Daftar")
        press("Pendaftaran Baru")
        takePhoto("Foto KTP")
        // The KTP reading pre-fills step 2, so the name is cleared to trigger the required-field
        // message.
        waitForText("KTP terbaca (stand-in).")
        click("Lanjut")
        compose.onNodeWithText("Nama pelanggan").performTextClearance()
        click("Lanjut")
        waitForText("Nama pelanggan wajib diisi.")
        type("Nama pelanggan", "Rina Wulandari")
        type("Nomor HP/WA", "081234567890")
        type("Alamat lengkap", "Jl. Melati 2, Bogor")
        click("Lanjut")
        click("Ambil GPS")
        // The location is simulated on the application context's LocationManager while "Ambil GPS"
        // waits.
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -6.595; longitude = 106.816; accuracy = 8f; time = System.currentTimeMillis()
        })
        waitForText("Lokasi GPS pelanggan diambil, akurasi 8 m.")
        takePhoto("Foto Rumah")
        waitForText("Foto rumah siap dikirim.")
        click("Lanjut")
        // This second "Lanjut" passes the service step unchanged, reaching the ODP choice.
        click("Lanjut")
        click("ODP-BGR-02")
        type("Port ODP", "4")
        click("Lanjut")
        waitForText("ODP-BGR-02 · Port 4")
        click("Simpan Draft")
        waitForText("Draft pendaftaran tersimpan.")
        waitForText("3201010101900001")
        waitForHousePhoto()
        val saved = StandinServer.registrations().single()
        // Coordinates are stored with seven decimals, so -6.595 becomes "-6.5950000". The capture
        // method is "gps".
        assertEquals("-6.5950000", saved.getString("latitude"))
        assertEquals("gps", saved.getString("location_capture_method"))
        assertTrue(saved.getString("ktp_image_url").endsWith("/ktp.jpg"))

        click("Kembali")
        // "Zz" matches no customer, while "Ri" brings Rina back into the list.
        type("Cari pelanggan", "Zz")
        waitForText("Belum ada pendaftaran")
        compose.onNodeWithText("Cari pelanggan").performTextReplacement("Ri")
        click("Rina Wulandari")
        waitForText("ODP-BGR-02 · Port 4")
        click("Salin")
        assertEquals("081234567890", context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        click("WhatsApp")
        scenario!!.onActivity { activity ->
            val shadow = shadowOf(activity)
            // The WhatsApp link turns the leading 0 into 62, so 081234567890 becomes
            // wa.me/6281234567890.
            assertTrue(generateSequence { shadow.nextStartedActivity }.any { it.dataString == "https://wa.me/6281234567890" })
        }

        waitForHousePhoto()
        press("Ubah Pendaftaran")
        click("Lanjut")
        compose.onNodeWithText("Alamat lengkap").performTextReplacement("Jl. Melati 3, Bogor")
        // Editing starts at step 1. One "Lanjut" reaches the address on step 2, and four more pass
        // steps 3 to 5 to reach the review on step 6.
        repeat(4) { click("Lanjut") }
        click("Simpan Draft")
        waitForText("Draft pendaftaran diperbarui.")
        assertEquals("Jl. Melati 3, Bogor", StandinServer.registrations().single().getString("alamat"))

        waitForHousePhoto()
        press("Kirim ke Helpdesk")
        waitForText("Pendaftaran dikirim ke helpdesk.")
        waitForText("Diverifikasi Helpdesk")
        // Once the registration is in helpdesk review, the edit button is gone.
        assertAbsent("Ubah Pendaftaran")
        assertEquals("helpdesk_review", StandinServer.registrations().single().getString("registration_stage"))
    }

    @Test fun ktpPhotoIsReadWhenTheTokenRequestRotatesTheSession() {
        signedIn()
        click("Daftar")
        press("Pendaftaran Baru")
        // The session rotates at the next bootstrap, and the KTP reading must still succeed
        // afterwards.
        StandinServer.rotateSessionAtNextBootstrap()
        takePhoto("Foto KTP")
        waitForText("KTP terbaca (stand-in).")
    }

    @Test fun withoutOltCapabilityNoOltFieldIsShownOrSent() {
        signedIn()
        // The technician lacks the OLT capability, so the PPP and OLT fields stay hidden. The ONT
        // serial is stored as pending_ont_serial_number, and olt_assignment is null.
        createDraft("Sinta Ayu", service = { assertAbsent("Username PPP") }, technical = {
            assertAbsent("PON Interface")
            assertAbsent("VLAN")
            type("Serial ONT", "ZTEG00000001")
        })
        val saved = StandinServer.registrations().single()
        assertTrue(saved.isNull("olt_assignment"))
        assertEquals("ZTEG00000001", saved.getString("pending_ont_serial_number"))
    }

    @Test fun ownerSeesTheOltFieldsAndSubmitsOnSave() {
        signedIn(StandinServer.OWNER)
        createDraft("Andi Saputra", service = {
            click("Static Wireless")
            type("Username PPP", "andi01")
        }, technical = {
            click("OLT Bogor 1")
            type("PON Interface", "0/1/3")
            type("ONU ID", "7")
            type("VLAN ID", "100")
        }, review = { click("Kirim ke helpdesk setelah disimpan") })
        waitForText("Pendaftaran dikirim ke helpdesk.")
        waitForText("PON 0/1/3 · ONU 7")
        val saved = StandinServer.registrations().single()
        assertEquals("helpdesk_review", saved.getString("registration_stage"))
        assertEquals("OLT Bogor 1", saved.getJSONObject("olt_assignment").getJSONObject("olt_connection").getString("name"))
        assertEquals("100", saved.getJSONObject("olt_assignment").getString("vlan_id"))
        assertEquals("static_wireless", saved.getString("tipe_service"))
        assertEquals("andi01", saved.getString("username"))
    }

    @Test fun mapPointReplacesTheTypedCoordinates() {
        // The map page must call AlsalioMap.onPointChanged, which is the bridge name looked up
        // below.
        assertTrue(context.assets.open("map_point.html").reader().readText().contains("AlsalioMap.onPointChanged("))
        signedIn()
        createDraft("Dewi Lestari", location = {
            type("Latitude", "-6.6")
            type("Longitude", "106.8")
            click("Pilih di Peta")
            var webView: WebView? = null
            compose.waitUntil(5_000) {
                // The WebView appears only after "Pilih di Peta", so the decor view is searched
                // again on each poll.
                scenario!!.onActivity { webView = it.window.decorView.findWebView() }
                webView != null
            }
            assertEquals("file:///android_asset/map_point.html#-6.6,106.8", shadowOf(webView).lastLoadedUrl)
            (shadowOf(webView).getJavascriptInterface("AlsalioMap") as MapPointJavascriptBridge).onPointChanged(-6.6009, 106.8012)
            waitForText("Titik lokasi dipilih di peta.")
        })
        val saved = StandinServer.registrations().single()
        assertEquals("-6.6009000", saved.getString("latitude"))
        assertEquals("106.8012000", saved.getString("longitude"))
        assertEquals("map", saved.getString("location_capture_method"))
    }

    @Test fun coordinatesTypedWhileTheGpsCaptureWaitsStayManualWithoutAccuracy() {
        signedIn()
        val fix = { shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -6.4025; longitude = 106.7942; accuracy = 60f; time = System.currentTimeMillis()
        }) }
        // Idling 31 seconds lets the GPS capture's wait run out. In the first capture, the 60 m
        // reading is then used.
        val timeout = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31)) }
        createDraft("Tono Prasetyo", location = {
            click("Ambil GPS")
            fix()
            timeout()
            waitForText("Lokasi GPS pelanggan diambil, akurasi 60 m.")
            click("Ambil GPS")
            fix()
            compose.onNodeWithText("Latitude").performTextReplacement("-6.4030000")
            compose.onNodeWithText("Longitude").performTextReplacement("106.7950000")
            timeout()
        })
        val saved = StandinServer.registrations().single()
        assertEquals("-6.4030000", saved.getString("latitude"))
        assertEquals("106.7950000", saved.getString("longitude"))
        assertEquals("manual", saved.getString("location_capture_method"))
        assertEquals("", saved.getString("location_accuracy_m"))
    }

    @Test fun deniedRequestOnTheRegistrationTabRefreshesTheMenusAndReturnsHome() {
        signedIn()
        click("Daftar")
        waitForText("Pendaftaran Pelanggan")
        // The capability is revoked while the tab is open, so the next request, the search typed
        // below, is denied. The app shows the message, reloads the menus and returns home.
        StandinServer.revokeCapability(StandinServer.TECHNICIAN, "registration.can_create_draft")
        type("Cari pelanggan", "Bu")
        waitForText("Akses pendaftaran pelanggan tidak tersedia untuk akun ini.")
        waitForText("Halo, Budi Teknisi")
        // The test waits until no node shows exactly "Daftar", meaning the registration tab is
        // gone from the menus.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Daftar")).fetchSemanticsNodes().isEmpty() }
    }
}
