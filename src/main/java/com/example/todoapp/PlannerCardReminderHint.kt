/*
 * Shows a confirmation hint when the reminder text parses to 1–60; empty or non-numeric text gets
 * the range prompt.
 */
package com.example.todoapp

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun PlannerCardReminderHint(reminderMinutesText: MutableState<String>) {
   Text(
      text = if (reminderMinutesText.value.toIntOrNull() in 1..60) "到点时会再次提醒；设置只保存在本机" else "请输入 1～60 的整数",
   )
}
