package com.example.todoapp

/**
 * Each load keeps its own Result, so one failure leaves the others usable.
 */
private data class WorkbenchCloudLoadResult(
    val plan: Result<DailyPlanPayload>,
    val tasks: Result<List<TaskItemPayload>>,
    val habits: Result<List<HabitItemPayload>>,
    val review: Result<ReviewPayload?>,
    val stats: Result<StatsPayload>
)
