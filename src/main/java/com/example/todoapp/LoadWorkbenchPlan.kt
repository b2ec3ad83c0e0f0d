/*
 * Fetches the day's plan, returning a Result that holds any thrown exception.
 */
package com.example.todoapp

internal suspend fun loadWorkbenchPlan(token: String, dateText: String) =
    runCatching { StudyTimerApi.getDailyPlan(token, dateText) }
