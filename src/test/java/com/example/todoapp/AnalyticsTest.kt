/*
 * Both test classes share a base whose constructor uses StudyTimerApi to seed last night's sleep,
 * a 45-minute study record, and today's plan, task and review. AnalyticsTest checks the monthly
 * archive, the export gate for non-members and the sleep summary. MemberAnalyticsTest grants
 * membership first and checks the three exported files.
 */
package com.example.todoapp

import android.content.Intent
import android.net.Uri
import java.io.File
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

abstract class AnalyticsTestBase(member: Boolean) : AppUiTest() {
    val today: LocalDate = LocalDate.now()
    val monthStart: LocalDate = today.withDayOfMonth(1)
    val monthEnd: LocalDate = today.withDayOfMonth(today.lengthOfMonth())

    init {
        // Runs in the constructor after AppUiTest's property has reset the app and logged in, so
        // the data exists before the compose rule launches MainActivity.
        runBlocking {
            // Built in the system zone so the screen's local times read 23:00 to 07:00 the next
            // day.
            val bedtime = today.minusDays(1).atTime(LocalTime.of(23, 0)).atZone(ZoneId.systemDefault()).toInstant()
            StudyTimerApi.uploadLog(token, TodoSession(id = "6001", date = today.minusDays(1).toString(), category = "睡觉", task = "Night sleep", status = "finish", startTime = bedtime.toString(), endTime = bedtime.plusSeconds(8 * 3600).toString()))
            // 2700 seconds is the 45 minutes that the archive line, both CSV rows and the report
            // expect.
            StudyTimerApi.uploadLog(token, TodoSession(id = "6002", date = today.toString(), category = "学习", task = "Essay", status = "finish", realDuration = 2700))
            StudyTimerApi.saveDailyPlan(token, today.toString(), "Archive day", emptyList(), 120, "")
            StudyTimerApi.createTask(token, today.toString(), "Archive task", "medium")
            StudyTimerApi.saveReview(token, today.toString(), "ok", "calm", 4, "rest")
            if (member) {
                TestBackend.stub.grantMembership(username!!)
                // Copies the granted membership into SessionManager so the app sees a member from
                // its first screen.
                SessionManager.updateMembership(StudyTimerApi.membership(token).membership)
            }
        }
    }
}

class AnalyticsTest : AnalyticsTestBase(member = false) {
    @Test
    fun monthlyArchiveShowsEachDayAndMovesByMonth() {
        clickTag(TestTags.NAV_ANALYTICS)
        waitForText("$monthStart ~ $monthEnd 共 ${today.lengthOfMonth()} 天")
        waitForText("$today Archive day")
        // Tasks show 0/1 because the created task was never completed, and habits show 0/0 because
        // none were created.
        waitForText("专注 45 分 · 任务 0/1 · 习惯 0/0 · 心情 calm · 精力 4")

        clickText("上个月")
        val previous = monthStart.minusMonths(1)
        waitForText("$previous ~ ${previous.withDayOfMonth(previous.lengthOfMonth())} 共 ${previous.lengthOfMonth()} 天")
        clickText("下个月")
        waitForText("$today Archive day")
    }

    @Test
    fun archiveExportForNonMemberOpensTheMembershipReminder() {
        clickTag(TestTags.NAV_ANALYTICS)
        clickText("📦 导出存档（会员）")
        waitForText("云端同步与存档导出是会员功能")
        // null means no share chooser or other activity was started.
        assertEquals(null, shadowOf(compose.activity).peekNextStartedActivity())
    }

    @Test
    fun sleepNightsSummariseTheLastSevenNights() {
        clickTag(TestTags.NAV_ANALYTICS)
        waitForText("${today.minusDays(1)}：共 8 小时 0 分 · 主睡眠 23:00 - 次日 07:00 · 1 条")
        // Six days back has no record, so that night shows the empty summary.
        waitForText("${today.minusDays(6)}：无记录")
    }
}

class MemberAnalyticsTest : AnalyticsTestBase(member = true) {
    @Test
    fun archiveExportForMemberSharesTheThreeFiles() {
        clickTag(TestTags.NAV_ANALYTICS)
        waitForText("$today Archive day")
        clickText("📦 导出存档（会员）")
        waitForText("已生成 $monthStart ~ $monthEnd 的存档")

        // The started activity is a chooser wrapping the ACTION_SEND_MULTIPLE intent.
        val chooser = shadowOf(compose.activity).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        val uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals(3, uris.size)
        val range = "${monthStart}_$monthEnd"
        val cache = compose.activity.cacheDir
        assertTrue(File(cache, "logs-$range.csv").readText().contains("$today,学习,Essay,finish,,,45"))
        assertTrue(File(cache, "workbench-$range.csv").readText().contains("$today,Archive day,120,45,0,1,0,0,true,calm,4"))
        assertTrue(File(cache, "report-$range.md").readText().contains("- 专注总计：45 分钟"))
    }
}
