/*
 * Renders a reminder settings card: a switch that turns countdown reminders on or off and a text
 * field for how many minutes ahead to remind. Each edit updates the caller's shared Compose state
 * and writes to CountdownReminderPreferences. The switch persists every change, while the field
 * persists only values from 1 to 60. The field is disabled whenever the switch is off.
 */
package com.example.todoapp

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Both MutableState holders come from the caller and are written here, so the caller's composables
 * see each change on recomposition; context is used only for the preference writes.
 */
internal class PlannerReminderSection(
    private val context: Context,
    private val reminderEnabled: MutableState<Boolean>,
    private val reminderMinutesText: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = Color(0xFFFCF8FF),
            border = BorderStroke(1.dp, Color(0xFFEADFF0))
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // State is set before persisting so the switch and the field's enabled flag
                    // update from the same value in this composition.
                    Switch(
                        checked = reminderEnabled.value,
                        onCheckedChange = {
                            reminderEnabled.value = it
                            CountdownReminderPreferences.setEnabled(context, it)
                        }
                    )
                    Spacer(Modifier.width(8.dp))
                    Text("倒计时提醒", fontWeight = FontWeight.SemiBold)
                }

                val minutesValue = reminderMinutesText.value
                // Empty or non-numeric text gives null from toIntOrNull and so an error, as do "0"
                // and "61"; "45" maps to false.
                val minutesError = minutesValue.toIntOrNull()?.let { it !in 1..60 } ?: true
                OutlinedTextField(
                    value = minutesValue,
                    onValueChange = {
                        // Accept at most two digits; only 1..60 is persisted.
                        if (it.length <= 2 && it.all { ch -> ch.isDigit() }) {
                            // Invalid text is still kept so the user can clear or retype the
                            // field; typing "6" then "61" saves 6, then shows "61" flagged as an
                            // error while the stored value stays 6.
                            reminderMinutesText.value = it
                            it.toIntOrNull()?.let { minute ->
                                if (minute in 1..60) {
                                    CountdownReminderPreferences.setAdvanceMinutes(context, minute)
                                }
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = reminderEnabled.value,
                    label = { PlannerReminderMinutesLabel() },
                    supportingText = { PlannerCardReminderHint(reminderMinutesText) },
                    isError = minutesError,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )
            }
        }
    }
}
