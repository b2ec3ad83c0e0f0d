/*
 * Fetches the day's review, returning a Result that holds any thrown exception.
 */
package com.example.todoapp

internal suspend fun loadWorkbenchReview(token: String, dateText: String) =
    runCatching { StudyTimerApi.getReview(token, dateText) }
