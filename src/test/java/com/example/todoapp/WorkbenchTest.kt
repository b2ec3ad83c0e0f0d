/*
 * Drives the workbench screen through Compose and checks both what the UI shows and what the API
 * returns afterwards. Each instance first seeds today's plan, one hour-long finished log, one task
 * and one habit through the API. Each test then exercises one area: stats, plan editing and
 * refresh, tasks, habits, review, day export, and a voice command that ends in the plan editor.
 */
package com.example.todoapp

import android.content.Intent
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class WorkbenchTest : AppUiTest() {
    /**
     * ISO yyyy-MM-dd form of the device's current date, used both as the API date key and inside
     * the exported file names.
     */
    private val today = LocalDate.now().toString()

    init {
        runBlocking {
            // The log starts two hours ago and lasts 3600 seconds, so it has already ended and is
            // worth 60 minutes. Its date field is set to today explicitly.
            val start = Instant.now().minusSeconds(7200)
            // The target of 120 focus minutes is the denominator the stats line shows.
            StudyTimerApi.saveDailyPlan(token, today, "Exam week", listOf("Chapter 1"), 120, "No phone")
            StudyTimerApi.uploadLog(token, TodoSession(id = "8001", date = today, category = "学习", task = "Reading", status = "finish", startTime = start.toString(), endTime = start.plusSeconds(3600).toString()))
            StudyTimerApi.createTask(token, today, "Seeded task", "medium")
            StudyTimerApi.createHabit(token, "Stretch")
        }
    }

    private fun api() = StudyTimerApi
    private fun openTab(tab: String) {
        clickTag(TestTags.NAV_WORKBENCH)
        clickTag(tab)
    }

    @Test
    fun statsShowWhatTheBackendComputesForTheDay() {
        clickTag(TestTags.NAV_WORKBENCH)
        // 60 comes from the seeded one-hour log and 120 from the plan target. One seeded task and
        // one habit, neither done, give 0/1 each.
        waitForText("专注 60 / 120 分钟")
        waitForText("任务 0/1 · 习惯 0/1 · 复盘未完成")
    }

    @Test
    fun planEditorSavesCoreTasksOnePerLineAndRefreshReloads() {
        openTab(TestTags.WORKBENCH_TAB_PLAN)
        waitForText("Exam week")
        clickTag(TestTags.WORKBENCH_PLAN_EDIT_BUTTON)
        tag(TestTags.WORKBENCH_PLAN_TITLE_INPUT).performTextReplacement("Finals")
        // The priority field holds one core task per line, so these two lines must come back from
        // the API as a two-item topPriorities list.
        tag(TestTags.WORKBENCH_PLAN_PRIORITY_INPUT).performTextReplacement("Chapter 2\nChapter 3")
        clickTag(TestTags.WORKBENCH_SAVE_PLAN_BUTTON)
        waitForText("计划已保存")
        assertEquals(listOf("Chapter 2", "Chapter 3"), runBlocking { api().getDailyPlan(token, today) }.plan.topPriorities)

        // Changes the plan outside the UI, so only the refresh button can bring "Changed
        // elsewhere" into the editor.
        runBlocking { api().saveDailyPlan(token, today, "Changed elsewhere", emptyList(), 90, "") }
        clickTag(TestTags.WORKBENCH_REFRESH_PLAN_BUTTON)
        waitForText("计划已刷新")
        tag(TestTags.WORKBENCH_PLAN_TITLE_INPUT).assert(hasText("Changed elsewhere"))
    }

    @Test
    fun tasksAddToggleAndDelete() {
        openTab(TestTags.WORKBENCH_TAB_TASKS)
        clickTag(TestTags.WORKBENCH_ADD_TASK_BUTTON)
        type(TestTags.WORKBENCH_TASK_INPUT, "New task")
        clickTag(TestTags.WORKBENCH_ADD_TASK_BUTTON)
        waitForText("New task")
        // Re-reads the tasks from the API on every call, so eventually can poll until the UI's
        // write has arrived.
        val tasks = { runBlocking { api().getTasks(token, today) }.tasks }
        // The seeded task comes first and the one added through the UI second.
        assertEquals(listOf("Seeded task", "New task"), tasks().map { it.title })

        // Toggles the first row, the seeded task. The counter then becomes 1 done out of 2.
        clickNth(isToggleable(), 0)
        eventually { tasks().first().status == "done" }
        waitForText("任务 1/2")

        clickNth(hasText("删除"), 0)
        eventually { tasks().map { it.title } == listOf("New task") }
    }

    @Test
    fun habitsAddCheckInTimeAndDelete() {
        openTab(TestTags.WORKBENCH_TAB_HABITS)
        type(TestTags.WORKBENCH_HABIT_INPUT, "Meditate")
        clickTag(TestTags.WORKBENCH_ADD_HABIT_BUTTON)
        waitForText("Meditate")

        clickNth(hasText("Check in"), 0)
        waitForText("✓ 已打卡")
        // The first "Check in" button belongs to Stretch, so today's date must now be in its
        // check-ins.
        assertTrue(today in runBlocking { api().getHabits(token) }.habits.first { it.name == "Stretch" }.checkins)

        // Index 1 is the second Delete button, Meditate's, so only Stretch should remain.
        clickNth(hasText("Delete"), 1)
        eventually { runBlocking { api().getHabits(token) }.habits.map { it.name } == listOf("Stretch") }
        waitGone(hasText("Meditate"))

        clickText("Timing")
        // Going to Timing is expected to carry the remaining habit's name into the timer's task
        // field.
        tag(TestTags.TIMER_TASK_INPUT).assert(hasText("Stretch"))
    }

    @Test
    fun reviewSaveMarksTheDayReviewed() {
        openTab(TestTags.WORKBENCH_TAB_REVIEW)
        type(TestTags.WORKBENCH_REVIEW_SUMMARY_INPUT, "Good day")
        clickTag(TestTags.WORKBENCH_SAVE_REVIEW_BUTTON)
        waitForText("复盘已同步")
        waitForText("复盘已完成")
        assertEquals("Good day", runBlocking { api().getReview(token, today) }.review?.summary)
    }

    @Test
    fun failedReviewSaveRestoresThePreviousStats() {
        openTab(TestTags.WORKBENCH_TAB_REVIEW)
        type(TestTags.WORKBENCH_REVIEW_SUMMARY_INPUT, "Too much")
        // 9 lies outside the allowed 1-5 energy range. The save must fail, and the stats must fall
        // back to showing the review as not done.
        compose.onNodeWithText("精力 1-5").performTextInput("9")
        clickTag(TestTags.WORKBENCH_SAVE_REVIEW_BUTTON)
        waitForText("保存复盘失败：精力值需在 1-5 之间")
        waitForText("复盘未完成")
    }

    @Test
    fun dayExportsAsMarkdownAndObsidian() {
        clickTag(TestTags.NAV_WORKBENCH)
        for ((label, file) in listOf("Markdown" to "StudyTimer-$today.md", "Obsidian" to "StudyTimer-$today-obsidian.md")) {
            passTime(5)
            // Each round waits for its export button to be enabled before clicking it.
            waitFor(hasText("导出 $label") and isEnabled())
            clickText("导出 $label")
            waitForText("$label 已生成")
            // Sharing opens a chooser intent. The generated file is then read back from the
            // activity's cache directory.
            assertEquals(Intent.ACTION_CHOOSER, shadowOf(compose.activity).nextStartedActivity.action)
            val text = File(compose.activity.cacheDir, file).readText()
            // Both files must contain the seeded plan title and task. Only the Obsidian file may
            // start with a "---" front-matter block.
            assertTrue(text, "Exam week" in text && "Seeded task" in text && text.startsWith("---") == (label == "Obsidian"))
        }
    }

    @Test
    fun voiceUpdatePlanFillsThePlanEditor() {
        clickTag(TestTags.NAV_TIMER)
        clickText("语音指令")
        // The transcript holds the keyword 填写计划 plus the text 复习第三章. After confirmation, that text
        // is expected to land in the plan title field.
        compose.onNodeWithText("说了什么").performTextInput("填写计划 复习第三章")
        clickText("下一步：提交给 AI 识别")
        waitForText("识别结果：填写计划")
        clickText("确认执行")
        tag(TestTags.WORKBENCH_PLAN_TITLE_INPUT).assert(hasText("复习第三章"))
    }
}
