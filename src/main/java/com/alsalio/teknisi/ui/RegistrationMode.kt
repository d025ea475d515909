package com.alsalio.teknisi.ui

/**
 * Which registration screen is showing: the list, one detail, or the wizard for creating or
 * editing.
 */
internal enum class RegistrationMode {
    List,
    Detail,
    WizardCreate,
    WizardEdit,
}
