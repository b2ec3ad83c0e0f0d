/*
 * Draws the label as one 13sp line in a RowScope, with the same Text settings as
 * ExecutionLogCardButtonLabel.
 */
package com.example.todoapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.ExecutionLogCardOutlinedLabel(label: String) {
    Text(label, fontSize = 13.sp, maxLines = 1)
}
