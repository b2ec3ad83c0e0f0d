/*
 * Fetches a day's Markdown export, shares it under a date-based filename, and reports the outcome
 * by snackbar while holding the busy flag.
 */
package com.example.todoapp

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

internal suspend fun exportWorkbenchMarkdown(
    token: String,
    dateText: String,
    obsidian: Boolean,
    snackbarHostState: SnackbarHostState,
    exportLabel: String,
    workbenchExportBusy: MutableState<Boolean>,
    context: Context,
) {
    workbenchExportBusy.value = true
    try {
        val text = StudyTimerApi.exportDailyMarkdown(token, dateText, obsidian)
        // With obsidian true the filename becomes StudyTimer-<dateText>-obsidian.md; otherwise
        // StudyTimer-<dateText>.md.
        val suffix = if (obsidian) "-obsidian.md" else ".md"
        shareWorkbenchExport(
            context = context,
            markdown = text,
            filename = "StudyTimer-$dateText$suffix",
        )
        snackbarHostState.showSnackbar("$exportLabel 已生成，可直接分享或保存")
    } catch (exception: Exception) {
        snackbarHostState.showSnackbar("导出 $exportLabel 失败：${exception.localizedMessage ?: "网络异常"}")
    } finally {
        // Cleared in finally so the busy flag resets after both success and failure.
        workbenchExportBusy.value = false
    }
}
