/*
 * Serializable record of one day's plan, minutes, task and habit counts, review, mood, energy and
 * next priority.
 */
package com.example.todoapp

import kotlinx.serialization.Serializable

/**
 * All fields have defaults, so decoding tolerates missing keys; energyLevel alone defaults to
 * null.
 */
@Serializable
data class WorkbenchRangeDay(
    val date: String = "",
    val plan: WorkbenchRangeDayPlan = WorkbenchRangeDayPlan(),
    val focusMinutes: Int = 0,
    val totalMinutes: Int = 0,
    val taskDone: Int = 0,
    val taskTotal: Int = 0,
    val habitDone: Int = 0,
    val habitTotal: Int = 0,
    val reviewDone: Boolean = false,
    val mood: String = "",
    val energyLevel: Int? = null,
    val tomorrowPriority: String = ""
)
