/*
 * Shows the two actions of a pending task's start prompt. The first starts the task through the
 * view model. The second postpones it five minutes and re-arms its reminder flags. Both close the
 * prompt and clear the selected task.
 */
package com.example.todoapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * promptTask must be non-null while this is shown, because each button reads it with checkNotNull
 * and would throw IllegalStateException otherwise. notifiedMap is the shared store of reminder
 * flags that the delay button rewrites.
 */
@Composable
fun DashboardPromptContent(viewModel: TodoViewModel, onNavigateToFocus: (TodoSession) -> Unit, promptTask: MutableState<TodoEntity?>, showStartPrompt: MutableState<Boolean>, notifiedMap: SnapshotStateMap<String, Boolean>) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // onNavigateToFocus is handed to startPendingTask rather than called here. The prompt
        // state is cleared only after that call returns.
        Button(onClick = {
            val task = checkNotNull(promptTask.value)
            viewModel.startPendingTask(task.toSession(), onNavigateToFocus)
            showStartPrompt.value = false
            promptTask.value = null
        }, modifier = Modifier.fillMaxWidth(), content = { Text("\u7acb\u5373\u5f00\u59cb") })
        // Postpones by 5. The flags are keyed as "<id>_start" and "<id>_5min".
        Button(onClick = {
            val task = checkNotNull(promptTask.value)
            viewModel.delayTask(task.toSession(), 5)
            // Reset the reminder flags so the delayed task gets notified again
            notifiedMap["${task.id}_start"] = false
            notifiedMap["${task.id}_5min"] = false
            showStartPrompt.value = false
            promptTask.value = null
        }, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFF39C12)), content = { Text("\u63a8\u8fdf 5 \u5206\u949f") })
    }
}
