package com.example.todoapp

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.SemanticsMatcher
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * MainActivity against the in-process backend stand-in, with a clean app state and, when asked,
 * a fresh account already logged in before the activity starts.
 */
@RunWith(RobolectricTestRunner::class)
// 320dp wide: at other widths a text field in a dialog never lets Compose idle under Robolectric
// (robolectric/robolectric#8460).
@Config(qualifiers = "w320dp-h800dp")
abstract class AppUiTest(loggedIn: Boolean = true) {
    val username: String? = TestBackend.run {
        resetApp()
        if (loggedIn) loggedIn() else null
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    val token: String get() = SessionManager.getAccessToken()!!

    /** The logged-in account's records as the backend stand-in holds them. */
    fun stubLogs() = runBlocking { StudyTimerApi.fetchLogs(token) }

    fun waitFor(matcher: SemanticsMatcher, timeoutMillis: Long = 15_000) {
        compose.waitUntil(timeoutMillis) { compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Waits for a condition outside the UI (the backend's state), letting the app's main thread run meanwhile. */
    fun eventually(condition: () -> Boolean) = compose.waitUntil(15_000) {
        compose.waitForIdle()
        condition()
    }

    fun waitForText(text: String, substring: Boolean = true) = waitFor(hasText(text, substring = substring))

    fun waitGone(matcher: SemanticsMatcher, timeoutMillis: Long = 15_000) {
        compose.waitUntil(timeoutMillis) { compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }
    }

    /** The tagged node, scrolled into view where it sits in a scrolling column. */
    fun tag(tag: String): SemanticsNodeInteraction {
        waitFor(hasTestTag(tag))
        return compose.onNodeWithTag(tag).also { node -> runCatching { node.performScrollTo() } }
    }

    fun clickTag(tag: String) = tag(tag).performClick()

    fun clickText(text: String) {
        waitForText(text, substring = false)
        compose.onNodeWithText(text).also { node -> runCatching { node.performScrollTo() } }.performClick()
    }

    /** Clicks the index-th node that matches, scrolled into view first. */
    fun clickNth(matcher: SemanticsMatcher, index: Int) {
        waitFor(matcher)
        compose.onAllNodes(matcher)[index].also { node -> runCatching { node.performScrollTo() } }.performClick()
    }

    /** Lets the composition's clock move on, e.g. until a snackbar times out. */
    fun passTime(seconds: Long) {
        compose.mainClock.advanceTimeBy(seconds * 1000)
        compose.waitForIdle()
    }

    fun type(tag: String, text: String) = tag(tag).performTextInput(text)
}
