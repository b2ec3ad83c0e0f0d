package com.example.todoapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

private suspend fun CoroutineScope.loadWorkbenchCloud(token: String, dateText: String): WorkbenchCloudLoadResult {
    // All five requests run concurrently; each yields a Result so one failure does not cancel the others.
    val planDeferred = async { loadWorkbenchPlan(token, dateText) }
    // runCatching holds a getTasks exception in the Result rather than cancelling the sibling
    // requests.
    val tasksDeferred = async { runCatching { StudyTimerApi.getTasks(token, dateText) } }
    val habitsDeferred = async { loadWorkbenchHabits(token) }
    val reviewDeferred = async { loadWorkbenchReview(token, dateText) }
    val statsDeferred = async { loadWorkbenchStats(token, dateText) }

    // Every request is already running, so awaiting them in order waits only for the slowest.
    return WorkbenchCloudLoadResult(
        plan = planDeferred.await(),
        tasks = tasksDeferred.await(),
        habits = habitsDeferred.await(),
        review = reviewDeferred.await(),
        stats = statsDeferred.await()
    )
}
