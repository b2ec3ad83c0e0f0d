package com.example.todoapp

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import java.time.LocalDate

/**
 * Screen entry point; the passed session is the key for starting focus, while everything displayed
 * afterwards is read from viewModel.currentSession, which may differ once startFocus has run.
 */
@Composable
fun FocusScreen(
    session: TodoSession,
    viewModel: FocusViewModel = viewModel(),
    onNavigateToReview: (session: TodoSession, type: String) -> Unit
) {
    val context = LocalContext.current
    // Seeded from the view model's session, or empty when there is none; it is reseeded at the end
    // of the start effect, because startFocus may replace currentSession.
    var runningNotesDraft by remember { mutableStateOf(viewModel.currentSession?.runningNotes ?: "") }
    // The two flags are set independently by the start effect; the dialog block below shows at
    // most one of them at a time.
    var showOverlayPermissionDialog by remember { mutableStateOf(false) }
    var showExactAlarmPermissionDialog by remember { mutableStateOf(false) }
    // The callback only reacts to a denial, with a toast; the session and the reminders go ahead
    // either way.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (!isGranted) {
            Toast.makeText(context, "通知权限未开启，将使用声音和前台计时尽力提醒", Toast.LENGTH_LONG).show()
        }
    }

    // 页面挂载时请求恢复或启动专注计时服务
    LaunchedEffect(session) {
        // Keyed on session, so this block runs again only when a different session object is
        // passed in. startFocus runs first so that currentSession is filled; the passed session is
        // the fallback when it stays null.
        viewModel.startFocus(session)
        val activeSession = viewModel.currentSession ?: session
        // Publishes the session globally before any reminder or service work reads it.
        SessionManager.activeSession = activeSession
        // True only when the mode is "countdown", reminders are enabled and schedule reports
        // exactScheduled; in every other case it is false, and the flag goes to the service.
        val exactRemindersScheduled = if (
            activeSession.timingMode == "countdown" &&
            CountdownReminderPreferences.isEnabled(context)
        ) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33. The launch does not
            // wait for an answer, so scheduling continues at once.
            if (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
            // The exact-alarm check applies only from API 31. Even without permission, schedule is
            // still called below, and exactScheduled then reports the outcome.
            if (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                !CountdownReminderScheduler.canScheduleExact(context)
            ) {
                showExactAlarmPermissionDialog = true
            }
            CountdownReminderScheduler.schedule(context, activeSession).exactScheduled
        } else {
            false
        }
        // 请求悬浮窗权限
        if (!Settings.canDrawOverlays(context)) {
            // Set separately from the exact-alarm flag. When both are true, the exact-alarm dialog
            // comes first and this one appears only after that one is closed.
            showOverlayPermissionDialog = true
        }

        // 启动前台专注服务
        val intent = Intent(context, FocusTimerService::class.java).apply {
            // The extras carry the session's task, times and mode to FocusTimerService, which is
            // started below with this intent.
            putExtra("TASK_NAME", activeSession.task)
            putExtra("TARGET_TIME", activeSession.targetEndTime)
            putExtra("START_TIME", activeSession.startTime)
            putExtra("TIMING_MODE", activeSession.timingMode)
            // Uses the scheduler's own key, so the service and the scheduled reminders point to
            // the same session.
            putExtra("SESSION_KEY", CountdownReminderScheduler.sessionKey(activeSession))
            putExtra("ADVANCE_MINUTES", CountdownReminderPreferences.getAdvanceMinutes(context))
            putExtra("EXACT_REMINDERS_SCHEDULED", exactRemindersScheduled)
        }
        // From API 26, a service started from here must be started as a foreground service; older
        // versions use a plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
        // Picks up any notes the resumed session already had, overwriting the seed taken before
        // startFocus.
        runningNotesDraft = viewModel.currentSession?.runningNotes ?: ""
    }

    // An else-if chain: with both flags true, only the exact-alarm dialog shows; once it is
    // dismissed the flag clears and the overlay dialog renders on the next recomposition.
    if (showExactAlarmPermissionDialog) {
        AlertDialog(
            onDismissRequest = { showExactAlarmPermissionDialog = false },
            title = { Text("开启精确倒计时提醒") },
            text = {
                Text("开始前 5 分钟是否提提前提醒？需要精确闹钟权限才能准时触发，确保计划不中断。")
            },
            confirmButton = {
                Button(onClick = {
                    showExactAlarmPermissionDialog = false
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // Opens the system exact-alarm page for this package. The SDK check
                        // repeats here because that settings action exists only from API 31.
                        context.startActivity(
                            Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${context.packageName}"))
                        )
                    }
                }) {
                    Text("去开启权限")
                }
            },
            dismissButton = {
                TextButton(onClick = { showExactAlarmPermissionDialog = false }) {
                    Text("先不开启")
                }
            }
        )
    } else if (showOverlayPermissionDialog) {
        // Both buttons and an outside tap clear the flag, so the dialog appears at most once per
        // start of the effect.
        AlertDialog(
            onDismissRequest = { showOverlayPermissionDialog = false },
            title = { Text("开启切屏提醒") },
            text = {
                Text("为了让你在处理其他 App 想要社交摸鱼时能及时收到提醒、保持专注，需要允许“计划提醒”在其它 App 上方弹出。\n\n点击确定前往系统设置开启。")
            },
            confirmButton = {
                Button(onClick = {
                    showOverlayPermissionDialog = false
                    context.startActivity(
                        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))
                    )
                }) {
                    Text("去开启权限")
                }
            },
            dismissButton = {
                TextButton(onClick = { showOverlayPermissionDialog = false }) {
                    Text("先不开启")
                }
            }
        )
    }

    // 实时同步运行记录输入
    LaunchedEffect(runningNotesDraft) {
        // Runs on every change to the draft: a new key cancels the previous run, and the session's
        // notes plus SessionManager always hold the latest text, with no debounce.
        viewModel.currentSession?.runningNotes = runningNotesDraft
        SessionManager.activeSession = viewModel.currentSession
    }

    // Runs again when the app returns to the foreground (the resume tick changes) or when the
    // session's target end time moves, so reminders follow the current deadline.
    LaunchedEffect(AppState.foregroundResumeTick, viewModel.currentSession?.targetEndTime) {
        // Without a session there is nothing to reschedule.
        val currentSession = viewModel.currentSession ?: return@LaunchedEffect
        // Unlike the start effect, this path never prompts: it reschedules only when exact alarms
        // are already allowed, and resetState = false asks the scheduler to keep its current
        // state.
        if (
            currentSession.timingMode == "countdown" &&
            CountdownReminderPreferences.isEnabled(context) &&
            CountdownReminderScheduler.canScheduleExact(context)
        ) {
            CountdownReminderScheduler.schedule(context, currentSession, resetState = false)
        }
    }

    // 返回键提示处理（当前未启用）
    BackHandler(enabled = false) { 
        Toast.makeText(context, "请点击页面下方的 结束/中止 按钮来处理当前任务", Toast.LENGTH_SHORT).show()
    }

    // Placeholders keep the header readable while currentSession is still null.
    val displayTask = viewModel.currentSession?.task ?: "..."
    val displayCategory = viewModel.currentSession?.category ?: "正在执行"
    // Trimmed so that whitespace-only values count as empty and do not open the brief card.
    val expectation = viewModel.currentSession?.expectation?.trim().orEmpty()
    val note = viewModel.currentSession?.note?.trim().orEmpty()
    var quickTodoInput by remember { mutableStateOf("") }
    // Held only in composition memory, so the list starts empty each time the screen enters
    // composition; the server copy is the lasting one.
    val quickTodos = remember { mutableStateListOf<FocusQuickTodo>() }
    val scope = rememberCoroutineScope()

    // Optimistic add: the row appears at once as syncing and is then confirmed or removed when
    // createTask finishes.
    fun addQuickTodo() {
        val title = quickTodoInput.trim()
        // The Add button is already disabled for blank input; this also covers calls made while
        // the text is only spaces.
        if (title.isBlank()) return

        val token = SessionManager.getAccessToken()
        // Needs a token before any row is added, so a user who is not logged in never sees a row
        // that cannot sync.
        if (token.isNullOrBlank()) {
            Toast.makeText(context, "请先登录，待办才能同步到今日工作台", Toast.LENGTH_SHORT).show()
            return
        }

        // Temporary id built from the current time in milliseconds, used to find this row again
        // after the network call.
        val temporaryId = "focus-local-${System.currentTimeMillis()}"
        quickTodos.add(
            0,
            FocusQuickTodo(id = temporaryId, title = title, syncing = true)
        )
        quickTodoInput = ""

        scope.launch {
            try {
                val response = StudyTimerApi.createTask(
                    token = token,
                    date = LocalDate.now().toString(),
                    title = title,
                    priority = "medium"
                )
                // Falls back to the temporary id when the response has no task or an empty id; the
                // row then stops syncing under its local id.
                val serverId = response.task?.id?.takeIf { it.isNotBlank() } ?: temporaryId
                // Searched again by id rather than reusing an index, because other rows may have
                // been added at the top while the request ran.
                val index = quickTodos.indexOfFirst { it.id == temporaryId }
                if (index >= 0) {
                    quickTodos[index] = quickTodos[index].copy(id = serverId, syncing = false)
                }
            } catch (error: Exception) {
                // On failure the row disappears completely instead of staying in an unsynced
                // state.
                quickTodos.removeAll { it.id == temporaryId }
                // 输入框仍为空时恢复未提交成功的内容
                if (quickTodoInput.isBlank()) {
                    // The failed title comes back only if the field is still empty, so text the
                    // user typed in the meantime is not overwritten.
                    quickTodoInput = title
                }
                Toast.makeText(context, "添加待办失败：${error.localizedMessage ?: "网络异常"}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Optimistic toggle: the checkbox flips at once, and the row is put back if the status update
    // fails.
    fun toggleQuickTodo(todo: FocusQuickTodo) {
        // A syncing row may still carry only its temporary id, so a status update could not name
        // the server task.
        if (todo.syncing) return
        // Without a token the tap is ignored silently, with no toast, unlike addQuickTodo.
        val token = SessionManager.getAccessToken() ?: return
        val index = quickTodos.indexOfFirst { it.id == todo.id }
        if (index < 0) return

        val nextDone = !todo.done
        quickTodos[index] = todo.copy(done = nextDone)
        scope.launch {
            try {
                StudyTimerApi.updateTaskStatus(
                    token = token,
                    taskId = todo.id,
                    status = if (nextDone) "done" else "todo"
                )
            } catch (error: Exception) {
                // Restores the snapshot taken before the flip, found by id, since the row may have
                // moved while the request ran.
                val currentIndex = quickTodos.indexOfFirst { it.id == todo.id }
                if (currentIndex >= 0) quickTodos[currentIndex] = todo
                Toast.makeText(context, "更新待办失败：${error.localizedMessage ?: "网络异常"}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.White), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(text = displayCategory, color = Color.Gray, fontSize = 18.sp)
            Spacer(Modifier.height(8.dp))
            
            Text(
                text = displayTask,
                color = MaterialTheme.colorScheme.primary,
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = 40.sp
            )

            // The card, along with its spacing, appears only when at least one of the two texts is
            // non-empty after trimming.
            if (expectation.isNotEmpty() || note.isNotEmpty()) {
                Spacer(Modifier.height(16.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    color = Color(0xFFF8F4FC),
                    border = BorderStroke(1.dp, Color(0xFFE8DCF5))
                ) {
                    Column(
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                        horizontalAlignment = Alignment.Start,
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        if (expectation.isNotEmpty()) {
                            FocusBriefRow(label = "🎯 目标", value = expectation)
                        }
                        if (note.isNotEmpty()) {
                            FocusBriefRow(label = "📌 备注", value = note)
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
            }
            
            Spacer(Modifier.height(16.dp))

            // Count-up mode takes precedence, so the overdue color is checked only for the other
            // modes.
            val countUpNow = viewModel.isCountUp()
            val focusAccent = when {
                countUpNow -> Color(0xFF3498DB)
                viewModel.isOverdue() -> MaterialTheme.colorScheme.error
                else -> MaterialTheme.colorScheme.primary
            }
            // The "tnum" font feature gives every digit the same width, so the ticking time does
            // not shift sideways.
            Text(
                text = viewModel.timeDisplay,
                color = focusAccent,
                fontSize = 54.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(vertical = 24.dp),
                maxLines = 1,
                style = TextStyle(fontFeatureSettings = "tnum")
            )

            // Progress is passed as a lambda, so it is read when the indicator draws instead of at
            // composition.
            LinearProgressIndicator(
                progress = { viewModel.progress },
                modifier = Modifier.fillMaxWidth().height(8.dp),
                color = focusAccent,
                trackColor = MaterialTheme.colorScheme.surfaceVariant
            )

            Spacer(Modifier.height(32.dp))

            // Every edit goes through runningNotesDraft and so triggers the sync effect above.
            OutlinedTextField(
                value = runningNotesDraft,
                onValueChange = { runningNotesDraft = it },
                modifier = Modifier.fillMaxWidth().height(140.dp).testTag(TestTags.FOCUS_RUNNING_NOTES_INPUT),
                textStyle = LocalTextStyle.current.copy(fontSize = 15.sp),
                label = { Text("专注笔记") },
                placeholder = { Text("记录此刻的想法、进度或灵感…") },
                maxLines = 6,
                minLines = 4
            )

            // The save row is shown only once the draft has text.
            if (runningNotesDraft.isNotEmpty()) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text(text = "✓ 笔记已自动缓存", color = Color(0xFF27AE60), fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
                    Button(onClick = {
                        viewModel.saveRunningNotes()
                        Toast.makeText(context, "笔记已保存到数据库 ✓", Toast.LENGTH_SHORT).show()
                    }, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF3498DB)), contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp)) {
                        Text("保存笔记")
                    }
                }
            }

            Spacer(Modifier.height(20.dp))
            Column(modifier = Modifier.fillMaxWidth()) {
                Text(text = "⚡ 待办速记（自动同步到今日工作台）", color = Color(0xFF8A7D74), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    OutlinedTextField(
                        value = quickTodoInput,
                        onValueChange = { quickTodoInput = it },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                        textStyle = LocalTextStyle.current.copy(fontSize = 14.sp),
                        placeholder = { Text("记一条待办…") }
                    )
                    // Enabled only for non-blank input, which matches the first guard in
                    // addQuickTodo.
                    Button(
                        onClick = { addQuickTodo() },
                        enabled = quickTodoInput.isNotBlank(),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF3498DB)),
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp)
                    ) {
                        Text("添加")
                    }
                }
                // The tap handler is off while a row is syncing, which matches the guard in
                // toggleQuickTodo.
                quickTodos.forEach { todo ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp)
                            .clickable(enabled = !todo.syncing) { toggleQuickTodo(todo) },
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text(text = if (todo.done) "✅" else "⬜", fontSize = 15.sp)
                        Text(
                            text = todo.title,
                            modifier = Modifier.weight(1f),
                            color = if (todo.done) Color.Gray else Color(0xFF444444),
                            fontSize = 14.sp,
                            textDecoration = if (todo.done) TextDecoration.LineThrough else TextDecoration.None
                        )
                        // Marks rows whose create request has not returned yet.
                        if (todo.syncing) {
                            Text(text = "同步中…", color = Color.Gray, fontSize = 11.sp)
                        }
                    }
                }
            }

            Spacer(Modifier.height(28.dp))

            // Pauses before asking, so the timer stops while the user decides; "继续专注" resumes it.
            Button(
                onClick = {
                    viewModel.pauseTimer()
                    viewModel.showCompletionDialog = true
                },
                modifier = Modifier.size(width = 200.dp, height = 50.dp).testTag(TestTags.FOCUS_FINISH_BUTTON),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
            ) {
                Text("结束专注")
            }

            if (viewModel.showCompletionDialog) {
                // An empty onDismissRequest means a back press or an outside tap cannot close the
                // dialog, so one of the three buttons must be chosen.
                AlertDialog(
                    onDismissRequest = {},
                    confirmButton = {
                        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The order matters: the runtime stops before navigation, so reminders
                            // and the service end before the review screen receives the session
                            // tagged "finish".
                            Button(
                                onClick = {
                                    viewModel.showCompletionDialog = false
                                    stopFocusRuntime(viewModel, context)
                                    onNavigateToReview(viewModel.currentSession!!, "finish")
                                },
                                modifier = Modifier.fillMaxWidth().testTag(TestTags.FOCUS_CONFIRM_FINISH_BUTTON),
                                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF27AE60))
                            ) {
                                Text("完成任务")
                            }
                            // Same teardown as finishing, but the session is handed to review with
                            // "abort".
                            Button(
                                onClick = {
                                    viewModel.showCompletionDialog = false
                                    stopFocusRuntime(viewModel, context)
                                    onNavigateToReview(viewModel.currentSession!!, "abort")
                                },
                                modifier = Modifier.fillMaxWidth(),
                                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                            ) {
                                Text("中止任务")
                            }
                            // Only closes the dialog and resumes the paused timer; reminders and
                            // the service keep running.
                            OutlinedButton(
                                onClick = {
                                    viewModel.showCompletionDialog = false
                                    viewModel.resumeTimer()
                                },
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Text("继续专注")
                            }
                        }
                    },
                    dismissButton = null,
                    title = { Text("结束本次专注") },
                    text = { Text("请选择完成还是中止当前任务。") }
                )
            }
        }
    }
}

/**
 * One labelled line in the brief card: a purple pill label beside a value that wraps.
 */
@Composable
private fun FocusBriefRow(label: String, value: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = label,
            modifier = Modifier
                .background(Color(0x148E44AD), RoundedCornerShape(999.dp))
                .padding(horizontal = 8.dp, vertical = 2.dp),
            color = Color(0xFF8E44AD),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = Color(0xFF5D5650),
            fontSize = 14.sp,
            lineHeight = 20.sp
        )
    }
}

/**
 * Cancels the current session's scheduled reminders (skipped when there is no session) and then
 * stops FocusTimerService with a plain intent.
 */
private fun stopFocusRuntime(viewModel: FocusViewModel, context: Context) {
    viewModel.currentSession?.let { CountdownReminderScheduler.cancel(context, it) }
    context.stopService(Intent(context, FocusTimerService::class.java))
}
