/*
 * Starts the pending attendance sync whenever a network becomes available, then refreshes the
 * Compose state that the screen reads. The callback only posts to the main-thread handler and
 * passes the lambdas and states it holds to syncPendingQueue. That function chains three steps: it
 * syncs the queue, then reloads the bootstrap, then reloads the queue. Each step starts inside the
 * previous step's callback, so they run in that order.
 */
package com.alsalio.teknisi.ui

import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import androidx.compose.runtime.MutableState
import com.alsalio.teknisi.data.AttendanceSyncResult
import com.alsalio.teknisi.domain.AttendanceBootstrap
import com.alsalio.teknisi.domain.AttendanceQueueItem
import com.alsalio.teknisi.domain.AttendanceRecord

internal class AttendanceNetworkCallback(
    private val mainHandler: Handler,
    private val onSyncQueue: ((AttendanceSyncResult) -> Unit) -> Unit,
    private val queueItems: MutableState<List<AttendanceQueueItem>>,
    private val status: MutableState<String>,
    private val onLoadBootstrap: ((Boolean, String, AttendanceBootstrap?) -> Unit) -> Unit,
    private val sessionActive: MutableState<Boolean>,
    private val bootstrap: MutableState<AttendanceBootstrap>,
    private val history: MutableState<List<AttendanceRecord>>,
    private val onLoadQueue: ((List<AttendanceQueueItem>) -> Unit) -> Unit,
) : ConnectivityManager.NetworkCallback() {
    // Called on a binder thread; the queue sync has to run on the main thread.
    override fun onAvailable(network: Network) {
        mainHandler.post {
            syncPendingQueue(
                onSyncQueue,
                queueItems,
                status,
                onLoadBootstrap,
                sessionActive,
                bootstrap,
                history,
                onLoadQueue,
            )
        }
    }
}

/**
 * Sends the queued attendance, then shows the queue left, the fresh attendance bootstrap and its
 * history.
 */
internal fun syncPendingQueue(
    onSyncQueue: ((AttendanceSyncResult) -> Unit) -> Unit,
    queueItems: MutableState<List<AttendanceQueueItem>>,
    status: MutableState<String>,
    onLoadBootstrap: ((Boolean, String, AttendanceBootstrap?) -> Unit) -> Unit,
    sessionActive: MutableState<Boolean>,
    bootstrap: MutableState<AttendanceBootstrap>,
    history: MutableState<List<AttendanceRecord>>,
    onLoadQueue: ((List<AttendanceQueueItem>) -> Unit) -> Unit,
) {
    onSyncQueue { result ->
        queueItems.value = result.queueItems
        // The status shows the sync message. The message from the bootstrap load is discarded.
        status.value = result.message
        onLoadBootstrap { ok, _, loaded ->
            sessionActive.value = ok
            // If the load fails or returns nothing, the previous bootstrap and history stay as
            // they were.
            if (ok && loaded != null) {
                bootstrap.value = loaded
                history.value = loaded.recent
            }
            // The queue reloads whatever ok is, so queueItems ends with the loaded list rather
            // than the sync result.
            onLoadQueue { queueItems.value = it }
        }
    }
}
