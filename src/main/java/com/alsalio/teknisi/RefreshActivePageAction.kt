package com.alsalio.teknisi

import androidx.compose.runtime.MutableState
import com.alsalio.teknisi.navigation.NativeHomeTab

/**
 * Wraps the refresh call so it can be passed where a no-argument function is expected.
 */
private class RefreshActivePageAction(
    private val onCheckSession: ((Boolean, String, NativeBootstrap) -> Unit) -> Unit,
    private val isRefreshing: MutableState<Boolean>,
    private val isAuthenticated: MutableState<Boolean>,
    private val sessionStatus: MutableState<String>,
    private val bootstrap: MutableState<NativeBootstrap>,
    private val refreshKey: MutableState<Int>,
    private val tabHistory: MutableState<List<NativeHomeTab>>
) : Function0<Unit> {
    /**
     * The MutableState objects themselves are passed, so their values are read at call time.
     */
    override fun invoke() {
        nativeHomeScreenRefreshActivePage(onCheckSession, isRefreshing, isAuthenticated, sessionStatus, bootstrap, refreshKey, tabHistory)
    }
}
