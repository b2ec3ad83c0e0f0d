/*
 * Draws the given label as 13sp text held to one line, for use inside a RowScope.
 */
package com.example.todoapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.ExecutionLogCardButtonLabel(label: String) {
    Text(label, fontSize = 13.sp, maxLines = 1)
}
