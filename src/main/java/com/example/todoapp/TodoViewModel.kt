package com.example.todoapp

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.launch

class TodoViewModel : ViewModel() {
    /**
     * Tracks the in-flight cloud refresh so refreshCloudData starts at most one at a time. The
     * refresh's finally block resets it to null.
     */
    private var cloudRefreshJob: Job? = null
    /**
     * Source for selectedDateLogsFlow. Every method here that changes selectedDate also writes
     * this value in the same step; missing one would leave the UI showing logs for another date.
     */
    private val _selectedDateFlow = MutableStateFlow(LocalDate.now())
    var selectedDate by mutableStateOf(LocalDate.now())
        private set
    /**
     * syncStatus and syncTone are normally replaced together by applySyncStatus. Some paths change
     * only the label, such as a non-silent refresh that is already running.
     */
    var syncStatus by mutableStateOf("准备同步")
        private set
    var syncTone by mutableStateOf(SyncTone.WARNING)
        private set
    /**
     * Holds only the most recent validation message. Methods that return Result also wrap this
     * same text in the failure.
     */
    var formError by mutableStateOf<String?>(null)
        private set

    var taskName by mutableStateOf("")
    var category by mutableStateOf("学习")
    var expectation by mutableStateOf("")
    var note by mutableStateOf("")
    /**
     * Takes one of two values: "countup", an open plan with no end, or "countdown", which uses
     * endH and endM as the target.
     */
    var timingMode by mutableStateOf("countup")
    var flexiblePending by mutableStateOf(false)
    /**
     * Times are stored as two-digit text so the UI can edit them freely. They are parsed only when
     * used and may hold invalid text in the meantime.
     */
    var startH by mutableStateOf(LocalTime.now().hour.toString().padStart(2, '0'))
    var startM by mutableStateOf(LocalTime.now().minute.toString().padStart(2, '0'))
    /**
     * The default end is one hour after now and wraps at midnight: at 23:20 the end fields become
     * 00:20.
     */
    var endH by mutableStateOf(LocalTime.now().plusHours(1).hour.toString().padStart(2, '0'))
    var endM by mutableStateOf(LocalTime.now().plusHours(1).minute.toString().padStart(2, '0'))

    val categoryOptions = TodoCategory.options

    // Re-queries the logs whenever the selected date changes.
    @OptIn(ExperimentalCoroutinesApi::class)
    val selectedDateLogsFlow: Flow<List<TodoEntity>> =
        _selectedDateFlow.flatMapLatest { date -> Graph.repository.getLogsForDate(date.toString()) }
    val allLogsFlow: Flow<List<TodoEntity>> = Graph.repository.getAllLogs()

    /**
     * Raw text typed by the user, parsed by parseCustomDurationMinutes inside applyCustomDuration.
     */
    var customDurationMinutes by mutableStateOf("")

    /**
     * Switching to today also runs a silent refresh, which lets refreshCloudData carry pending
     * tasks forward onto today.
     */
    fun changeDate(date: LocalDate) {
        selectedDate = date
        _selectedDateFlow.value = date
        if (date == LocalDate.now()) {
            refreshCloudData(silent = true)
        }
    }

    fun clearFormError() {
        formError = null
    }

    private fun applySyncStatus(statusInfo: SyncStatusInfo) {
        syncStatus = statusInfo.label
        syncTone = statusInfo.tone
    }

    /**
     * Sets a provisional pending label, then overwrites it in turn with the results of saveLocally
     * and syncPendingLogs. When refreshAfterSync is true, it pulls from the cloud only if the sync
     * did not end in ERROR. Work runs in viewModelScope, so it stops if the ViewModel is cleared.
     */
    private fun saveLocalFirst(
        entity: TodoEntity,
        refreshAfterSync: Boolean = false
    ) {
        viewModelScope.launch {
            syncStatus = "待同步"
            syncTone = SyncTone.WARNING

            applySyncStatus(Graph.repository.saveLocally(entity))
            val afterSync = Graph.repository.syncPendingLogs()
            applySyncStatus(afterSync)
            if (refreshAfterSync && afterSync.tone != SyncTone.ERROR) {
                applySyncStatus(Graph.repository.fetchFromCloud())
            }
        }
    }

    fun updateFlexiblePending(enabled: Boolean) {
        flexiblePending = enabled
        formError = null
    }

    /**
     * Sets the end fields to start plus mins, keeping only the time of day. For example, a 23:30
     * start plus 60 gives 00:30. It refuses to act in flexible or count-up mode, because neither
     * has a fixed start and end pair.
     */
    fun applyDuration(mins: Int) {
        if (flexiblePending) {
            formError = "灵活待办不占用开始时间槽，请关闭“不安排开始时间”后再使用 +时长"
            return
        }
        if (timingMode == "countup") {
            formError = "正计时为开放式规划，请切换到“倒计时”再使用 +时长"
            return
        }

        val start = LocalTime.of(
            startH.toIntOrNull()?.takeIf { it in 0..23 } ?: run {
                formError = "开始时间必须是有效的 24 小时制"
                return
            },
            startM.toIntOrNull()?.takeIf { it in 0..59 } ?: run {
                formError = "开始时间必须是有效的 24 小时制"
                return
            }
        )
        val end = start.plusMinutes(mins.toLong())
        endH = end.hour.toString().padStart(2, '0')
        endM = end.minute.toString().padStart(2, '0')
        formError = null
    }

    /**
     * Wraps applyDuration for a typed duration, turning its formError side effect into a Result
     * for the caller.
     */
    fun applyCustomDuration(): Result<Unit> {
        if (flexiblePending) {
            formError = "灵活待办没有开始时间，请先关闭“不安排开始时间”"
            return Result.failure(IllegalArgumentException(formError))
        }
        val minutes = parseCustomDurationMinutes(customDurationMinutes).getOrElse { error ->
            formError = error.message
            return Result.failure(error)
        }

        val startHour = startH.toIntOrNull()
        val startMinute = startM.toIntOrNull()
        // An unparseable field gives null, and `null !in 0..23` is true, so a missing or invalid
        // start is replaced with the current time instead of failing.
        if (startHour !in 0..23 || startMinute !in 0..59) {
            setPlanStartToNow()
        }

        // Must be set before applyDuration runs, because that method rejects count-up mode.
        timingMode = "countdown"
        applyDuration(minutes)
        // applyDuration reports failure only through formError, so that field decides the result.
        return if (formError == null) Result.success(Unit) else Result.failure(IllegalArgumentException(formError))
    }

    fun setPlanStartToNow() {
        if (flexiblePending) {
            formError = "当前是灵活待办模式，不需要设置开始时间"
            return
        }
        val now = LocalTime.now()
        startH = now.hour.toString().padStart(2, '0')
        startM = now.minute.toString().padStart(2, '0')
        formError = null
    }

    /**
     * Resets the form to a count-up task starting now on today's date. A blank nextTaskName keeps
     * the current task name, and the end fields are left alone because count-up mode ignores them.
     */
    fun prepareTimerPreset(nextCategory: String, nextTaskName: String = "") {
        selectedDate = LocalDate.now()
        _selectedDateFlow.value = selectedDate
        flexiblePending = false
        timingMode = "countup"
        category = normalizeCategory(nextCategory)
        if (nextTaskName.isNotBlank()) {
            taskName = nextTaskName
        }
        val now = LocalTime.now()
        startH = now.hour.toString().padStart(2, '0')
        startM = now.minute.toString().padStart(2, '0')
        formError = null
    }

    /**
     * Copies only the non-blank parts of the voice command, so missing parts keep the current form
     * values.
     */
    fun applyVoiceFocusDraft(command: VoiceCommand) {
        command.title.takeIf(String::isNotBlank)?.let { taskName = it }
        command.note.takeIf(String::isNotBlank)?.let { note = it }
        command.category.takeIf(String::isNotBlank)?.let { category = normalizeCategory(it) }

        // startAtNow wins over any startTime or endTime in the command; those are not read on this
        // path.
        if (command.startAtNow) {
            selectedDate = LocalDate.now()
            _selectedDateFlow.value = selectedDate
            flexiblePending = false
            timingMode = "countup"
            val now = LocalTime.now()
            startH = now.hour.toString().padStart(2, '0')
            startM = now.minute.toString().padStart(2, '0')
            formError = null
            return
        }

        // Only the exact HH:MM shape is accepted, and the numeric range is not checked here.
        if (command.startTime.matches(Regex("^\\d{2}:\\d{2}$"))) {
            startH = command.startTime.take(2)
            startM = command.startTime.takeLast(2)
        }
        // Supplying an end time switches the form to countdown. Without one, the current mode
        // stays.
        if (command.endTime.matches(Regex("^\\d{2}:\\d{2}$"))) {
            timingMode = "countdown"
            endH = command.endTime.take(2)
            endM = command.endTime.takeLast(2)
        }
        formError = null
    }

    /**
     * Both values are ISO-8601 instant strings, and an empty string stands for no time.
     */
    private data class FormSchedule(val planStart: String, val planEnd: String)

    /**
     * crossDayHint is true when start and end have the same parsed values, as in 09:00 to 09:00.
     * It is also true when both fail to parse, because null equals null. What the hint does is up
     * to buildPlannedWindow.
     */
    private fun buildScheduledPlanWindow(): Result<PlannedWindow> {
        return if (timingMode == "countup") {
            buildCountUpOpenPlanWindow(selectedDate, startH, startM)
        } else {
            buildPlannedWindow(
                date = selectedDate,
                startHourText = startH,
                startMinuteText = startM,
                endHourText = endH,
                endMinuteText = endM,
                crossDayHint = startH.toIntOrNull() == endH.toIntOrNull() &&
                    startM.toIntOrNull() == endM.toIntOrNull()
            )
        }
    }

    /**
     * The cutoff always falls on selectedDate itself. For example, with endH "18" and endM "05" it
     * gives selectedDate at 18:05, with no crossing into the next day.
     */
    private fun parseFlexiblePendingEnd(): Result<LocalDateTime> {
        val cutoffHour = endH.toIntOrNull()
        if (cutoffHour == null || cutoffHour !in 0..23) {
            return Result.failure(IllegalArgumentException("灵活待办的截止小时必须是 00-23"))
        }
        val cutoffMinute = endM.toIntOrNull()
        if (cutoffMinute == null || cutoffMinute !in 0..59) {
            return Result.failure(IllegalArgumentException("灵活待办的截止分钟必须是 00-59"))
        }
        return Result.success(
            LocalDateTime.of(selectedDate, LocalTime.of(cutoffHour, cutoffMinute))
        )
    }

    /**
     * Builds the schedule for a task saved for later, in one of three shapes. Flexible count-up
     * gives an empty start and end. Flexible countdown gives only an end at the cutoff. A
     * scheduled task gives both. Local times are converted to instants in the system default zone.
     */
    private fun buildScheduleForPending(): Result<FormSchedule> {
        val zone = ZoneId.systemDefault()
        return if (flexiblePending) {
            if (timingMode == "countup") {
                Result.success(FormSchedule("", ""))
            } else {
                parseFlexiblePendingEnd().map { cutoff ->
                    val zdt = cutoff.atZone(zone)
                    FormSchedule("", zdt.toInstant().toString())
                }
            }
        } else {
            buildScheduledPlanWindow().map { planWindow ->
                FormSchedule(
                    planWindow.start.atZone(zone).toInstant().toString(),
                    planWindow.end.atZone(zone).toInstant().toString()
                )
            }
        }
    }

    /**
     * Builds the schedule for a focus session starting now. A scheduled task uses the form's
     * window. Flexible count-up spans now to now plus 24 hours. Flexible countdown runs from the
     * current minute to the end fields on selectedDate.
     */
    private fun buildScheduleForImmediateFocus(): Result<FormSchedule> {
        val zone = ZoneId.systemDefault()
        return if (!flexiblePending) {
            buildScheduledPlanWindow().map { planWindow ->
                FormSchedule(
                    planWindow.start.atZone(zone).toInstant().toString(),
                    planWindow.end.atZone(zone).toInstant().toString()
                )
            }
        } else {
            val now = LocalDateTime.now()
            if (timingMode == "countup") {
                Result.success(
                    FormSchedule(
                        now.atZone(zone).toInstant().toString(),
                        now.plusHours(24).atZone(zone).toInstant().toString()
                    )
                )
            } else {
                val plannedEndWindow = buildPlannedWindow(
                    date = selectedDate,
                    startHourText = now.hour.toString().padStart(2, '0'),
                    startMinuteText = now.minute.toString().padStart(2, '0'),
                    endHourText = endH,
                    endMinuteText = endM,
                    crossDayHint = endH.toIntOrNull() == now.hour && endM.toIntOrNull() == now.minute
                )
                plannedEndWindow.map { planWindow ->
                    FormSchedule(
                        planWindow.start.atZone(zone).toInstant().toString(),
                        planWindow.end.atZone(zone).toInstant().toString()
                    )
                }
            }
        }
    }

    /**
     * Category, date and time fields survive the reset, so the next entry starts from the same
     * slot.
     */
    private fun resetPlannerForm() {
        taskName = ""
        expectation = ""
        note = ""
        timingMode = "countup"
        flexiblePending = false
        formError = null
    }

    /**
     * A call made while a refresh is running does not queue another. A non-silent call only
     * relabels the status. The finally block clears the job even if the coroutine fails or is
     * cancelled, so later calls can start again.
     */
    fun refreshCloudData(silent: Boolean = false) {
        val currentJob = cloudRefreshJob
        if (currentJob?.isActive == true) {
            if (!silent) syncStatus = "同步中"
            return
        }
        cloudRefreshJob = viewModelScope.launch {
            try {
                // The steps run in a fixed order: normalize categories, carry pending tasks
                // forward (today only), then fetch.
                Graph.repository.normalizeStoredCategories()
                if (selectedDate == LocalDate.now()) {
                    Graph.repository.carryForwardPendingTasks(selectedDate)
                }
                if (!silent) syncStatus = "同步中"
                applySyncStatus(Graph.repository.fetchFromCloud())
            } finally {
                cloudRefreshJob = null
            }
        }
    }

    /**
     * Fetches from the cloud only if the delete result left syncTone other than ERROR. syncTone
     * has just been set by applySyncStatus.
     */
    fun deleteLog(id: Long) {
        viewModelScope.launch {
            syncStatus = "删除中"
            syncTone = SyncTone.WARNING
            applySyncStatus(Graph.repository.deleteLog(id))
            if (syncTone != SyncTone.ERROR) {
                applySyncStatus(Graph.repository.fetchFromCloud())
            }
        }
    }

    /**
     * Because onFailure is inline, the `return` inside it leaves addPlanToPending itself, and
     * onSuccess never runs on a failed schedule.
     */
    fun addPlanToPending() {
        val trimmedTaskName = taskName.trim()
        if (trimmedTaskName.isBlank()) {
            formError = "任务名称不能为空"
            return
        }

        buildScheduleForPending()
            .onFailure { error ->
                formError = error.message
                return
            }
            .onSuccess { schedule ->
                val session = TodoSession(
                    id = System.currentTimeMillis().toString(),
                    date = selectedDate.toString(),
                    category = normalizeCategory(category),
                    task = trimmedTaskName,
                    expectation = expectation.trim().takeIf(String::isNotBlank),
                    note = note.trim().takeIf(String::isNotBlank),
                    timingMode = timingMode,
                    planStart = schedule.planStart,
                    planEnd = schedule.planEnd,
                    status = "pending"
                )
                // The session has already captured the form values, so clearing the form before
                // saving does not affect what is stored.
                resetPlannerForm()
                saveLocalFirst(Graph.repository.mapSessionToEntity(session))
            }
    }

    /**
     * Immediate focus is allowed only for today. The form is not reset here, unlike
     * addPlanToPending.
     */
    fun startImmediateFocus(onNavigateToFocus: (TodoSession) -> Unit) {
        if (selectedDate != LocalDate.now()) {
            formError = "“立即专注”仅支持今天，请先切回今日"
            return
        }

        val trimmedTaskName = taskName.trim()
        if (trimmedTaskName.isBlank()) {
            formError = "任务名称不能为空"
            return
        }

        buildScheduleForImmediateFocus()
            .onFailure { error ->
                formError = error.message
                return
            }
            .onSuccess { schedule ->
                val startedAt = Instant.now()
                // A blank mode falls back to count-up. Only countdown sessions get a
                // targetEndTime, taken from the schedule's end.
                val resolvedTimingMode = timingMode.ifBlank { "countup" }
                val targetEndTime = if (resolvedTimingMode == "countdown") {
                    schedule.planEnd.takeIf { it.isNotBlank() }
                } else {
                    null
                }

                val session = TodoSession(
                    id = System.currentTimeMillis().toString(),
                    date = selectedDate.toString(),
                    category = normalizeCategory(category),
                    task = trimmedTaskName,
                    expectation = expectation.trim().takeIf(String::isNotBlank),
                    note = note.trim().takeIf(String::isNotBlank),
                    timingMode = resolvedTimingMode,
                    planStart = schedule.planStart,
                    planEnd = schedule.planEnd,
                    startTime = startedAt.toString(),
                    targetEndTime = targetEndTime,
                    status = "running"
                )

                formError = null
                // Navigation happens before the save is launched, and the save itself is
                // asynchronous, so the focus screen opens without waiting for storage or sync.
                onNavigateToFocus(session)
                saveLocalFirst(Graph.repository.mapSessionToEntity(session))
            }
    }

    /**
     * Mutates the passed session in place, then saves it. A null or blank timingMode is written
     * back as "countup".
     */
    fun startPendingTask(session: TodoSession, onNavigateToFocus: (TodoSession) -> Unit) {
        val startedAt = Instant.now()
        session.status = "running"
        session.startTime = startedAt.toString()
        val resolvedTimingMode = session.timingMode?.takeIf { it.isNotBlank() } ?: "countup"
        val targetEndTime = if (resolvedTimingMode == "countdown") {
            session.planEnd?.takeIf { it.isNotBlank() }
        } else {
            null
        }
        session.targetEndTime = targetEndTime
        session.timingMode = resolvedTimingMode

        onNavigateToFocus(session)
        saveLocalFirst(Graph.repository.mapSessionToEntity(session))
    }

    /**
     * Both planned times move by the same number of minutes. A negative mins moves the task
     * earlier, because plusMinutes accepts negatives. Tasks without both times are rejected.
     */
    fun delayTask(session: TodoSession, mins: Long) {
        if (session.planStart.isNullOrBlank() || session.planEnd.isNullOrBlank()) {
            formError = "只有已安排开始时间的任务才支持顺延"
            return
        }

        val delayedStart = shiftPlanTime(session.planStart, mins)
        val delayedEnd = shiftPlanTime(session.planEnd, mins)
        if (delayedStart == null || delayedEnd == null) {
            formError = "原计划时间格式不正确，无法延期"
            return
        }

        session.planStart = delayedStart
        session.planEnd = delayedEnd
        formError = null
        saveLocalFirst(Graph.repository.mapSessionToEntity(session))
    }

    /**
     * Marks the task finished at this instant with zero real duration, since start and end are the
     * same moment. For countdown, timeDelta is finish minus planned end: a 10:00 plan finished at
     * 10:05 gives 300 seconds.
     */
    fun completePendingTask(session: TodoSession) {
        val finishedAt = Instant.now()
        val resolvedTimingMode = session.timingMode?.takeIf { it.isNotBlank() } ?: "countup"
        val plannedEnd = parseInstant(session.planEnd)

        session.status = "finish"
        session.startTime = finishedAt.toString()
        session.endTime = finishedAt.toString()
        session.realDuration = 0L
        session.timeDelta = if (resolvedTimingMode == "countdown" && plannedEnd != null) {
            finishedAt.epochSecond - plannedEnd.epochSecond
        } else {
            0L
        }
        session.metExpectation = true
        session.actual = "直接完成（未进入专注流程）"
        session.abortReason = null
        session.gapCause = null
        session.nextStep = null

        saveLocalFirst(Graph.repository.mapSessionToEntity(session), refreshAfterSync = true)
    }

    /**
     * Validates in a fixed order: date, name, actual window, then plan window. The first failure
     * sets formError and returns without saving anything.
     */
    fun addManualEntry(
        startDateText: String,
        category: String,
        taskName: String,
        actualResult: String,
        timingMode: String,
        mirrorPlanToActual: Boolean,
        planStartHourText: String,
        planStartMinuteText: String,
        planEndHourText: String,
        planEndMinuteText: String,
        planEndNextDay: Boolean,
        actualStartHourText: String,
        actualStartMinuteText: String,
        actualEndHourText: String,
        actualEndMinuteText: String,
        actualEndNextDay: Boolean
    ): Result<Unit> {
        val date = runCatching { LocalDate.parse(startDateText.trim()) }.getOrNull()
        if (date == null) {
            formError = "开始日期格式必须是 yyyy-MM-dd"
            return Result.failure(IllegalArgumentException(formError))
        }
        if (date.isAfter(LocalDate.now())) {
            formError = "补录开始日期不能晚于今天"
            return Result.failure(IllegalArgumentException(formError))
        }

        val trimmedTaskName = taskName.trim()
        if (trimmedTaskName.isBlank()) {
            formError = "补录任务名称不能为空"
            return Result.failure(IllegalArgumentException(formError))
        }

        val trimmedActualResult = actualResult.trim().ifBlank { "（补录，未填写产出详情）" }

        val actualWindow = buildPlannedWindow(
            date = date,
            startHourText = actualStartHourText,
            startMinuteText = actualStartMinuteText,
            endHourText = actualEndHourText,
            endMinuteText = actualEndMinuteText,
            crossDayHint = actualEndNextDay
        ).getOrElse { error ->
            formError = error.message
            return Result.failure(error)
        }

        val resolvedTimingMode = timingMode.ifBlank { "countup" }
        // In count-up mode with mirroring, the plan collapses to a zero-length window at the
        // actual start. Without mirroring, it is an open plan from the given start.
        val planWindow = if (resolvedTimingMode == "countup") {
            if (mirrorPlanToActual) {
                PlannedWindow(start = actualWindow.start, end = actualWindow.start)
            } else {
                buildCountUpOpenPlanWindow(
                    date = date,
                    startHourText = planStartHourText,
                    startMinuteText = planStartMinuteText
                ).getOrElse { error ->
                    formError = error.message
                    return Result.failure(error)
                }
            }
        } else {
            buildPlannedWindow(
                date = date,
                startHourText = planStartHourText,
                startMinuteText = planStartMinuteText,
                endHourText = planEndHourText,
                endMinuteText = planEndMinuteText,
                crossDayHint = planEndNextDay
            ).getOrElse { error ->
                formError = error.message
                return Result.failure(error)
            }
        }

        val zone = ZoneId.systemDefault()
        val actualStartInstant = actualWindow.start.atZone(zone).toInstant()
        val actualEndInstant = actualWindow.end.atZone(zone).toInstant()
        val planStartInstant = planWindow.start.atZone(zone).toInstant()
        val planEndInstant = planWindow.end.atZone(zone).toInstant()

        // Example: an actual end at 18:30 against a planned end of 18:00 gives 1800. Count-up and
        // mirrored entries always get 0.
        val timeDelta = when {
            resolvedTimingMode == "countdown" && !mirrorPlanToActual ->
                actualEndInstant.epochSecond - planEndInstant.epochSecond
            else -> 0L
        }

        val session = TodoSession(
            id = System.currentTimeMillis().toString(),
            date = date.toString(),
            category = normalizeCategory(category),
            task = trimmedTaskName,
            expectation = "补录数据",
            timingMode = resolvedTimingMode,
            planStart = planStartInstant.toString(),
            planEnd = if (resolvedTimingMode == "countdown") planEndInstant.toString() else null,
            startTime = actualStartInstant.toString(),
            endTime = actualEndInstant.toString(),
            targetEndTime = if (resolvedTimingMode == "countdown") planEndInstant.toString() else null,
            realDuration = Duration.between(actualWindow.start, actualWindow.end).seconds.coerceAtLeast(0L),
            timeDelta = timeDelta,
            status = "finish",
            metExpectation = true,
            actual = trimmedActualResult,
            isManual = true
        )

        formError = null
        saveLocalFirst(Graph.repository.mapSessionToEntity(session), refreshAfterSync = true)
        return Result.success(Unit)
    }

    /**
     * Returns null when parseLocalDateTime cannot read the value. Otherwise it returns the shifted
     * time as an instant string in the system default zone.
     */
    private fun shiftPlanTime(value: String?, minutes: Long): String? {
        val source = parseLocalDateTime(value) ?: return null
        return source.plusMinutes(minutes)
            .atZone(ZoneId.systemDefault())
            .toInstant()
            .toString()
    }
}
