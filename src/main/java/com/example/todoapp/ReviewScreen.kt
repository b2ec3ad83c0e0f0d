/*
 * A review form for one ended session. Each field starts from the matching SessionManager draft
 * and writes every edit straight back to it. On save, it builds a reviewed copy of the session,
 * stores it with saveAndSync in a coroutine, and then calls onFinish. Durations come from the
 * session's timestamps at save time, and only the answers that belong to the chosen review type
 * are kept.
 */
package com.example.todoapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import kotlinx.coroutines.launch

/**
 * Review after a focus session ends: what came of it when finished, why when aborted. Every
 * answer is kept as a draft in SessionManager until the record is saved.
 */
@Composable
fun ReviewScreen(session: TodoSession, reviewType: String, onFinish: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Any reviewType other than "finish" shows the abort form; the value also becomes the saved
    // status.
    val finished = reviewType == "finish"
    // remember reads each draft only on first composition; after that, the onValueChange handlers
    // keep SessionManager in step.
    var actual by remember { mutableStateOf(SessionManager.reviewActual) }
    var metExpectation by remember { mutableStateOf(SessionManager.reviewMetExpectation) }
    var gapCause by remember { mutableStateOf(SessionManager.reviewGapCause) }
    var abortReason by remember { mutableStateOf(SessionManager.reviewAbortReason) }
    var nextStep by remember { mutableStateOf(SessionManager.reviewNextStep) }
    var saving by remember { mutableStateOf(false) }

    fun save() {
        // The end set when the timer paused is used when present, so time spent in this form is
        // not counted; otherwise the moment of saving is used.
        val end = parseInstant(session.endTime) ?: Instant.now()
        val start = parseInstant(session.startTime)
        val target = parseInstant(session.targetEndTime)
        // For example, start 10:00:00 and end 10:45:00 give a realDuration of 2700, and a
        // countdown targeting 10:30:00 gives a timeDelta of 900, negative if it ended early. A
        // missing start, or an end before the start, gives 0. Answers from the other review type
        // become null, metExpectation becomes false for aborts, and blank text becomes null.
        val reviewed = session.copy(
            status = reviewType,
            endTime = end.toString(),
            realDuration = start?.let { (end.epochSecond - it.epochSecond).coerceAtLeast(0L) } ?: 0L,
            timeDelta = if (session.timingMode == "countdown" && target != null) end.epochSecond - target.epochSecond else 0L,
            actual = actual.trim().takeIf { finished && it.isNotEmpty() },
            metExpectation = finished && metExpectation,
            gapCause = gapCause.trim().takeIf { finished && it.isNotEmpty() },
            abortReason = abortReason.trim().takeIf { !finished && it.isNotEmpty() },
            nextStep = nextStep.trim().takeIf { it.isNotEmpty() }
        )
        // Set before launching, so the button stays disabled for the whole save and a double tap
        // cannot start a second save.
        saving = true
        scope.launch {
            // saving is reset and onFinish called only after saveAndSync returns.
            Graph.repository.saveAndSync(Graph.repository.mapSessionToEntity(reviewed))
            saving = false
            onFinish()
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(if (finished) "完成复盘" else "中止复盘", fontSize = 24.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
        Text(session.task.orEmpty(), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        // The expectation line appears only when it is non-blank.
        session.expectation?.takeIf { it.isNotBlank() }?.let { Text("🎯 期望：$it", color = Color.Gray) }
        if (finished) {
            OutlinedTextField(
                value = actual,
                onValueChange = { actual = it; SessionManager.reviewActual = it },
                modifier = Modifier.fillMaxWidth().testTag(TestTags.REVIEW_ACTUAL_INPUT),
                label = { Text("实际产出") },
                minLines = 2
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Switch(checked = metExpectation, onCheckedChange = { metExpectation = it; SessionManager.reviewMetExpectation = it })
                Text("  达到执行前的期望")
            }
            OutlinedTextField(
                value = gapCause,
                onValueChange = { gapCause = it; SessionManager.reviewGapCause = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("差距原因") }
            )
        } else {
            OutlinedTextField(
                value = abortReason,
                onValueChange = { abortReason = it; SessionManager.reviewAbortReason = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("中止原因 / 干扰因素") },
                minLines = 2
            )
        }
        // The next step is asked in both review types and is saved for both.
        OutlinedTextField(
            value = nextStep,
            onValueChange = { nextStep = it; SessionManager.reviewNextStep = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("下一步") }
        )
        Button(
            onClick = { save() },
            enabled = !saving,
            modifier = Modifier.fillMaxWidth().testTag(TestTags.REVIEW_SAVE_BUTTON)
        ) {
            Text(if (saving) "保存中..." else "保存并返回")
        }
    }
}
