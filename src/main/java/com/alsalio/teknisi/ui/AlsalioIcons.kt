/*
 * Turns a free-form icon name into a Material vector icon, so screens can pick icons by string
 * keys. Matching ignores case, and any name that is not listed falls back to the dashboard icon.
 */
package com.alsalio.teknisi.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Assignment
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.BusinessCenter
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Payment
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.QueryStats
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Summarize
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.WifiTethering
import androidx.compose.ui.graphics.vector.ImageVector
import java.util.Locale

/**
 * Names are lowercased with Locale.ROOT, so "TICKET" still becomes "ticket" under locales with
 * special casing rules such as Turkish. Matching is otherwise exact: nothing is trimmed, so "
 * home" reaches else and gets Dashboard. Several keys share an icon, e.g. "calendar",
 * "field-work", "briefcase" and "work" all give BusinessCenter. "dashboard" itself maps to Home,
 * so the Dashboard icon comes only from else. The Assignment and ReceiptLong icons come from the
 * AutoMirrored set, which flips them in right-to-left layouts.
 */
fun alsalioIcon(name: String): ImageVector = when (name.lowercase(Locale.ROOT)) {
    "home", "dashboard" -> Icons.Default.Home
    "task", "assignment" -> Icons.AutoMirrored.Filled.Assignment
    "barang", "inventory", "box" -> Icons.Default.Inventory2
    "customer", "customers", "user" -> Icons.Default.Group
    "registration", "customer_registration", "daftar" -> Icons.Default.PersonAdd
    "attendance", "fingerprint" -> Icons.Default.Fingerprint
    "calendar", "field-work" -> Icons.Default.BusinessCenter
    "settings", "setting" -> Icons.Default.Settings
    "helpdesk", "support" -> Icons.Default.SupportAgent
    "payment", "wallet", "payments", "invoice", "file" -> Icons.Default.Payment
    "receipt" -> Icons.AutoMirrored.Filled.ReceiptLong
    "tickets", "ticket" -> Icons.Default.ConfirmationNumber
    "router", "signal", "olt", "noc" -> Icons.Default.WifiTethering
    "performance", "stats", "control" -> Icons.Default.QueryStats
    "tool", "build" -> Icons.Default.Build
    "daily-report", "report", "summarize" -> Icons.Default.Summarize
    "badge" -> Icons.Default.Badge
    "user-plus" -> Icons.Default.PersonAdd
    "briefcase", "work" -> Icons.Default.BusinessCenter
    "profile" -> Icons.Default.AccountCircle
    else -> Icons.Default.Dashboard
}
