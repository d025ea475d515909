package com.alsalio.teknisi

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import java.io.File
import org.json.JSONObject

/**
 * Captures the state handleSessionResult needs so the call can be passed where a three-argument
 * function is expected.
 */
class SessionResultHandler(
    val items: List<*>,
    val event: JSONObject,
    val searchQuery: File,
    val dtkRegistrationState: MutableState<Any?>,
    val preferences: SharedPreferences,
    val key: String,
    val targetDate: MutableState<Any?>,
    val onResult: Function2<Any?, Any?, Any?>,
    val panel: MutableState<Any?>,
    val shift: MutableState<Any?>,
    val isoAlpha2: MutableState<Any?>,
    val callback: MutableState<Any?>,
    val errorMessage: MutableState<Any?>,
    val targetWeb: MutableState<Any?>,
    val pageTitle: MutableState<Any?>,
    val pages: MutableState<Any?>,
    val pageLabel: MutableState<Any?>,
    val navigationKey: MutableState<Any?>,
    val promise: MutableState<Any?>,
    val nativeCamera: MutableState<Any?>,
    val webPageView: MutableState<Any?>,
    val bootstrap: MutableState<Any?>,
) : Function3<Boolean?, String?, JSONObject?, Any?> {
    /**
     * Forwards all captured state first, then the three call arguments unchanged. The result of
     * handleSessionResult becomes this callback's return value.
     */
    override fun invoke(p1: Boolean?, p2: String?, p3: JSONObject?): Any? {
		return handleSessionResult(items, event, searchQuery, dtkRegistrationState, preferences, key, targetDate, onResult, panel, shift, isoAlpha2, callback, errorMessage, targetWeb, pageTitle, pages, pageLabel, navigationKey, promise, nativeCamera, webPageView, bootstrap, p1, p2, p3)
    }
}
