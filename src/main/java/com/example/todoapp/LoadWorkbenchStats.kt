/*
 * Fetches the day's workbench stats, returning a Result holding any thrown exception.
 */
package com.example.todoapp

internal suspend fun loadWorkbenchStats(token: String, dateText: String) =
    runCatching { StudyTimerApi.getWorkbenchStats(token, dateText) }
