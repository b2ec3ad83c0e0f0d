/*
 * UI tests for the overview's record cards, the timer tab's planner, manual entry and voice
 * commands, and the start prompts for pending tasks. OverviewTimerTest seeds one pending countdown
 * record three hours ahead. StartPromptTest seeds one record starting in three minutes and one a
 * minute overdue. Actions are checked on screen and against the stub backend's logs, which begin
 * with exactly the seeded rows. Voice flows type or speak a transcript, let it be parsed into a
 * draft, and confirm the draft before anything changes.
 */
package com.example.todoapp

import android.Manifest
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

class OverviewTimerTest : AppUiTest() {
    private val today = LocalDate.now().toString()
    /**
     * Far enough ahead that no start notice applies. Postponing is measured from this instant.
     */
    private val later = Instant.now().plusSeconds(3 * 3600)

    init {
        runBlocking {
            // The 1800-second plan ends half an hour after it starts.
            StudyTimerApi.uploadLog(token, TodoSession(id = "7001", date = today, category = "学习", task = "Pending essay", status = "pending", timingMode = "countdown", planStart = later.toString(), planEnd = later.plusSeconds(1800).toString()))
        }
    }

    @Test
    fun pendingCardFinishesDirectly() {
        waitForText("Pending essay")
        // Finishing from the card skips focus and review. The status line and the backend row both
        // switch to finish.
        clickText("完成")
        waitForText("学习 · 已完成")
        eventually { stubLogs().single().status == "finish" }
    }

    @Test
    fun pendingCardStartsFocus() {
        clickText("开始")
        tag(TestTags.FOCUS_FINISH_BUTTON)
        eventually { stubLogs().single().status == "running" }
    }

    @Test
    fun pendingCardPostponesItsPlan() {
        clickText("推迟")
        // Postponing moves planStart by exactly 300 seconds, so a 10:00 start becomes 10:05.
        eventually { Instant.parse(stubLogs().single().planStart) == later.plusSeconds(300) }
    }

    @Test
    fun cardDeleteRemovesTheRecordHereAndAtBackend() {
        clickText("删除")
        // After deletion the day shows its empty-state text.
        waitForText("这一天还没有记录")
        eventually { stubLogs().isEmpty() }
    }

    @Test
    fun dayTextExportIsSharedThroughTheFileProvider() {
        waitForText("Pending essay")
        clickText("导出文本")
        // Sharing starts a chooser. Its wrapped send intent holds a content uri under the app's
        // FileProvider authority.
        eventually { shadowOf(compose.activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(compose.activity).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.example.todoapp.fileprovider", uri.authority)
        // The exported Markdown file is named by the date and starts with a heading carrying the
        // same date.
        val text = java.io.File(compose.activity.cacheDir, "StudyTimer-$today.md").readText()
        assertTrue(text, text.startsWith("# $today 学习日志") && "Pending essay" in text)
    }

    @Test
    fun plannerAddsAPendingRecordToTheLogAndBackend() {
        clickTag(TestTags.NAV_TIMER)
        type(TestTags.TIMER_TASK_INPUT, "Write summary")
        type(TestTags.TIMER_EXPECTATION_INPUT, "One page")
        // Adding without starting saves a pending record that keeps the expectation text.
        clickTag(TestTags.TIMER_ADD_PENDING_BUTTON)

        eventually { stubLogs().any { it.task == "Write summary" && it.status == "pending" && it.expectation == "One page" } }
        clickTag(TestTags.NAV_OVERVIEW)
        waitForText("Write summary")
    }

    @Test
    fun plannerWithoutTaskNameShowsTheError() {
        clickTag(TestTags.NAV_TIMER)
        clickTag(TestTags.TIMER_ADD_PENDING_BUTTON)
        waitForText("任务名称不能为空")
        // The count stays at the single seeded row, so an empty task name uploads nothing.
        assertEquals(1, stubLogs().size)
    }

    @Test
    fun plannerStartNowOpensFocus() {
        clickTag(TestTags.NAV_TIMER)
        type(TestTags.TIMER_TASK_INPUT, "Deep work")
        clickTag(TestTags.TIMER_START_NOW_BUTTON)

        tag(TestTags.FOCUS_FINISH_BUTTON)
        waitForText("Deep work")
        eventually { stubLogs().any { it.task == "Deep work" && it.status == "running" } }
    }

    @Test
    fun manualEntrySavesAFinishedRecord() {
        // This button is on the overview. The timer tab opens the same dialog through
        // TIMER_MANUAL_ENTRY_BUTTON.
        clickTag(TestTags.MANUAL_ENTRY_BUTTON)
        type(TestTags.MANUAL_DIALOG_TASK_INPUT, "Evening run")
        type(TestTags.MANUAL_DIALOG_RESULT_INPUT, "5 km")
        clickTag(TestTags.MANUAL_DIALOG_SAVE_BUTTON)

        waitGone(hasTestTag(TestTags.MANUAL_DIALOG_SAVE_BUTTON))
        // A manual record is saved finished, flagged isManual, with the result stored as actual.
        eventually { stubLogs().any { it.task == "Evening run" && it.actual == "5 km" && it.isManual == true && it.status == "finish" } }
    }

    @Test
    fun manualEntryErrorStaysInTheDialog() {
        clickTag(TestTags.NAV_TIMER)
        clickTag(TestTags.TIMER_MANUAL_ENTRY_BUTTON)
        clickTag(TestTags.MANUAL_DIALOG_SAVE_BUTTON)
        waitForText("补录任务名称不能为空")
        // The save button still existing shows the dialog stayed open on the error.
        tag(TestTags.MANUAL_DIALOG_SAVE_BUTTON)
    }

    @Test
    fun manualEntryDialogScrollsToItsLastRow() {
        clickTag(TestTags.MANUAL_ENTRY_BUTTON)
        // The row sits at the end of a scrolling dialog, so it must be scrolled into view before
        // it counts as displayed.
        compose.onNodeWithText("实际结束在次日", substring = true, useUnmergedTree = true).performScrollTo().assertIsDisplayed()
    }

    /** Types the transcript into the voice dialog and waits for its parsed draft. */
    private fun voiceDraft(transcript: String) {
        clickTag(TestTags.NAV_TIMER)
        clickText("语音指令")
        waitForText("说了什么")
        compose.onNodeWithText("说了什么").performTextInput(transcript)
        clickText("下一步：提交给 AI 识别")
        waitForText("请确认后执行。")
    }

    /**
     * Drafts the transcript and then confirms it.
     */
    private fun voice(transcript: String) {
        voiceDraft(transcript)
        clickText("确认执行")
    }

    @Test
    fun voiceAddTodoCreatesTheTaskAtBackend() {
        voice("添加待办 买牛奶")
        eventually { runBlocking { StudyTimerApi.getTasks(token, today).tasks }.any { it.title == "买牛奶" } }
    }

    @Test
    fun voiceStartFocusNowOpensFocus() {
        voice("开始专注 背单词")
        tag(TestTags.FOCUS_FINISH_BUTTON)
        waitForText("背单词")
    }

    @Test
    fun voiceManualEntryOpensThePrefilledDialog() {
        voice("补录 跑步 07:00 到 08:00")
        tag(TestTags.MANUAL_DIALOG_TASK_INPUT).assert(hasText("跑步"))
        clickTag(TestTags.MANUAL_DIALOG_SAVE_BUTTON)
        // 07:00 to 08:00 is one hour, so the saved record's realDuration is 3600 seconds.
        eventually { stubLogs().any { it.task == "跑步" && it.realDuration == 3600L } }
    }

    @Test
    fun voiceSpokenAgainAfterADraftIsParsedAnew() {
        // Granting the microphone permission and registering a recognition service lets the speak
        // button create a SpeechRecognizer the shadow can drive.
        shadowOf(TestBackend.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val recognition = ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "speech"; name = "speech.Recognizer" } }
        shadowOf(TestBackend.app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE), recognition)
        voiceDraft("添加待办 买牛奶")

        clickText("开始说话")
        val words = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("添加待办 买面包")) }
        // The recognized words replace the typed transcript, and the next submit parses them
        // again.
        compose.runOnUiThread { shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(words) }
        clickText("下一步：提交给 AI 识别")
        waitForText("请确认后执行。")
        clickText("确认执行")
        // Only the spoken item may reach the backend. The first draft must not be executed.
        eventually { runBlocking { StudyTimerApi.getTasks(token, today).tasks }.map { it.title } == listOf("买面包") }
    }

    @Test
    fun voiceUnknownCommandKeepsTheDialogWithClarification() {
        clickTag(TestTags.NAV_TIMER)
        clickText("语音指令")
        compose.onNodeWithText("说了什么").performTextInput("今天天气不错")
        clickText("下一步：提交给 AI 识别")
        // An unrecognised sentence yields a clarification. Confirming it keeps the dialog, with
        // its confirm button, on screen.
        waitForText("没有听出要做什么", substring = true)
        clickText("确认执行")
        waitForText("确认执行")
    }
}

/**
 * Seeds two pending countdown tasks around now, to check both the advance notice and the due
 * dialog.
 */
class StartPromptTest : AppUiTest() {
    private val today = LocalDate.now().toString()

    init {
        runBlocking {
            // 180 seconds ahead falls inside the five-minute notice. 60 seconds ago is already
            // past its start.
            val soon = Instant.now().plusSeconds(180)
            val due = Instant.now().minusSeconds(60)
            StudyTimerApi.uploadLog(token, TodoSession(id = "7101", date = today, category = "学习", task = "Soon task", status = "pending", timingMode = "countdown", planStart = soon.toString(), planEnd = soon.plusSeconds(1800).toString()))
            StudyTimerApi.uploadLog(token, TodoSession(id = "7102", date = today, category = "学习", task = "Due task", status = "pending", timingMode = "countdown", planStart = due.toString(), planEnd = due.plusSeconds(1800).toString()))
        }
    }

    @Test
    fun noticeBeforeStartThenDialogAtStartStartsFocus() {
        waitForText("「Soon task」将在 5 分钟内开始")
        waitForText("「Due task」到开始时间了")
        // Starting from the due dialog opens focus on the overdue task.
        clickText("立即开始")
        tag(TestTags.FOCUS_FINISH_BUTTON)
        waitForText("Due task")
    }

    @Test
    fun postponeFromTheDialogMovesTheTaskFiveMinutes() {
        waitForText("「Due task」到开始时间了")
        clickText("推迟 5 分钟")
        waitGone(hasText("「Due task」到开始时间了"))
        eventually {
            // The postponed start is due plus 300 seconds, about 240 seconds after now. It is
            // compared as a string against now's ISO form.
            stubLogs().single { it.id == "7102" }.planStart!! > Instant.now().toString()
        }
    }
}
