/*
 * Saves the review for the view model's selected date, then reloads that date's stats. The outcome
 * is reported through workbenchStatus, plus a snackbar on failure.
 */
package com.example.todoapp

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

internal suspend fun saveWorkbenchReview(
    token: String,
    viewModel: TodoViewModel,
    energy: Int?,
    previousStats: WorkbenchStats?,
    snackbarHostState: SnackbarHostState,
    reviewSummary: MutableState<String>,
    reviewMood: MutableState<String>,
    reviewTomorrow: MutableState<String>,
    workbenchStats: MutableState<WorkbenchStats?>,
    workbenchStatus: MutableState<String>
) {
    try {
        // The three text fields are trimmed before sending; energy may be null and is passed
        // through as it is.
        StudyTimerApi.saveReview(
            token = token,
            date = viewModel.selectedDate.toString(),
            summary = reviewSummary.value.trim(),
            mood = reviewMood.value.trim(),
            energyLevel = energy,
            tomorrowPriority = reviewTomorrow.value.trim()
        )
        // If the refreshed response carries null stats, the stats already on screen are kept.
        workbenchStats.value = StudyTimerApi.getWorkbenchStats(token = token, date = viewModel.selectedDate.toString()).stats
            ?: workbenchStats.value
        workbenchStatus.value = "复盘已同步"
    } catch (e: Exception) {
        // Roll back to the stats shown before saving.
        workbenchStats.value = previousStats
        workbenchStatus.value = "保存复盘失败：${e.localizedMessage ?: "网络异常"}"
        // showSnackbar suspends until the message is dismissed or times out, so this function
        // returns only after that.
        snackbarHostState.showSnackbar("保存复盘失败：${e.localizedMessage ?: "网络异常"}")
    }
}
