package com.example.todoapp

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Runs the focus timer of one session: counts up from its start, or down to its target end and
 * past it as overdue.
 */
class FocusViewModel : ViewModel() {
    var currentSession by mutableStateOf<TodoSession?>(null)
        private set
    var timeDisplay by mutableStateOf("00:00")
        private set
    var progress by mutableFloatStateOf(0f)
        private set
    var showCompletionDialog by mutableStateOf(false)
    private var tickJob: Job? = null

    fun startFocus(session: TodoSession) {
        if (currentSession?.id == session.id && tickJob != null) return
        // A session restored after the app was closed keeps its own start, target and notes.
        val restored = SessionManager.activeSession?.takeIf { it.id == session.id && it.status == "running" }
        currentSession = session.copy(
            startTime = restored?.startTime ?: session.startTime ?: Instant.now().toString(),
            targetEndTime = restored?.targetEndTime ?: session.targetEndTime,
            runningNotes = restored?.runningNotes ?: session.runningNotes
        )
        resumeTimer()
    }

    fun isCountUp(): Boolean = isCountUpTimer(currentSession?.timingMode, currentSession?.targetEndTime)

    fun isOverdue(): Boolean {
        val session = currentSession ?: return false
        val target = parseInstant(session.targetEndTime) ?: return false
        return !isCountUp() && Instant.now().isAfter(target)
    }

    /**
     * Stops the ticking and marks the pause as the session's end, so time spent deciding in the
     * finish dialog is not counted unless focus resumes.
     */
    fun pauseTimer() {
        tickJob?.cancel()
        tickJob = null
        currentSession?.endTime = Instant.now().toString()
    }

    fun resumeTimer() {
        currentSession?.endTime = null
        tickJob?.cancel()
        tickJob = viewModelScope.launch {
            while (isActive) {
                tick()
                delay(1_000)
            }
        }
    }

    fun saveRunningNotes() {
        val session = currentSession ?: return
        viewModelScope.launch {
            Graph.repository.saveLocally(Graph.repository.mapSessionToEntity(session))
        }
    }

    private fun tick() {
        val session = currentSession ?: return
        val now = Instant.now()
        timeDisplay = focusTimerText(session.startTime, session.targetEndTime, isCountUp(), now)
        val start = parseInstant(session.startTime) ?: return
        val end = parseInstant(session.targetEndTime) ?: parseInstant(session.planEnd) ?: return
        val span = end.toEpochMilli() - start.toEpochMilli()
        progress = if (span > 0) ((now.toEpochMilli() - start.toEpochMilli()).toFloat() / span).coerceIn(0f, 1f) else 0f
    }
}

/** A timer counts up unless it is a countdown with a target end to count down to. */
internal fun isCountUpTimer(timingMode: String?, targetEndTime: String?): Boolean =
    timingMode != "countdown" || parseInstant(targetEndTime) == null

/**
 * The timer text shared by the focus screen and the service's notification: elapsed time counting
 * up, remaining time counting down, and "+" with the time past the target once overdue.
 */
internal fun focusTimerText(startTime: String?, targetEndTime: String?, countUp: Boolean, now: Instant): String {
    val seconds = if (countUp) {
        now.epochSecond - (parseInstant(startTime) ?: now).epochSecond
    } else {
        (parseInstant(targetEndTime) ?: now).epochSecond - now.epochSecond
    }
    val shown = Math.abs(seconds)
    val clock = if (shown >= 3600) {
        "%02d:%02d:%02d".format(shown / 3600, shown % 3600 / 60, shown % 60)
    } else {
        "%02d:%02d".format(shown / 60, shown % 60)
    }
    return if (!countUp && seconds < 0) "+$clock" else clock
}
