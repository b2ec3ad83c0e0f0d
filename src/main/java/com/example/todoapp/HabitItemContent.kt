/*
 * Draws one habit as a padded column: a bold title and a small gray summary line above a row of
 * three equal-width actions. The class holds the habit, its checked and busy flags and three
 * callbacks, and invoke() only reads them. Each action hands the same habit back to its callback,
 * so the timing, check-in and deletion logic all live with the caller.
 */
package com.example.todoapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Body of one habit card: title, summary line and the timing / check-in / delete actions.
internal class HabitItemContent(
    private val habit: WorkbenchHabit,
    private val checked: Boolean,
    private val onTiming: (WorkbenchHabit) -> Unit,
    private val busy: Boolean,
    private val onCheckin: (WorkbenchHabit) -> Unit,
    private val onDelete: (WorkbenchHabit) -> Unit
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Column {
                Text(
                    habit.name,
                    color = Color(0xFF12304A),
                    fontWeight = FontWeight.Bold
                )
                // The summary is built by concatenating frequency, an escaped separator label and
                // targetValue. When checked is true, an extra escaped suffix is appended;
                // otherwise an empty string leaves the line unchanged.
                Text(
                    habit.frequency + " \u00b7 \u76ee\u6807 " + habit.targetValue +
                        (if (checked) " \u00b7 \u4eca\u65e5\u5df2\u6253\u5361" else ""),
                    color = Color.Gray,
                    fontSize = 12.sp
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each child of the row gets weight(1f), so the three slots split the full width
                // equally, for example a third of the width each.
                Button(
                    onClick = { onTiming(habit) },
                    modifier = Modifier.weight(1f)
                ) {
                    Text("Timing")
                }
                // A checked habit shows CheckedInPill in the middle slot instead of a button. It
                // gets the same weight, so the Timing and Delete buttons keep their size either
                // way.
                if (checked) {
                    CheckedInPill(Modifier.weight(1f))
                } else {
                    // Only this button reads busy. It stays disabled until the caller passes busy
                    // as false, while Timing and Delete stay tappable.
                    Button(
                        onClick = { onCheckin(habit) },
                        modifier = Modifier.weight(1f),
                        enabled = !busy
                    ) {
                        Text("Check in")
                    }
                }
                OutlinedButton(
                    onClick = { onDelete(habit) },
                    modifier = Modifier.weight(1f)
                ) {
                    Text("Delete")
                }
            }
        }
    }
}
