package com.example.todoapp

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * isSynced is the only var, so it can change in place; every other field needs copy(). Dates and
 * times are held as Strings, not parsed types.
 */
@Entity(tableName = "todo_logs")
data class TodoEntity(
    @PrimaryKey val id: Long,
    val date: String,
    val category: String,
    val task: String,
    val expectation: String? = null,
    val note: String? = null,
    val timingMode: String = "countup",
    val status: String,
    val planStart: String,
    val planEnd: String,
    val startTime: String? = null,
    val endTime: String? = null,
    val endDate: String? = null,
    val isCrossDay: Boolean = false,
    val sleepAnchorDate: String? = null,
    val targetEndTime: String? = null,
    val realDuration: Long = 0,
    val timeDelta: Long = 0,
    val actualResult: String? = null,
    val abortReason: String? = null,
    val gapCause: String? = null,
    val nextStep: String? = null,
    val metExpectation: Boolean = false,
    val isManual: Boolean = false,
    var isSynced: Boolean = false,
    val runningNotes: String? = null,
    val cloudId: String? = null
)
