/*
 * Serializable day plan; missing keys decode as no plan, an empty title and 180 minutes.
 */
package com.example.todoapp

import kotlinx.serialization.Serializable

@Serializable
data class WorkbenchRangeDayPlan(
  val has: Boolean = false,
  val title: String = "",
  val targetFocusMinutes: Int = 180
)
