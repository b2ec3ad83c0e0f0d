/*
 * Shows one of two fixed single-line texts, picked by the exporting flag, inside a RowScope.
 */
package com.example.todoapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ExecutionLogCardExportLabel(exporting: Boolean) {
    Text(if (exporting) "导出中..." else "导出文本", maxLines = 1)
}
