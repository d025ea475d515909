package com.alsalio.teknisi

import androidx.compose.runtime.MutableState
import com.alsalio.teknisi.navigation.NativeHomeTab
import com.alsalio.teknisi.navigation.authorizedNativeTab
import com.alsalio.teknisi.ui.nextRefreshKey

/**
 * Wraps the refresh call so it can be passed where a no-argument function is expected.
 */
internal class RefreshActivePageAction(
    private val onCheckSession: ((Boolean, String, NativeBootstrap?) -> Unit) -> Unit,
    private val isRefreshing: MutableState<Boolean>,
    private val isAuthenticated: MutableState<Boolean>,
    private val sessionStatus: MutableState<String>,
    private val bootstrap: MutableState<NativeBootstrap>,
    private val refreshKey: MutableState<Int>,
    private val tabHistory: MutableState<List<NativeHomeTab>>
) : () -> Unit {
    /**
     * The MutableState objects themselves are passed, so their values are read at call time.
     */
    override fun invoke() {
        nativeHomeScreenRefreshActivePage(onCheckSession, isRefreshing, isAuthenticated, sessionStatus, bootstrap, refreshKey, tabHistory)
    }
}

/**
 * Checks the session again. A fresh bootstrap replaces the menus, drops the tabs they no longer
 * authorize and bumps refreshKey so the active page reloads; a failed check ends on the login screen
 * with the check's message.
 */
internal fun nativeHomeScreenRefreshActivePage(
    onCheckSession: ((Boolean, String, NativeBootstrap?) -> Unit) -> Unit,
    isRefreshing: MutableState<Boolean>,
    isAuthenticated: MutableState<Boolean>,
    sessionStatus: MutableState<String>,
    bootstrap: MutableState<NativeBootstrap>,
    refreshKey: MutableState<Int>,
    tabHistory: MutableState<List<NativeHomeTab>>,
) {
    isRefreshing.value = true
    onCheckSession { ok, message, result ->
        isRefreshing.value = false
        sessionStatus.value = message
        if (ok && result != null) {
            applyNativeBootstrap(result, bootstrap, isAuthenticated, tabHistory)
            refreshKey.value = nextRefreshKey(refreshKey.value)
        } else {
            isAuthenticated.value = false
            bootstrap.value = NativeBootstrap()
        }
    }
}

/** Shows a verified bootstrap and keeps only the tabs that its menus authorize. */
internal fun applyNativeBootstrap(
    result: NativeBootstrap,
    bootstrap: MutableState<NativeBootstrap>,
    isAuthenticated: MutableState<Boolean>,
    tabHistory: MutableState<List<NativeHomeTab>>,
) {
    bootstrap.value = result
    isAuthenticated.value = true
    val allowedUrls = result.menus.map { it.url }
    tabHistory.value = tabHistory.value
        .filter { authorizedNativeTab(it, allowedUrls) == it }
        .ifEmpty { listOf(NativeHomeTab.Home) }
}
