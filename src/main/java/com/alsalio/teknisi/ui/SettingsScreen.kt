/*
 * Renders the settings tab as three cards: the user's name and role, the app version with the
 * update message and an update-check button, and a logout button. Everything shown comes from the
 * parameters, and the update check and the logout are left to the caller's callbacks. The only
 * local state is isLoggingOut, which changes the logout button's label and enabled flag.
 */
package com.alsalio.teknisi.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** The settings tab: the signed-in account, the app's version with a manual update check, and logout. */
@Composable
fun SettingsScreen(
    userName: String,
    roleLabel: String,
    versionName: String,
    updateMessage: String,
    onCheckUpdate: () -> Unit,
    onLogout: () -> Unit,
) {
    // The flag is remembered across recompositions and is never reset here, so after one tap the
    // button stays in its logging-out state until this composable leaves the composition.
    var isLoggingOut by remember { mutableStateOf(false) }
    AlsalioCard(highlighted = true) {
        Text("Pengaturan", color = AlsalioColors.textPrimary, fontSize = 21.sp, fontWeight = FontWeight.ExtraBold)
        Text("$userName · $roleLabel", color = AlsalioColors.textSecondary, fontSize = 13.sp)
    }
    AlsalioCard {
        AlsalioSectionTitle("Aplikasi")
        Text("Versi aplikasi $versionName", color = AlsalioColors.textPrimary)
        AlsalioErrorBanner(updateMessage)
        AlsalioPrimaryButton("Periksa Pembaruan", icon = Icons.Default.SystemUpdate, onClick = onCheckUpdate)
    }
    AlsalioCard {
        AlsalioSectionTitle("Akun")
        // Both the label and the enabled flag follow isLoggingOut, so after the first tap the
        // button reads "Keluar..." and is passed enabled = false.
        AlsalioPrimaryButton(if (isLoggingOut) "Keluar..." else "Keluar", enabled = !isLoggingOut, icon = Icons.AutoMirrored.Filled.Logout) {
            // The flag is set before onLogout runs, so the disabled state is recorded even if the
            // callback starts work that outlives this screen.
            isLoggingOut = true
            onLogout()
        }
    }
}
