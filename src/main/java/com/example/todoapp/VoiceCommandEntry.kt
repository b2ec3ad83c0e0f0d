/*
 * Shows a voice-command button and a two-step dialog that turns speech or typed text into a
 * VoiceCommand and then carries it out. startListening feeds the platform speech recognizer's
 * partial and final text into the shared transcript state, asking for microphone permission first
 * when needed. The confirm button first sends the transcript to StudyTimerApi for parsing and
 * stores the result in recognizedCommand, then on a second press passes it to executeVoiceCommand.
 * Any change to the transcript clears recognizedCommand, so a stale parse is never executed.
 * describeVoiceCommand renders the parsed command for the user to check before confirming.
 */
package com.example.todoapp

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.widget.Toast

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun VoiceCommandEntry(
    onUseDraft: (VoiceCommand) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Whether the dialog is shown; the entry button always renders, but the dialog only appears
    // while this is true.
    var visible by remember { mutableStateOf(false) }
    var transcript by remember { mutableStateOf("") }
    // Null means the transcript has not been parsed yet; this flag alone decides whether the
    // confirm button parses or executes.
    var recognizedCommand by remember { mutableStateOf<VoiceCommand?>(null) }
    var statusText by remember { mutableStateOf("") }
    var isListening by remember { mutableStateOf(false) }
    // Holds the current recognizer so it can be destroyed before a new session starts and when the
    // composable leaves composition.
    var recognizer by remember { mutableStateOf<SpeechRecognizer?>(null) }

    // Reports on statusText and returns when the device has no recognition service, so the user
    // can fall back to typing.
    fun startListening() {
        if (!SpeechRecognizer.isRecognitionAvailable(context)) {
            statusText = "此设备没有可用的系统语音识别服务，可直接输入文字。"
            return
        }
        // Each session gets a fresh recognizer, and the previous one is destroyed first so two
        // never listen at once.
        recognizer?.destroy()
        val nextRecognizer = SpeechRecognizer.createSpeechRecognizer(context)
        nextRecognizer.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) {
                isListening = true
                statusText = "正在聆听…"
            }
            override fun onBeginningOfSpeech() = Unit
            override fun onRmsChanged(rmsdB: Float) = Unit
            override fun onBufferReceived(buffer: ByteArray?) = Unit
            // Clears the listening flag as soon as speech ends, which re-enables the start button
            // before results arrive.
            override fun onEndOfSpeech() { isListening = false }
            // Any error code is handled the same way; the transcript is left as it was, so earlier
            // partial text stays editable.
            override fun onError(error: Int) {
                isListening = false
                statusText = "语音转写未完成，可再试一次或直接输入文字。"
            }
            override fun onResults(results: Bundle?) {
                isListening = false
                val text = results
                    ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull()
                // The final result replaces any partial text. No result leaves it empty, which the
                // blank check below reports. New words, like an edit, need parsing again.
                transcript = text.orEmpty()
                recognizedCommand = null
                statusText = if (transcript.isBlank()) "没有识别到内容，请再试一次。" else "已转写，请点击“下一步：提交给 AI 识别”。"
            }
            override fun onPartialResults(partialResults: Bundle?) {
                val text = partialResults
                    ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull()
                // Null partial results are ignored so a missing bundle does not wipe text already
                // shown.
                if (text != null) {
                    transcript = text
                    recognizedCommand = null
                }
            }
            override fun onEvent(eventType: Int, params: Bundle?) = Unit
        })
        // Asks for Mandarin free-form recognition with partial results, which drive the live
        // updates in onPartialResults.
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        }
        nextRecognizer.startListening(intent)
        recognizer = nextRecognizer
    }

    // Only when permission is granted does recognition start; a refusal leaves the text field as
    // the way in.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            startListening()
        } else {
            statusText = "未授予麦克风权限，可直接输入文字。"
        }
    }

    // Keyed on Unit, so it runs once and releases whichever recognizer is current when the
    // composable is disposed.
    DisposableEffect(Unit) {
        onDispose {
            recognizer?.destroy()
        }
    }

    // Opening the dialog resets transcript, parsed command and status, so each session starts
    // empty.
    OutlinedButton(
        onClick = {
            transcript = ""
            recognizedCommand = null
            statusText = ""
            visible = true
        },
        modifier = Modifier.fillMaxWidth()
    ) {
        Text("语音指令")
    }

    // Stops here while hidden; the button above stays on screen either way.
    if (!visible) return

    AlertDialog(
        onDismissRequest = { visible = false },
        confirmButton = {
            Button(
                onClick = {
                    val text = transcript.trim()
                    val token = SessionManager.getAccessToken()
                    if (text.isBlank()) {
                        statusText = "请先说一句话，或直接输入文字。"
                        return@Button
                    }
                    if (token.isNullOrBlank()) {
                        statusText = "请先登录后使用语音指令。"
                        return@Button
                    }
                    if (recognizedCommand == null) {
                        statusText = "AI 正在识别…"
                        // Parsing runs in the composition's scope, so it is cancelled if the
                        // composable leaves; a null command from the API is reported rather than
                        // kept.
                        scope.launch {
                            runCatching {
                                StudyTimerApi.parseVoiceCommand(token, text).command
                            }.onSuccess {
                                recognizedCommand = it
                                statusText = if (it == null) "没有得到可用的识别结果。" else "请确认后执行。"
                            }.onFailure {
                                statusText = "识别失败：${it.message ?: "网络异常"}"
                            }
                        }
                    } else {
                        // On the second press the parsed command runs; the dialog closes only
                        // through the success callback, so a failure leaves it open with the draft
                        // still shown.
                        recognizedCommand?.let { command ->
                            executeVoiceCommand(
                                context = context,
                                token = token,
                                command = command,
                                onUseDraft = onUseDraft
                            ) { message ->
                                statusText = message
                                visible = false
                            }
                        }
                    }
                }
            ) {
                Text(if (recognizedCommand == null) "下一步：提交给 AI 识别" else "确认执行")
            }
        },
        dismissButton = {
            OutlinedButton(onClick = { visible = false }) { Text("取消") }
        },
        title = { Text("语音指令") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("分两步完成：先提交给 AI 识别，查看草稿后再确认执行。语音先在本机转文字，再由 AI 生成待确认草稿。")
                OutlinedButton(
                    onClick = {
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                            PackageManager.PERMISSION_GRANTED
                        ) {
                            startListening()
                        } else {
                            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                        }
                    },
                    enabled = !isListening,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(if (isListening) "正在聆听…" else "开始说话")
                }
                OutlinedTextField(
                    value = transcript,
                    onValueChange = {
                        transcript = it
                        recognizedCommand = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("说了什么") },
                    minLines = 2
                )
                if (statusText.isNotBlank()) {
                    Text(statusText)
                }
                recognizedCommand?.let {
                    Text(describeVoiceCommand(it))
                }
            }
        }
    )
}

/**
 * Runs one parsed command and reports through toasts; onSuccess is called only when the chosen
 * branch completes without throwing.
 */
private fun executeVoiceCommand(
    context: Context,
    token: String,
    command: VoiceCommand,
    onUseDraft: (VoiceCommand) -> Unit,
    onSuccess: (String) -> Unit
) {
    // Uses a new Main-thread scope rather than the composition's, so the work is not tied to the
    // dialog's lifetime.
    CoroutineScope(Dispatchers.Main).launch {
        runCatching {
            when (command.action) {
                "start_focus", "manual_entry", "update_plan" -> {
                    // These actions are not sent to the server here; the command goes back to the
                    // caller as a draft to fill in.
                    onUseDraft(command)
                }
                "add_todo" -> {
                    StudyTimerApi.createTask(
                        token = token,
                        date = command.date,
                        title = command.title,
                        priority = command.priority
                    )
                }
                "add_habit" -> {
                    StudyTimerApi.createHabit(
                        token = token,
                        name = command.habitName.ifBlank { command.title }
                    )
                }
                "checkin_habit" -> {
                    // Falls back to the title when no habit name was parsed, e.g. habitName "" and
                    // title "Run" gives target "Run".
                    val target = command.habitName.ifBlank { command.title }
                    val habits = StudyTimerApi.getHabits(token).habits
                    // Matches on trimmed names, so a habit stored as "Run " matches target " Run";
                    // the first match wins if names repeat.
                    val habit = habits.firstOrNull { it.name.trim() == target.trim() }
                        ?: error("未找到打卡目标“$target”")
                    StudyTimerApi.checkinHabit(token, habit.id, command.date)
                }
                else -> {
                    // Unknown actions fail with the model's clarification text, or a default
                    // prompt, which the failure toast then shows.
                    error(command.clarification.ifBlank { "这句话还需要补充任务或时间。" })
                }
            }
        }.onSuccess {
            // The message is chosen from the action; start_focus differs by whether it starts now
            // or only fills a draft.
            Toast.makeText(
                context,
                when (command.action) {
                    "checkin_habit" -> "已完成打卡"
                    "start_focus" -> if (command.startAtNow) "已开始当前计时" else "已填入草稿，请确认后开始"
                    "add_todo" -> "已添加待办"
                    "add_habit" -> "已新增打卡目标"
                    else -> "已填入草稿，请确认后保存"
                },
                Toast.LENGTH_SHORT
            ).show()
            onSuccess("已执行 ✓")
        }.onFailure { error ->
            Toast.makeText(context, error.message ?: "执行失败", Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * Builds the multi-line preview shown in the dialog, skipping every blank field.
 */
private fun describeVoiceCommand(command: VoiceCommand): String {
    val actionLabel = mapOf(
        "start_focus" to "开始专注",
        "manual_entry" to "补录",
        "add_todo" to "添加待办",
        "checkin_habit" to "完成打卡",
        "add_habit" to "新增打卡目标",
        "update_plan" to "填写计划"
    )[command.action] ?: "需要补充信息"
    return buildString {
        append("识别结果：$actionLabel")
        command.title.takeIf { it.isNotBlank() }?.let { append("\n任务：$it") }
        command.category.takeIf { it.isNotBlank() }?.let { append("\n分类：$it") }
        command.habitName.takeIf { it.isNotBlank() }?.let { append("\n习惯：$it") }
        command.date.takeIf { it.isNotBlank() }?.let { append("\n日期：$it") }
        // startAtNow takes priority over explicit times; otherwise a time line appears if either
        // end is set, e.g. startTime "09:00" and endTime "" gives "时间：09:00 - ".
        if (command.startAtNow) {
            append("\n开始：确认时的当前时间")
        } else if (command.startTime.isNotBlank() || command.endTime.isNotBlank()) {
            append("\n时间：${command.startTime} - ${command.endTime}")
        }
        command.clarification.takeIf { it.isNotBlank() }?.let { append("\n提示：$it") }
    }
}
