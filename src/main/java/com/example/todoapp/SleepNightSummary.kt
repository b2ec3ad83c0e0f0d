package com.example.todoapp

import java.time.LocalDate

/**
 * One night of sleep, keyed by the evening it belongs to. A night without records keeps the
 * zero defaults.
 */
data class SleepNightSummary(
    val anchorDate: LocalDate,
    val totalSeconds: Long = 0L,
    val mainStartText: String? = null,
    val mainEndText: String? = null,
    val recordCount: Int = 0
)

/**
 * One sleep record assigned to its night, as calculateSleepNights collects them.
 */
data class SleepRecordForNight(
    val anchorDate: LocalDate,
    val durationSeconds: Long,
    val startEpochMillis: Long,
    val endEpochMillis: Long?,
    val periodStart: String?,
    val periodEnd: String?
)
