/*
 * Bundles five separate Result values, so plan, tasks, habits, review and stats can each fail on
 * its own, and review may succeed with null.
 */
package com.example.todoapp

internal data class WorkbenchCloudLoadResult(
    val plan: Result<DailyPlanPayload>,
    val tasks: Result<List<WorkbenchTask>>,
    val habits: Result<List<WorkbenchHabit>>,
    val review: Result<ReviewPayload?>,
    val stats: Result<WorkbenchStats>
)
