/*
 * Covers routing in the app. It checks that the "native_tab" extra opens a tab after sign-in and
 * that back returns home. It checks that capabilities revoked in StandinServer hide tabs, either
 * at start or after a refresh. Web modules must start AuthenticatedWebActivity with a URL under
 * the server's origin, and that activity must finish when given any other origin.
 */
package com.alsalio.teknisi

import android.content.Intent
import android.webkit.WebView
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.StandinServer

/** Menus, tabs, the deep link, back, refresh and the web modules. */
class NavigationTest : AppTest() {
    /**
     * This is the same origin the app derives from its config, built from serverPort.
     */
    private val base get() = "http://127.0.0.1:$serverPort"

    /** The next AuthenticatedWebActivity started; the permission request at start is passed over. */
    private fun nextWebPage(): Intent = nextStarted(10_000) { it.component?.className == AuthenticatedWebActivity::class.java.name }

    @Test fun deepLinkOpensItsTabAndBackWalksHome() {
        // The extra is set before sign-in, and signIn reuses this scenario instead of launching
        // again.
        launch { putExtra("native_tab", "laporan") }
        signIn()
        waitForText("Laporan Kerja Harian")
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitForText("Halo, Budi Teknisi")
    }

    @Test fun deepLinkToATabTheMenusDoNotAllowOpensHome() {
        // The capability is revoked before launch, so the first menus lack that tab. The deep link
        // falls back to home without showing the web-module notice.
        StandinServer.revokeCapability(StandinServer.TECHNICIAN, "inventory.consume")
        launch { putExtra("native_tab", "inventory") }
        signedIn()
        waitForText("Halo, Budi Teknisi")
        compose.onAllNodes(hasText("Modul ini dibuka di halaman web Alsalio.")).assertCountEquals(0)
    }

    @Test fun refreshDropsTabsTheMenusNoLongerAuthorize() {
        signedIn()
        click("Laporan")
        waitForText("Laporan Kerja Harian")
        // The capability is revoked while the tab is open. The test expects the tab to drop only
        // after "Muat ulang", which then lands on home.
        StandinServer.revokeCapability(StandinServer.TECHNICIAN, "work.submit_daily_report")
        compose.onNode(hasContentDescription("Muat ulang")).performClick()
        waitForText("Halo, Budi Teknisi")
        compose.onAllNodes(hasText("Laporan Kerja Harian")).assertCountEquals(0)
    }

    @Test fun webModulesOpenTheServersPageInTheAuthenticatedWebView() {
        signedIn()
        click("Tugas")
        // The URL travels in the "authenticated_web_url" extra, and the fragment selects the
        // module on the server's page.
        assertEquals("$base/mobile/app#my-tasks", nextWebPage().getStringExtra("authenticated_web_url"))
        click("Beranda")
        click("Helpdesk")
        assertEquals("$base/helpdesk", nextWebPage().getStringExtra("authenticated_web_url"))
    }

    @Test fun authenticatedWebViewLoadsOnlyTheServersOrigin() {
        // The activity is built directly with the url and allowed-origin extras, independent of
        // the home activity.
        fun open(url: String) = Robolectric.buildActivity(
            AuthenticatedWebActivity::class.java,
            Intent().putExtra("authenticated_web_url", url).putExtra("authenticated_web_allowed_origin", base),
        ).setup().get()
        val allowed = open("$base/mobile/app#customers")
        // The WebView is taken as the first child of the content view.
        val webView = allowed.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        assertEquals("$base/mobile/app#customers", shadowOf(webView).lastLoadedUrl)
        // An origin other than base makes the activity finish instead of loading.
        assertTrue(open("https://elsewhere.example/mobile/app").isFinishing)
    }
}
