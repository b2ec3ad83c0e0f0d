package com.example.todoapp

import java.time.LocalDateTime

/**
 * A planned span in local wall time; crossesDay is true when it ends on a later date.
 */
data class PlannedWindow(
    val start: LocalDateTime,
    val end: LocalDateTime,
    val crossesDay: Boolean = false
)
