/*
 * Serializable range result; missing keys decode as empty start and end, zero habitTotal and no
 * days.
 */
package com.example.todoapp

import kotlinx.serialization.Serializable

@Serializable
data class WorkbenchRangeResponse(
  val start: String = "",
  val end: String = "",
  val habitTotal: Int = 0,
  val days: List<WorkbenchRangeDay> = emptyList()
)
