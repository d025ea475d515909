package com.alsalio.teknisi.ui

/**
 * The registration wizard steps in declaration order, each carrying the label that is displayed
 * for it.
 */
enum class RegistrationStep(val label: String) {
    Ktp("KTP"),
    Data("Data"),
    Location("Lokasi"),
    Service("Layanan"),
    Technical("Teknis"),
    Review("Review"),
}
