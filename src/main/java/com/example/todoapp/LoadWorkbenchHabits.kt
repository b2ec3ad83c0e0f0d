/*
 * Fetches the token's habits, catching any thrown failure into a Result.
 */
package com.example.todoapp

internal suspend fun loadWorkbenchHabits(token: String) = runCatching { StudyTimerApi.getHabits(token) }
