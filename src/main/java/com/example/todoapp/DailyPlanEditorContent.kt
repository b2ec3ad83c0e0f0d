/*
 * Renders a stateless daily-plan edit form: every field value comes from the caller and each edit
 * goes back through its callback, so the caller owns all state. The busy flag disables all three
 * buttons and changes the save label, and the status text appears only when it holds visible
 * characters. Save, finish and refresh only invoke caller callbacks, so persisting and leaving
 * edit mode are decided outside this form.
 */
package com.example.todoapp

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Callable only with an AnimatedVisibilityScope receiver; the fields show exactly the strings
 * passed in, so they change only after the caller feeds the new value back.
 */
@Composable
internal fun AnimatedVisibilityScope.DailyPlanEditorContent(
    title: String,
    onTitleChange: (String) -> Unit,
    priorities: String,
    onPrioritiesChange: (String) -> Unit,
    targetMinutes: String,
    onTargetMinutesChange: (String) -> Unit,
    notes: String,
    onNotesChange: (String) -> Unit,
    status: String,
    busy: Boolean,
    onRefresh: () -> Unit,
    onSave: () -> Unit,
    onEditingChange: (Boolean) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        OutlinedTextField(
            value = title,
            onValueChange = onTitleChange,
            modifier = Modifier
                .fillMaxWidth()
                .testTag(TestTags.WORKBENCH_PLAN_TITLE_INPUT),
            label = { Text("今日标题") },
            placeholder = { Text("例如：完成考试复盘") },
            singleLine = true
        )

        // Free multi-line text whose lines the placeholder describes as separate items; no
        // splitting happens here, so the caller parses the lines.
        OutlinedTextField(
            value = priorities,
            onValueChange = onPrioritiesChange,
            modifier = Modifier
                .fillMaxWidth()
                .testTag(TestTags.WORKBENCH_PLAN_PRIORITY_INPUT),
            label = { Text("核心任务") },
            placeholder = {
                Text("逐行写成事件；点跳转后会把事件名前控件设为当前 Pomodoro 绑定任务")
            },
            minLines = 3
        )

        OutlinedTextField(
            value = targetMinutes,
            onValueChange = { value -> onTargetMinutesChange(value.filter { it.isDigit() }.take(4)) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("目标专注 min") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true
        )

        OutlinedTextField(
            value = notes,
            onValueChange = onNotesChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("备注") },
            placeholder = { Text("可记录复盘需要、避免事项或临时约束。") },
            minLines = 2
        )

        // Whitespace-only status is treated like empty and hides the line.
        if (status.isNotBlank()) {
            Text(status, color = Color.Gray, fontSize = 12.sp)
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Both buttons take weight 1f, so they split the row width evenly.
            Button(
                onClick = onSave,
                modifier = Modifier
                    .weight(1f)
                    .testTag(TestTags.WORKBENCH_SAVE_PLAN_BUTTON),
                enabled = !busy
            ) {
                Text(if (busy) "同步中..." else "保存计划", fontWeight = FontWeight.Bold)
            }
            // Only reports leaving edit mode and does not call onSave, so unsaved edits are kept
            // only if the caller keeps them.
            OutlinedButton(
                onClick = { onEditingChange(false) },
                modifier = Modifier.weight(1f),
                enabled = !busy
            ) {
                Text("完成")
            }
        }

        // Disabled while busy like the other buttons, so no refresh can start from here while a
        // sync is running.
        TextButton(
            onClick = onRefresh,
            modifier = Modifier
                .align(Alignment.End)
                .testTag(TestTags.WORKBENCH_REFRESH_PLAN_BUTTON),
            enabled = !busy
        ) {
            Text("刷新")
        }
    }
}
