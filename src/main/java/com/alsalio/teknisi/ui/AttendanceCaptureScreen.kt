package com.alsalio.teknisi.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Top-level vals are created once, so every use shares one lambda instance; the RowScope receiver
 * fits slots typed RowScope.() -> Unit.
 */
private val backButtonText: @Composable RowScope.() -> Unit = {
                        Text("<", fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                    }

private val photoSelfieTitle: @Composable RowScope.() -> Unit = {
                        Text("PHOTO SELFIE", fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                    }

/**
 * With no size or weight given, this label takes the surrounding text style.
 */
private val retakeButtonText: @Composable RowScope.() -> Unit = {
                            Text("ULANGI")
                        }

private val sendButtonText: @Composable RowScope.() -> Unit = {
                            Text("KIRIM", fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                        }
