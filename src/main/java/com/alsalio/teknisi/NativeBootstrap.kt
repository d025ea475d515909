/*
 * Turns the JSON body of the bootstrap response into NativeBootstrap, filling any missing field
 * with a default instead of throwing.
 */
package com.alsalio.teknisi

import com.alsalio.teknisi.ui.DashboardCardUi
import com.alsalio.teknisi.ui.RegistrationCapabilities
import com.alsalio.teknisi.ui.toJsonObjects
import org.json.JSONObject

/**
 * What the home screen shows from GET /mobile/bootstrap: the signed-in user, the menus that
 * authorize the tabs, the dashboard cards and the registration capabilities.
 */
data class NativeBootstrap(
    val userName: String = "",
    val role: String = "",
    val roleLabel: String = "",
    val menus: List<NativeMenu> = emptyList(),
    val cards: List<DashboardCardUi> = emptyList(),
    val registrationCapabilities: RegistrationCapabilities = RegistrationCapabilities(),
)

/**
 * A missing data or user object becomes an empty JSONObject, and optString returns an empty string
 * for absent keys, so a bare body yields empty names and lists rather than an exception.
 */
fun JSONObject.toNativeBootstrap(): NativeBootstrap {
    val data = optJSONObject("data") ?: JSONObject()
    val user = data.optJSONObject("user") ?: JSONObject()
    /**
     * roleLabel falls back to the raw role when role_label is blank, so {"role":"admin"} with no
     * label gives the label "admin". Registration capabilities are read from
     * data.capabilities.registration, and fromJson receives null when either object is absent.
     */
    return NativeBootstrap(
        userName = user.optString("name"),
        role = user.optString("role"),
        roleLabel = user.optString("role_label").ifBlank { user.optString("role") },
        menus = data.optJSONArray("menus").toJsonObjects().map {
            NativeMenu(it.optString("key"), it.optString("label"), it.optString("description"), it.optString("icon"), it.optString("url"))
        },
        cards = data.optJSONArray("cards").toJsonObjects().map {
            // A card with no value shows "-" instead of an empty value.
            DashboardCardUi(
                it.optString("key"),
                it.optString("label"),
                it.optString("value", "-"),
                it.optString("description"),
                it.optString("icon"),
                it.optString("destination"),
            )
        },
        registrationCapabilities = RegistrationCapabilities.fromJson(
            data.optJSONObject("capabilities")?.optJSONObject("registration"),
        ),
    )
}
