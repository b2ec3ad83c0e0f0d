/*
 * UI tests for the focus timer screen and the review screen that follows it. Each test starts a
 * session through the timer tab with startFocus. It then reads state from FocusViewModel,
 * SessionManager's active session, the local Room table or the stub backend. Robolectric shadows
 * stand in for time and services: idling the main looper moves the ticker, and started and stopped
 * services are read from the application shadow. Finishing or aborting leads to review, whose save
 * returns to the dashboard and uploads the record.
 */
package com.example.todoapp

import android.os.Looper
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class FocusReviewTest : AppUiTest() {
    /**
     * A getter, so each read asks the provider and gets the view model of the current activity,
     * including after recreate.
     */
    private val focusViewModel get() = ViewModelProvider(compose.activity)[FocusViewModel::class.java]

    /**
     * With countdownMinutes null the session counts up. Otherwise it switches to countdown,
     * anchors the start at now and picks the preset. It returns only after the finish button and
     * the task name are on screen.
     */
    private fun startFocus(task: String, countdownMinutes: Int? = null) {
        clickTag(TestTags.NAV_TIMER)
        type(TestTags.TIMER_TASK_INPUT, task)
        if (countdownMinutes != null) {
            clickText("倒计时")
            clickText("开始时间设为现在")
            clickText("$countdownMinutes 分钟")
        }
        clickTag(TestTags.TIMER_START_NOW_BUTTON)
        tag(TestTags.FOCUS_FINISH_BUTTON)
        waitForText(task)
    }

    /**
     * Reads Room on the IO dispatcher. singleOrNull gives null when no row, or more than one row,
     * carries the task name.
     */
    private fun localLog(task: String) = runBlocking(Dispatchers.IO) { Graph.database.todoDao().getAllLogsSync() }.singleOrNull { it.task == task }

    @Test
    fun countUpTimerTicksEverySecond() {
        startFocus("Count up")
        assertTrue(focusViewModel.isCountUp())
        val before = focusViewModel.timeDisplay
        waitForText(before)
        // The real sleep moves the wall clock past a second, and idling the main looper for a
        // second runs the pending tick.
        Thread.sleep(1_100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val after = focusViewModel.timeDisplay
        // String comparison works because the format is fixed-width mm:ss, e.g. 00:01 > 00:00. The
        // regex also keeps the value under a minute.
        assertTrue("$before -> $after", after > before && after.matches(Regex("00:\\d\\d")))
        waitForText(after)
    }

    @Test
    fun countdownTimerShowsTheTimeLeftAndProgress() {
        startFocus("Count down", countdownMinutes = 10)
        assertFalse(focusViewModel.isCountUp())
        assertFalse(focusViewModel.isOverdue())
        val shown = focusViewModel.timeDisplay
        // The plan starts at the current minute, so up to a minute of the ten has already passed.
        assertTrue(shown, shown.matches(Regex("0[89]:[0-5]\\d|10:00")))
        waitForText(shown)
        // 0.2 of the ten-minute plan is two minutes. That leaves room for the up to one minute
        // already passed.
        assertTrue(focusViewModel.progress < 0.2f)
        // The service start recorded by the shadow must carry the task and the same target end
        // string the active session stores.
        val service = shadowOf(compose.activity.application).nextStartedService
        assertEquals("Count down", service.getStringExtra("TASK_NAME"))
        assertEquals(SessionManager.activeSession!!.targetEndTime, service.getStringExtra("TARGET_TIME"))
    }

    @Test
    fun runningNotesStayInTheSessionAndSaveToTheRecord() {
        startFocus("Notes task")
        type(TestTags.FOCUS_RUNNING_NOTES_INPUT, "idea one")
        // Notes are copied into the active session as they are typed, before any save.
        eventually { SessionManager.activeSession?.runningNotes == "idea one" }
        clickText("保存笔记")
        eventually { localLog("Notes task")?.runningNotes == "idea one" }
    }

    @Test
    fun quickTodoIsCreatedAtBackendAndTogglesDone() {
        startFocus("Quick todo task")
        compose.onNodeWithText("记一条待办…").performTextInput("Buy pens")
        clickText("添加")
        // A lambda, so each poll fetches today's backend task list anew.
        val tasks = { runBlocking { StudyTimerApi.getTasks(token, LocalDate.now().toString()) }.tasks }
        eventually { tasks().any { it.title == "Buy pens" } }
        // Waits for the syncing label to clear, so the click toggles a task the backend already
        // holds.
        waitGone(hasText("同步中…"))
        clickText("Buy pens")
        eventually { tasks().single { it.title == "Buy pens" }.status == "done" }
        waitForText("✅")
        // Let the answer reach the screen before the activity closes, which would cancel the call.
        Thread.sleep(500)
        compose.waitForIdle()
    }

    @Test
    fun quickTodoWhileLoggedOutAddsNothing() {
        startFocus("Offline todo task")
        // Keeps the token before clearAuth so the backend can still be queried afterwards.
        val revokedLater = token
        SessionManager.clearAuth()
        compose.onNodeWithText("记一条待办…").performTextInput("Lost todo")
        clickText("添加")
        compose.waitForIdle()
        // No unchecked item may appear on screen, and the backend list for today must stay empty.
        assertEquals(0, compose.onAllNodes(hasText("⬜")).fetchSemanticsNodes().size)
        assertTrue(runBlocking { StudyTimerApi.getTasks(revokedLater, LocalDate.now().toString()) }.tasks.isEmpty())
    }

    @Test
    fun finishGoesToReviewAndSavingRecordsTheSession() {
        startFocus("Finish me")
        clickTag(TestTags.FOCUS_FINISH_BUTTON)
        clickTag(TestTags.FOCUS_CONFIRM_FINISH_BUTTON)
        type(TestTags.REVIEW_ACTUAL_INPUT, "Done two pages")
        // The review text is mirrored into SessionManager while it is typed.
        assertEquals("Done two pages", SessionManager.reviewActual)
        // Confirming finish stops the FocusTimerService.
        assertEquals(FocusTimerService::class.java.name, shadowOf(compose.activity.application).nextStoppedService.component!!.className)
        clickTag(TestTags.REVIEW_SAVE_BUTTON)

        tag(TestTags.DASHBOARD_ROOT)
        waitForText("学习 · 已完成")
        // The uploaded record must be finished, carry the review text and have an end time.
        eventually { stubLogs().single { it.task == "Finish me" }.let { it.status == "finish" && it.actual == "Done two pages" && it.endTime != null } }
    }

    @Test
    fun abortGoesToReviewWithTheAbortQuestions() {
        startFocus("Abort me")
        clickTag(TestTags.FOCUS_FINISH_BUTTON)
        clickText("中止任务")
        waitForText("中止原因 / 干扰因素")
        compose.onNodeWithText("中止原因 / 干扰因素").performTextInput("Phone call")
        clickTag(TestTags.REVIEW_SAVE_BUTTON)
        tag(TestTags.DASHBOARD_ROOT)
        // Abort saves status abort, with the reason typed under the abort question.
        eventually { stubLogs().single { it.task == "Abort me" }.let { it.status == "abort" && it.abortReason == "Phone call" } }
    }

    @Test
    fun continueFocusResumesTheTimer() {
        startFocus("Keep going")
        clickTag(TestTags.FOCUS_FINISH_BUTTON)
        clickText("继续专注")
        waitGone(hasTestTag(TestTags.FOCUS_CONFIRM_FINISH_BUTTON))
        // Continuing leaves the session without an end time, so it keeps running.
        assertEquals(null, focusViewModel.currentSession?.endTime)
        tag(TestTags.FOCUS_FINISH_BUTTON)
    }

    @Test
    fun recreatedActivityReturnsToFocusThenToReviewWithTheSameSession() {
        startFocus("Survive recreate")
        // The id is kept to show that both recreations reuse this session rather than starting a
        // new one.
        val id = SessionManager.activeSession!!.id
        compose.activityRule.scenario.recreate()
        tag(TestTags.FOCUS_FINISH_BUTTON)
        waitForText("Survive recreate")

        clickTag(TestTags.FOCUS_FINISH_BUTTON)
        clickTag(TestTags.FOCUS_CONFIRM_FINISH_BUTTON)
        type(TestTags.REVIEW_ACTUAL_INPUT, "draft kept")
        compose.activityRule.scenario.recreate()
        // The draft typed on review survives the second recreation.
        tag(TestTags.REVIEW_ACTUAL_INPUT).assert(hasText("draft kept"))
        assertEquals(id, SessionManager.activeSession!!.id)
    }
}
