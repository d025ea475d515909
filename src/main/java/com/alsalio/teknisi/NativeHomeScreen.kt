/*
 * Runs the whole app after start in one composable whose state lives in remembered MutableStates:
 * authentication, status text, bootstrap, refresh and sensitive-state keys, and the tab back
 * stack. Every network or platform action arrives as a callback parameter, and its completion
 * lambda writes into that state. Authorization events from the activity pass through
 * reduceMobileSessionEvent, whose flags clear tab state, return home or to login, fetch the
 * bootstrap again or bump refreshKey. Only authorized tabs can be reached, because navigate sends
 * each request through authorizedNativeTab against the bootstrap's menu URLs.
 */
package com.alsalio.teknisi

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alsalio.teknisi.data.AttendanceSubmitResult
import com.alsalio.teknisi.data.AttendanceSyncResult
import com.alsalio.teknisi.data.reduceMobileSessionEvent
import com.alsalio.teknisi.data.update.AppUpdateInfo
import com.alsalio.teknisi.domain.AttendanceBootstrap
import com.alsalio.teknisi.domain.AttendanceLocation
import com.alsalio.teknisi.domain.AttendanceQueueItem
import com.alsalio.teknisi.domain.EmployeePerformance
import com.alsalio.teknisi.domain.PerformanceControlData
import com.alsalio.teknisi.domain.WorkLog
import com.alsalio.teknisi.navigation.NativeHomeTab
import com.alsalio.teknisi.navigation.alsalioBottomNavigationItems
import com.alsalio.teknisi.navigation.authorizedNativeTab
import com.alsalio.teknisi.navigation.initialNativeTabHistory
import com.alsalio.teknisi.navigation.isNativeMenuUrl
import com.alsalio.teknisi.navigation.nativeTabFromExtra
import com.alsalio.teknisi.navigation.nativeTabFromMenuUrl
import com.alsalio.teknisi.navigation.navigateBack
import com.alsalio.teknisi.navigation.navigateNativeTab
import com.alsalio.teknisi.ui.AlsalioCard
import com.alsalio.teknisi.ui.AlsalioChipTone
import com.alsalio.teknisi.ui.AlsalioColors
import com.alsalio.teknisi.ui.AlsalioErrorBanner
import com.alsalio.teknisi.ui.AlsalioPrimaryButton
import com.alsalio.teknisi.ui.AlsalioSectionTitle
import com.alsalio.teknisi.ui.AlsalioStatCard
import com.alsalio.teknisi.ui.AttendanceScreen
import com.alsalio.teknisi.ui.CustomerRegistrationScreen
import com.alsalio.teknisi.ui.DashboardMenuUi
import com.alsalio.teknisi.ui.SettingsScreen
import com.alsalio.teknisi.ui.alsalioIcon
import com.alsalio.teknisi.ui.nextRefreshKey
import com.alsalio.teknisi.ui.performance.OwnerDashboardScreen
import com.alsalio.teknisi.ui.performance.PerformanceControlScreen
import com.alsalio.teknisi.ui.update.AppUpdateDialog
import com.alsalio.teknisi.ui.worklog.WorkLogScreen
import java.io.File
import org.json.JSONObject

/** Roles that PerformanceControlScreen names as its audience. */
private val performanceControlRoles = setOf("owner", "administrator", "admin", "supervisor", "hrd", "noc")

/** Tabs whose module has no native screen: they show the server's page for the menu's route. */
private val webModuleTabs = mapOf(
    NativeHomeTab.Work to "#my-tasks",
    NativeHomeTab.Tickets to "#tickets",
    NativeHomeTab.Customers to "#customers",
    NativeHomeTab.Payments to "#field-invoices",
    NativeHomeTab.Inventory to "#inventory",
)

/**
 * The whole app after start: the session check, the login form and, once signed in, the tabs that
 * the bootstrap's menus authorize. The parameters are positional in NativeHomeActivity.
 */
@Composable
fun NativeHomeScreen(
    serverBaseUrl: String,
    onCheckSession: ((Boolean, String, NativeBootstrap?) -> Unit) -> Unit,
    onLogin: (String, String, (Boolean, String, NativeBootstrap?) -> Unit) -> Unit,
    onLogout: ((String) -> Unit) -> Unit,
    onLoadAttendanceBootstrap: ((Boolean, String, AttendanceBootstrap?) -> Unit) -> Unit,
    onSubmitAttendance: (String, String, Bitmap, AttendanceLocation, (AttendanceSubmitResult) -> Unit) -> Unit,
    onSyncAttendanceQueue: ((AttendanceSyncResult) -> Unit) -> Unit,
    onLoadAttendanceQueue: ((List<AttendanceQueueItem>) -> Unit) -> Unit,
    onLoadTodayWorkLog: ((Boolean, String, WorkLog?) -> Unit) -> Unit,
    onSaveWorkLogDraft: (WorkLog, String, String, String, String, (Boolean, String, WorkLog?) -> Unit) -> Unit,
    onSubmitWorkLog: (WorkLog, String, String, String, String, (Boolean, String, WorkLog?) -> Unit) -> Unit,
    onLoadPerformanceControl: ((Boolean, String, PerformanceControlData?) -> Unit) -> Unit,
    onLoadEmployeePerformance: (Long, (Boolean, String, EmployeePerformance?) -> Unit) -> Unit,
    onFetchJson: (String, (Boolean, String, JSONObject?) -> Unit) -> Unit,
    onPostJson: (String, JSONObject?, (Boolean, String, JSONObject?) -> Unit) -> Unit,
    onRequestJson: (String, String, JSONObject?, (Boolean, String, JSONObject?) -> Unit) -> Unit,
    onRequestMultipart: (String, String, Map<String, String>, Map<String, File>, (Boolean, String, JSONObject?) -> Unit) -> Unit,
    onOpenAuthenticatedWebUrl: (String) -> Unit,
    onOpenExternalUrl: (String) -> Unit,
    onOpenPhone: (String) -> Unit,
    onOpenWhatsApp: (String) -> Unit,
    onCopyText: (String, String) -> Unit,
    onRegisterAuthorizationListener: (((MobileAuthorizationEvent) -> Unit)?) -> Unit,
    currentVersionName: String,
    onCheckUpdate: (Boolean, (Result<AppUpdateInfo?>) -> Unit) -> Unit,
    onDownloadUpdate: (AppUpdateInfo, (Int) -> Unit, (Result<Unit>) -> Unit) -> Unit,
    forceUpdateCheck: Boolean,
    initialNativeTab: String?,
) {
    // isAuthenticated gates the whole screen: while it is false only LoginScreen composes, and the
    // early return below skips the scaffold.
    val isAuthenticated = remember { mutableStateOf(false) }
    // Shared with RefreshActivePageAction; while true it disables the refresh button and, through
    // isChecking, the login button.
    val isRefreshing = remember { mutableStateOf(false) }
    // Starts as the session-check text, then login, logout and authorization events overwrite it;
    // the home banner and the login warning both show it.
    val sessionStatus = remember { mutableStateOf("Memeriksa session...") }
    val bootstrap = remember { mutableStateOf(NativeBootstrap()) }
    // Passed to the native tabs as their first argument; an authorization event that asks to
    // re-evaluate the queue replaces it with nextRefreshKey.
    val refreshKey = remember { mutableStateOf(0) }
    // Bumped when the session's sensitive state must go: every tab's remembered state restarts.
    val sensitiveStateKey = remember { mutableStateOf(0) }
    // The back stack starts from the tab named by the launch extra. Its last entry is the active
    // tab, so the list must never be empty; every direct reset here writes
    // listOf(NativeHomeTab.Home).
    val tabHistory = remember { mutableStateOf(initialNativeTabHistory(nativeTabFromExtra(initialNativeTab))) }
    // Remembered without keys, so the action keeps the first onCheckSession it was given and the
    // same state holders across recompositions; the start effect, the refresh button and
    // bootstrap-refresh events all call this one instance.
    val refreshActivePage = remember {
        RefreshActivePageAction(onCheckSession, isRefreshing, isAuthenticated, sessionStatus, bootstrap, refreshKey, tabHistory)
    }

    // The Unit key runs the session check once, when the screen first enters composition, and
    // never again on recomposition.
    LaunchedEffect(Unit) { refreshActivePage() }
    // Registers the listener once and returns HomeScreenDisposable, which replaces it with null
    // when the screen leaves composition.
    DisposableEffect(Unit) {
        onRegisterAuthorizationListener { event ->
            val decision = reduceMobileSessionEvent(event.sessionEvent)
            sessionStatus.value = event.message
            // A new value changes the key() around the non-Home tabs, so Compose drops their
            // remembered state, such as a half-filled form, and rebuilds them.
            if (decision.clearSensitiveState) sensitiveStateKey.value += 1
            if (event is MobileAuthorizationEvent.PermissionRefreshed) {
                // Only this event carries a new bootstrap; it goes through the same
                // applyNativeBootstrap and state holders as a login.
                applyNativeBootstrap(event.bootstrap, bootstrap, isAuthenticated, tabHistory)
            }
            if (decision.returnHome) tabHistory.value = listOf(NativeHomeTab.Home)
            if (decision.returnLogin) {
                isAuthenticated.value = false
                bootstrap.value = NativeBootstrap()
            }
            if (decision.refreshBootstrap) refreshActivePage()
            if (decision.reevaluateQueue) refreshKey.value = nextRefreshKey(refreshKey.value)
        }
        HomeScreenDisposable(onRegisterAuthorizationListener)
    }
    // Back pops the tab stack only when signed in with more than one entry; otherwise the system
    // handles back, for example on a one-entry stack.
    BackHandler(enabled = isAuthenticated.value && tabHistory.value.size > 1) {
        tabHistory.value = navigateBack(tabHistory.value)
    }

    // Composed before the login check, so an offered update shows over the login form as well as
    // the tabs; closing the prompt sets it back to null.
    val update = remember { mutableStateOf<AppUpdateInfo?>(null) }
    // Changes only on manual checks, and only the settings tab shows it.
    val updateMessage = remember { mutableStateOf("") }
    // The start's check keeps AppUpdateManager's interval; the notification's tap and the settings
    // tab check at once.
    fun checkUpdate(manual: Boolean) {
        // A null success leaves an update offered earlier in place, because only a non-null result
        // replaces it. Automatic checks never write updateMessage, so a failed check at start
        // stays silent.
        onCheckUpdate(manual) { result ->
            result.getOrNull()?.let { update.value = it }
            if (manual) {
                // A null info gives the up-to-date text, a non-null one names info.versionName,
                // and a failure without a message gives the generic failure text.
                updateMessage.value = result.fold(
                    { info -> if (info == null) "Aplikasi sudah versi terbaru." else "Versi ${info.versionName} tersedia." },
                    { it.message ?: "Pemeriksaan pembaruan gagal." },
                )
            }
        }
    }
    // Keyed on Unit, this reads forceUpdateCheck only on first composition; a later change of the
    // parameter starts no new check.
    LaunchedEffect(Unit) { checkUpdate(forceUpdateCheck) }
    update.value?.let { AppUpdatePrompt(it, currentVersionName, onDownloadUpdate) { update.value = null } }

    if (!isAuthenticated.value) {
        // The message is written first, and the bootstrap is applied only when ok is true and the
        // result is not null. onDone runs in every case, so the login button leaves its busy state
        // after a failure too.
        LoginScreen(sessionStatus.value, isRefreshing.value) { email, password, onDone ->
            onLogin(email, password) { ok, message, result ->
                sessionStatus.value = message
                if (ok && result != null) applyNativeBootstrap(result, bootstrap, isAuthenticated, tabHistory)
                onDone()
            }
        }
        return
    }

    // The same menu list decides which bottom items appear and which tabs navigate accepts.
    val menus = bootstrap.value.menus
    // last() would throw on an empty stack, which is why every reset writes a one-element list.
    val activeTab = tabHistory.value.last()
    fun navigate(tab: NativeHomeTab) {
        // authorizedNativeTab checks the requested tab against the menu URLs, and its result, not
        // the requested tab, is pushed.
        tabHistory.value = navigateNativeTab(tabHistory.value, authorizedNativeTab(tab, menus.map { it.url }))
    }
    fun openMenu(url: String) {
        // A URL that maps to a native tab is checked first, so it opens natively even when it also
        // starts with http, / or #.
        val tab = nativeTabFromMenuUrl(url)
        when {
            tab != null -> navigate(tab)
            // An absolute URL opens inside the app only when it has exactly the server's origin;
            // any other origin leaves the app.
            url.startsWith("http://") || url.startsWith("https://") ->
                if (isAllowedAuthenticatedWebUrl(url, serverBaseUrl)) onOpenAuthenticatedWebUrl(url) else onOpenExternalUrl(url)
            // A leading / is joined to serverBaseUrl as a server path, and a leading # becomes a
            // route of the /mobile/app page; any other URL matches no branch and does nothing.
            url.startsWith("/") -> onOpenAuthenticatedWebUrl("$serverBaseUrl$url")
            url.startsWith("#") -> onOpenAuthenticatedWebUrl("$serverBaseUrl/mobile/app$url")
        }
    }

    Scaffold(
        topBar = {
            Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Alsalio Teknisi", color = AlsalioColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                    Text(bootstrap.value.userName, color = AlsalioColors.textSecondary, fontSize = 12.sp)
                }
                // The same remembered action the start effect runs; it stays disabled while a
                // refresh is running, so session checks cannot overlap.
                IconButton(onClick = refreshActivePage, enabled = !isRefreshing.value) {
                    Icon(Icons.Default.Refresh, contentDescription = "Muat ulang")
                }
            }
        },
        bottomBar = {
            NavigationBar {
                // ::navigate sends bottom-bar taps through the same authorization filter as menu
                // taps.
                alsalioBottomNavigationItems(menus, activeTab, ::navigate).forEach { item ->
                    NavigationBarItem(
                        selected = item.selected,
                        onClick = item.onClick,
                        icon = { Icon(item.icon, contentDescription = null) },
                        label = { Text(item.label, maxLines = 1) },
                    )
                }
            }
        },
        containerColor = AlsalioColors.background,
    ) { padding ->
        Column(
            // Each tab opens at its top.
            Modifier.fillMaxSize().padding(padding).verticalScroll(key(activeTab) { rememberScrollState() }).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Home shows only the bootstrap, which an authorization event has already replaced; keeping
            // its state also keeps a denied owner dashboard from asking again.
            if (activeTab == NativeHomeTab.Home) {
                AlsalioErrorBanner(sessionStatus.value)
                OwnerDashboardScreen(bootstrap.value.role, onRequestJson) { HomeOverview(bootstrap.value, ::openMenu) }
                // The menu list comes from the same bootstrap menus that authorize navigation, so
                // each entry shown can be reached.
                HomeMenus(menus, ::openMenu)
            } else key(sensitiveStateKey.value) {
                when (activeTab) {
                    // The native tabs all receive refreshKey, so whichever one is active gets the
                    // new value when an event asks for the queue to be re-evaluated.
                    NativeHomeTab.Attendance -> AttendanceScreen(
                        refreshKey.value,
                        onLoadAttendanceBootstrap,
                        onSubmitAttendance,
                        onSyncAttendanceQueue,
                        onLoadAttendanceQueue,
                    )
                    NativeHomeTab.DailyReport ->
                        WorkLogScreen(refreshKey.value, onLoadTodayWorkLog, onSaveWorkLogDraft, onSubmitWorkLog)
                    NativeHomeTab.Performance -> PerformanceControlScreen(
                        refreshKey.value,
                        bootstrap.value.role.lowercase() in performanceControlRoles,
                        onLoadPerformanceControl,
                        onLoadEmployeePerformance,
                    )
                    NativeHomeTab.Settings -> SettingsScreen(
                        bootstrap.value.userName,
                        bootstrap.value.roleLabel,
                        currentVersionName,
                        updateMessage.value,
                        {
                            // The progress text is set before the check so the settings tab shows
                            // it until the manual callback writes the result.
                            updateMessage.value = "Memeriksa pembaruan..."
                            checkUpdate(true)
                        },
                    ) {
                        // Once onLogout reports its message, every piece of session state is
                        // reset: the login screen, an empty bootstrap, a Home-only stack and a new
                        // sensitiveStateKey, which discards all tab state.
                        onLogout { message ->
                            sessionStatus.value = message
                            isAuthenticated.value = false
                            bootstrap.value = NativeBootstrap()
                            tabHistory.value = listOf(NativeHomeTab.Home)
                            sensitiveStateKey.value += 1
                        }
                    }
                    NativeHomeTab.Registration -> CustomerRegistrationScreen(
                        refreshKey.value,
                        bootstrap.value.registrationCapabilities,
                        onRequestJson,
                        onRequestMultipart,
                        onOpenPhone,
                        onOpenWhatsApp,
                        onCopyText,
                    )
                    else -> {
                        // The route comes from the menu that maps to this tab, falling back to the
                        // fixed webModuleTabs entry; getValue throws for a tab missing from that
                        // map, so every tab that reaches this branch must be listed there.
                        val route = menus.firstOrNull { nativeTabFromMenuUrl(it.url) == activeTab }?.url
                            ?: webModuleTabs.getValue(activeTab)
                        // The label is found by exact URL, so with the fallback route and no
                        // matching menu it shows the enum name, for example Payments.
                        val label = menus.firstOrNull { it.url == route }?.label ?: activeTab.name
                        // The route is appended after /mobile/app, so a fallback route such as
                        // #tickets becomes a fragment of that page.
                        WebModuleTab(label, "$serverBaseUrl/mobile/app$route", onOpenAuthenticatedWebUrl)
                    }
                }
            }
        }
    }
}

/**
 * A login form that keeps its own field state; the email is trimmed but the password is sent as
 * typed. onLogin's third argument must be called when the attempt ends, because it is the only
 * thing that clears isSigningIn.
 */
@Composable
private fun LoginScreen(
    status: String,
    isChecking: Boolean,
    onLogin: (String, String, () -> Unit) -> Unit,
) {
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var isSigningIn by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("Alsalio Teknisi", color = AlsalioColors.primaryBlue, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
        Text("Masuk dengan akun Alsalio Anda.", color = AlsalioColors.textSecondary, fontSize = 14.sp)
        AlsalioErrorBanner(status, AlsalioChipTone.Warning)
        OutlinedTextField(
            email,
            { email = it },
            Modifier.fillMaxWidth(),
            label = { Text("Email") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        OutlinedTextField(
            password,
            { password = it },
            Modifier.fillMaxWidth(),
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        AlsalioPrimaryButton(
            text = if (isSigningIn) "Memproses..." else "Masuk",
            enabled = !isSigningIn && !isChecking && email.isNotBlank() && password.isNotBlank(),
        ) {
            isSigningIn = true
            onLogin(email.trim(), password) { isSigningIn = false }
        }
    }
}

/** The regular home: who is signed in and the bootstrap's cards, each opening its destination. */
@Composable
private fun HomeOverview(bootstrap: NativeBootstrap, onOpen: (String) -> Unit) {
    AlsalioCard(highlighted = true) {
        Text("Halo, ${bootstrap.userName}", color = AlsalioColors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
        Text(bootstrap.roleLabel, color = AlsalioColors.textSecondary, fontSize = 13.sp)
    }
    // Cards are laid out three to a row; for example, seven cards make rows of 3, 3 and 1.
    bootstrap.cards.chunked(3).forEach { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            row.forEach { card ->
                Column(Modifier.weight(1f).clickable { onOpen(card.destination) }) {
                    // The Row supplies the RowScope that AlsalioStatCard needs for its weight
                    // modifier.
                    Row { AlsalioStatCard(card.label, card.formattedValue, card.description, alsalioIcon(card.icon), AlsalioColors.primaryBlue) }
                }
            }
            // Empty weighted fillers keep widths equal in a short row: one card plus two fillers
            // still takes a third of the width.
            repeat(3 - row.size) { Column(Modifier.weight(1f)) {} }
        }
    }
}

@Composable
private fun HomeMenus(menus: List<NativeMenu>, onOpen: (String) -> Unit) {
    AlsalioSectionTitle("Menu")
    // isNativeMenuUrl marks the entries that have a native screen; the rest get a "Web" label.
    menus.map { DashboardMenuUi(it.key, it.label, it.description, it.icon, it.url, isNativeMenuUrl(it.url)) }.forEach { menu ->
        AlsalioCard(Modifier.clickable { onOpen(menu.url) }, compact = true) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(alsalioIcon(menu.icon), null, Modifier.size(24.dp), tint = AlsalioColors.primaryBlue)
                Column(Modifier.weight(1f)) {
                    Text(menu.label, color = AlsalioColors.textPrimary, fontWeight = FontWeight.Bold)
                    if (menu.description.isNotBlank()) Text(menu.description, color = AlsalioColors.textSecondary, fontSize = 12.sp)
                }
                if (!menu.isNative) Text("Web", color = AlsalioColors.textSecondary, fontSize = 11.sp)
            }
        }
    }
}

/** A module without a native screen: its page of the server opens in AuthenticatedWebActivity. */
@Composable
private fun WebModuleTab(label: String, url: String, onOpen: (String) -> Unit) {
    // The page opens on its own whenever this tab enters composition or its URL changes; the
    // button opens it again after the user returns from the web activity.
    LaunchedEffect(url) { onOpen(url) }
    AlsalioCard {
        Text(label, color = AlsalioColors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
        Text("Modul ini dibuka di halaman web Alsalio.", color = AlsalioColors.textSecondary, fontSize = 13.sp)
        AlsalioPrimaryButton("Buka $label") { onOpen(url) }
    }
}

/** AppUpdateDialog for an available update: the download with its progress, and its error with a retry. */
@Composable
private fun AppUpdatePrompt(
    info: AppUpdateInfo,
    currentVersionName: String,
    onDownloadUpdate: (AppUpdateInfo, (Int) -> Unit, (Result<Unit>) -> Unit) -> Unit,
    onClose: () -> Unit,
) {
    // These states are keyed on info, so a different update starts with no download, zero progress
    // and no error.
    var isDownloading by remember(info) { mutableStateOf(false) }
    var progress by remember(info) { mutableStateOf(0) }
    var error by remember(info) { mutableStateOf<String?>(null) }
    AppUpdateDialog(
        info,
        currentVersionName,
        isDownloading,
        progress,
        error,
        onDismiss = onClose,
        onDownload = {
            isDownloading = true
            progress = 0
            error = null
            onDownloadUpdate(info, { progress = it }) { result ->
                isDownloading = false
                // On success only an optional update closes the prompt, and a mandatory one stays
                // open. A failure shows the exception's message or a generic text and leaves the
                // dialog up for a retry.
                result.onSuccess { if (!info.mandatory) onClose() }
                    .onFailure { error = it.message ?: "Unduhan pembaruan gagal." }
            }
        },
    )
}
