/*
 * Supplies a button's row content as a single Text, choosing between two escaped labels from the
 * downloading flag.
 */
package com.example.todoapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class UpdateButtonLabel(private val downloading: Boolean) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(if (downloading) "\u4e0b\u8f7d\u4e2d" else "\u4e0b\u8f7d\u5e76\u5b89\u88c5")
    }
}
