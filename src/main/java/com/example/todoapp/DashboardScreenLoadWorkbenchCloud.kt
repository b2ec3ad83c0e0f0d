/*
 * Fetches the dashboard's plan, tasks, habits, review and stats for one token and date at the same
 * time, then waits for all five and packs each outcome into a single WorkbenchCloudLoadResult.
 */
package com.example.todoapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.loadWorkbenchCloud(token: String, dateText: String): WorkbenchCloudLoadResult {
    // All five requests run concurrently; each yields a Result so one failure does not cancel the others.
    val planDeferred = async { loadWorkbenchPlan(token, dateText).map { it.plan } }
    // Only the task call is wrapped in runCatching here, because it calls StudyTimerApi directly
    // rather than going through a loadWorkbench helper.
    val tasksDeferred = async { runCatching { StudyTimerApi.getTasks(token, dateText).tasks } }
    val habitsDeferred = async { loadWorkbenchHabits(token).map { it.habits } }
    val reviewDeferred = async { loadWorkbenchReview(token, dateText).map { it.review } }
    // A successful stats response with null stats becomes a default WorkbenchStats(), so a success
    // never holds null.
    val statsDeferred = async { loadWorkbenchStats(token, dateText).map { it.stats ?: WorkbenchStats() } }

    return WorkbenchCloudLoadResult(
        plan = planDeferred.await(),
        tasks = tasksDeferred.await(),
        habits = habitsDeferred.await(),
        review = reviewDeferred.await(),
        stats = statsDeferred.await()
    )
}
