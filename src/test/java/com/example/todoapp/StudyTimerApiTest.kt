/*
 * Checks how StudyTimerApi turns failed HTTP calls into StudyTimerApiException. A rejected login
 * keeps the server's message and its 401 status. A single 503 is retried until the call succeeds.
 * A 503 on every attempt ends in the busy message, which carries the status code.
 */
package com.example.todoapp

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StudyTimerApiTest {
    init {
        // JUnit builds a new instance for each test method, so this reset runs before every test
        // and each one starts with a fresh database and session.
        TestBackend.resetApp()
    }

    private fun apiFailure(block: suspend () -> Unit): StudyTimerApiException = runBlocking {
        try {
            block()
            fail("expected StudyTimerApiException")
            // fail already throws AssertionError, which the catch below does not take. This throw
            // only gives the try branch the type Nothing, so the whole expression can yield the
            // caught exception.
            throw AssertionError()
        } catch (error: StudyTimerApiException) {
            error
        }
    }

    @Test
    fun clientErrorCarriesTheServersMessageAndStatus() {
        val name = TestBackend.newUser()

        val error = apiFailure { StudyTimerApi.login(name, "wrong-password") }

        assertEquals("用户名或密码错误", error.message)
        assertEquals(401, error.statusCode)
    }

    @Test
    fun retryableStatusIsRetriedThenSucceeds() = runBlocking {
        val token = TestBackend.run { loggedIn(); SessionManager.getAccessToken()!! }
        // One queued 503 answers only the first attempt. The retry then reaches the new account's
        // empty log list.
        TestBackend.stub.failNext(503)

        assertTrue(StudyTimerApi.fetchLogs(token).isEmpty())
    }

    @Test
    fun retryableStatusOnEveryAttemptGivesTheBusyMessage() {
        TestBackend.loggedIn()
        val token = SessionManager.getAccessToken()!!
        // Queues as many 503s as StudyTimerApi makes attempts, so no retry can succeed.
        TestBackend.stub.failNext(503, StudyTimerApi.maxNetworkAttempts)

        val error = apiFailure { StudyTimerApi.fetchLogs(token) }

        assertEquals("服务器连接繁忙，请稍后重试（503）", error.message)
    }
}
