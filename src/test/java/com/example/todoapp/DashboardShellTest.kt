/*
 * UI tests for the logged-in dashboard shell: bottom navigation, the top bar's day switch, and the
 * user menu's member centre, redeem, account deletion and update flows. The init block runs for
 * every test instance. It seeds the backend through StudyTimerApi with a log for today, a log for
 * yesterday and one task for today, so the dashboard has known rows to show. Membership is granted
 * on the stub and reaches the app only through the member-centre refresh.
 */
package com.example.todoapp

import android.content.Intent
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DashboardShellTest : AppUiTest() {
    /**
     * ISO date, e.g. 2026-03-07, the same form the seeded logs and the task use.
     */
    private val today = LocalDate.now()

    init {
        runBlocking {
            // Ids 9001 and 9002 are fixed. The yesterday row is what the previous-day button must
            // bring up.
            StudyTimerApi.uploadLog(token, TodoSession(id = "9001", date = today.toString(), category = "学习", task = "Seeded log", status = "finish"))
            StudyTimerApi.uploadLog(token, TodoSession(id = "9002", date = today.minusDays(1).toString(), category = "学习", task = "Yesterday log", status = "finish"))
            StudyTimerApi.createTask(token, today.toString(), "Seeded task", "medium")
        }
    }

    /**
     * Grants membership on the stub first, then opens the member centre and refreshes so the app
     * learns of it. The status text confirms the pro plan arrived.
     */
    private fun becomeMember() {
        TestBackend.stub.grantMembership(username!!)
        clickTag(TestTags.USER_MENU_BUTTON)
        clickText("会员中心")
        clickTag(TestTags.MEMBER_REFRESH_BUTTON)
        waitForText("会员有效：pro")
    }

    @Test
    fun openLoadsTheDaysLogsAndWorkbenchAndTabsSwitchSections() {
        waitForText("Seeded log")
        clickTag(TestTags.NAV_WORKBENCH)
        clickTag(TestTags.WORKBENCH_TAB_TASKS)
        waitForText("Seeded task")
        clickTag(TestTags.NAV_TIMER)
        tag(TestTags.TIMER_TASK_INPUT)
        clickTag(TestTags.NAV_ANALYTICS)
        waitForText("月度存档")
    }

    @Test
    fun topBarShowsUserAndPlanAndItsDayButtonsMoveTheLog() {
        waitForText(username!!)
        waitForText("免费版")
        waitForText("Seeded log")
        // The single-arrow button moves the log one day back. After it, yesterday's row shows and
        // today's row is gone.
        clickText("‹")
        waitForText("Yesterday log")
        waitGone(hasText("Seeded log"))
    }

    @Test
    fun syncButtonForNonMemberOpensReminderThenMemberCenter() {
        clickTag(TestTags.SYNC_BUTTON)
        waitForText("云端同步与存档导出是会员功能")
        clickText("去会员中心")
        tag(TestTags.MEMBER_REDEEM_BUTTON)
    }

    @Test
    fun syncButtonForMemberRefreshesEverything() {
        becomeMember()
        // Clicks the first close button twice, idling after each click, to clear what becomeMember
        // left open before the sync button is used.
        repeat(2) {
            compose.onAllNodesWithText("关闭").onFirst().performClick()
            compose.waitForIdle()
        }
        clickTag(TestTags.SYNC_BUTTON)
        waitForText("云端数据已刷新")
    }

    @Test
    fun redeemIsRefusedAndTheCodeStays() {
        clickTag(TestTags.USER_MENU_BUTTON)
        clickText("会员中心")
        // A code the stub refuses. The test checks that the field keeps the code after the
        // failure.
        type(TestTags.MEMBER_LICENSE_INPUT, "CARD-0001")
        clickTag(TestTags.MEMBER_REDEEM_BUTTON)

        waitForText("兑换失败：卡密无效或已被使用")
        tag(TestTags.MEMBER_LICENSE_INPUT).assert(hasText("CARD-0001"))
        // Comparing with false rather than null also requires that a membership object is stored.
        assertEquals(false, SessionManager.getCurrentMembership()?.active)
    }

    @Test
    fun deleteAccountWithWrongPasswordShowsMessageThenWithRightOneLogsOut() {
        clickTag(TestTags.USER_MENU_BUTTON)
        clickText("注销账号")
        waitForText("输入当前密码")
        compose.onNodeWithText("输入当前密码").performTextInput("wrong-password")
        clickText("确认注销")
        waitForText("注销失败：密码错误")

        // Uses replacement rather than input because the field still holds the wrong password.
        compose.onNodeWithText("输入当前密码").performTextReplacement("secret1")
        clickText("确认注销")

        tag(TestTags.AUTH_SUBMIT_BUTTON)
        // Logging in again must fail with the deleted-account message. This proves the deletion
        // reached the server and was not only a local logout.
        val error = runCatching { runBlocking { StudyTimerApi.login(username!!, "secret1") } }.exceptionOrNull()
        assertEquals("该账号已注销", error?.message)
    }

    @Test
    fun appUpdateDownloadsTheApkAndOpensTheInstaller() {
        clickTag(TestTags.USER_MENU_BUTTON)
        clickText("检查更新")
        waitForText("发现新版本 1.0.2")
        compose.onNodeWithText("修复了同步状态显示", substring = true).assertIsDisplayed()
        clickText("下载并安装")

        // Polls until an activity start is recorded before reading it, since the download finishes
        // after the click returns.
        eventually { shadowOf(compose.activity).peekNextStartedActivity() != null }
        val installer = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The apk lands in cacheDir under a name carrying the version, and its content is the
        // stub's payload.
        assertEquals("stub apk 1.0.2", File(compose.activity.cacheDir, "update-1.0.2.apk").readText())
        // The update flow must leave the user logged in.
        assertFalse(compose.onAllNodes(hasTestTag(TestTags.AUTH_SUBMIT_BUTTON)).fetchSemanticsNodes().isNotEmpty())
    }
}
