/*
 * UI tests for signing in, signing up and signing out. They drive tagged Compose nodes and check
 * the result against SessionManager and StudyTimerApi. AuthTest starts logged out, while
 * LoggedInStartTest keeps the AppUiTest default and reads its token.
 */
package com.example.todoapp

import androidx.compose.ui.test.hasTestTag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class AuthTest : AppUiTest(loggedIn = false) {
    /**
     * Fills both credential fields and then presses submit. After the mode toggle, the same submit
     * button serves sign-up.
     */
    private fun submit(name: String, password: String) {
        type(TestTags.AUTH_USERNAME_INPUT, name)
        type(TestTags.AUTH_PASSWORD_INPUT, password)
        clickTag(TestTags.AUTH_SUBMIT_BUTTON)
    }

    @Test
    fun logInOpensTheDashboard() {
        val name = TestBackend.newUser()
        submit(name, "secret1")

        waitFor(hasTestTag(TestTags.DASHBOARD_ROOT))
        assertEquals(name, SessionManager.getCurrentUser()?.username)
    }

    @Test
    fun wrongPasswordShowsTheServersMessageAndStays() {
        submit(TestBackend.newUser(), "wrong-password")

        // The failure text comes from the login response. The submit button still being present
        // shows the auth screen was not left.
        waitForText("用户名或密码错误")
        tag(TestTags.AUTH_SUBMIT_BUTTON)
        assertFalse(SessionManager.isLoggedIn())
    }

    @Test
    fun signUpThenLogIn() {
        // The nanoTime remainder keeps the suffix below 100,000, so 123456789 becomes
        // signup_56789.
        val name = "signup_${System.nanoTime() % 100_000}"
        clickTag(TestTags.AUTH_MODE_TOGGLE_BUTTON)
        submit(name, "secret1")
        waitForText("注册成功，请登录")

        // Nothing new is typed here, so reaching the dashboard relies on the screen keeping the
        // signed-up name and password.
        clickTag(TestTags.AUTH_SUBMIT_BUTTON)
        waitFor(hasTestTag(TestTags.DASHBOARD_ROOT))
    }
}

class LoggedInStartTest : AppUiTest() {
    @Test
    fun recreatedActivityWithStoredTokenOpensTheSavedScreen() {
        tag(TestTags.DASHBOARD_ROOT)

        compose.activityRule.scenario.recreate()

        tag(TestTags.DASHBOARD_ROOT)
        // No auth submit button after recreate means the stored token restored the session without
        // showing the log-in screen.
        assertEquals(0, compose.onAllNodes(hasTestTag(TestTags.AUTH_SUBMIT_BUTTON)).fetchSemanticsNodes().size)
    }

    @Test
    fun logOutFromUserMenuRevokesTokenAndShowsAuth() {
        // Keeps the token before logout so it can still be sent to the server after SessionManager
        // drops it.
        val revoked = token
        clickTag(TestTags.USER_MENU_BUTTON)
        clickText("退出登录")

        tag(TestTags.AUTH_SUBMIT_BUTTON)
        assertFalse(SessionManager.isLoggedIn())
        val error = runCatching { kotlinx.coroutines.runBlocking { StudyTimerApi.fetchLogs(revoked) } }.exceptionOrNull()
        // If fetchLogs succeeded, error is null and the cast fails. So the test also fails when
        // the revoked token still works.
        assertEquals(401, (error as StudyTimerApiException).statusCode)
    }
}
