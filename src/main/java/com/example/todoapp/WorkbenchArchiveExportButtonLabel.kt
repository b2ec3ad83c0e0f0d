/*
 * Bold caption for the archive export button: it shows a generating message while exporting is
 * true, otherwise the export label.
 */
package com.example.todoapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
fun RowScope.WorkbenchArchiveExportButtonLabel(exporting: Boolean) {
    Text(text = if (exporting) "生成中..." else "📦 导出存档（会员）", fontWeight = FontWeight.Bold)
}
