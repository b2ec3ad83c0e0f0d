/*
 * Shows a card label as one line of 12 sp text, rendered exactly like the filled variant.
 */
package com.example.todoapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.WorkbenchArchiveCardLabelOutlined(label: String) {
    Text(text = label, fontSize = 12.sp, maxLines = 1)
}
