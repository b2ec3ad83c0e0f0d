/*
 * Renders a planner card's duration controls: four preset chips, plus a custom-minutes field with
 * an apply chip, all reading and writing state on the view model. Presets call applyDuration
 * directly. The custom path first stores digits in customDurationMinutes and applies them only
 * when the apply chip is clicked. Every control is disabled while flexiblePending is true.
 */
package com.example.todoapp

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
internal fun AnimatedVisibilityScope.PlannerCardDurationChips(viewModel: TodoViewModel) {
   Column(
      modifier = Modifier.fillMaxWidth(),
      verticalArrangement = Arrangement.spacedBy(8.dp),
   ) {
      Row(
         modifier = Modifier.fillMaxWidth(),
         horizontalArrangement = Arrangement.spacedBy(8.dp),
      ) {
         // Preset durations in minutes
         for (durationMin in listOf(5, 10, 15, 30)) {
            // Selected is fixed at false, so each chip acts as a one-shot button that passes its
            // preset minutes.
            FilterChip(
               selected = false,
               onClick = { viewModel.applyDuration(durationMin) },
               label = { Text("$durationMin 分钟") },
               enabled = !viewModel.flexiblePending,
            )
         }
      }
      Row(
         modifier = Modifier.fillMaxWidth(),
         horizontalArrangement = Arrangement.spacedBy(8.dp),
         verticalAlignment = Alignment.CenterVertically,
      ) {
         OutlinedTextField(
            value = viewModel.customDurationMinutes,
            onValueChange = {
               // At most 4 characters; only the digits are kept
               if (it.length <= 4) {
                  // The length check runs on the raw input before filtering, so "12a" passes and
                  // stores "12". A fifth character makes the whole edit ignored, and the field
                  // keeps its old value.
                  viewModel.customDurationMinutes = it.filter { c -> c.isDigit() }
               }
            },
            modifier = Modifier.weight(1.0F),
            enabled = !viewModel.flexiblePending,
            label = { Text("自定义分钟") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
         )
         // Applies whatever customDurationMinutes holds, which can be empty because clearing the
         // field is accepted.
         FilterChip(
            selected = false,
            onClick = { viewModel.applyCustomDuration() },
            label = { Text("应用") },
            enabled = !viewModel.flexiblePending,
         )
      }
   }
}
