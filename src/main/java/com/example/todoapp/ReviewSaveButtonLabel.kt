/*
 * Supplies the bold text for a button's row content, choosing one of two escaped labels from the
 * busy flag fixed at construction.
 */
package com.example.todoapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal class ReviewSaveButtonLabel(private val busy: Boolean) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            if (busy) "\u4fdd\u5b58\u4e2d..." else "\u4fdd\u5b58\u590d\u76d8",
            fontWeight = FontWeight.Bold
        )
    }
}
