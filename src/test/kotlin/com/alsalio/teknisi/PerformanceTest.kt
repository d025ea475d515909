/*
 * Checks the performance tab per role. A technician submits a daily report and logs out from
 * settings. The owner then signs in and sees that technician's figures and detail. The other tests
 * check that a technician is told the tab is unavailable and that settings shows the version.
 */
package com.alsalio.teknisi

import org.junit.Test
import stubs.StandinServer

/** Performance control for the roles it names, and the settings tab. */
class PerformanceTest : AppTest() {
    @Test fun ownerSeesTheTechniciansFiguresAndDetail() {
        signedIn()
        click("Laporan")
        waitForText("Laporan kerja hari ini berhasil dimuat.")
        type("Ringkasan pekerjaan hari ini", "Survey lokasi")
        click("Kirim Laporan")
        waitForText("Terkirim", substring = false)
        click("Beranda")
        click("Pengaturan")
        click("Keluar")
        // The scenario still exists after logout, so signIn only waits for the login form and
        // submits the owner's credentials.
        signIn(StandinServer.OWNER)
        click("Kinerja")
        waitForText("Kontrol kinerja dimuat.")
        waitForText("Laporan terkirim")
        click("Budi Teknisi")
        waitForText("Detail karyawan dimuat.")
        waitForText("Detail Karyawan")
    }

    @Test fun technicianSeesThatItIsNotAvailable() {
        signedIn()
        click("Kinerja")
        waitForText("Kontrol kinerja tidak tersedia")
    }

    @Test fun settingsShowTheVersionFromTheManifest() {
        signedIn()
        click("Pengaturan")
        // This must equal the manifest's versionName, so changing the app version changes this
        // expectation.
        waitForText("Versi aplikasi 1.0.0")
    }
}
