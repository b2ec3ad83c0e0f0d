package com.example.todoapp

/**
 * Any failure is returned inside the Result rather than thrown.
 */
internal suspend fun loadHabitsDeferred(token: String) = runCatching { StudyTimerApi.getHabits(token) }
