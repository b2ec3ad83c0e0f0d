package com.example.todoapp

import androidx.test.core.app.ApplicationProvider
import android.app.Application
import androidx.core.content.FileProvider
import com.example.todoapp.stub.StudyTimerStubServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * One backend stand-in per test JVM, started before StudyTimerApi first reads its base URL, and
 * a clean app state (database, session) for every test.
 */
object TestBackend {
    val stub: StudyTimerStubServer by lazy {
        StudyTimerStubServer.start(0).also { System.setProperty("studytimer.baseUrl", it.url) }
    }
    private var users = 0

    val app: Application get() = ApplicationProvider.getApplicationContext()

    fun resetApp() {
        stub
        Graph.provide(app)
        runBlocking(Dispatchers.IO) { Graph.database.clearAllTables() }
        SessionManager.init(app)
        SessionManager.clearAuth()
        SessionManager.clearReviewDrafts()
        SessionManager.activeSession = null
        SessionManager.currentScreen = "dashboard"
        // FileProvider keeps the first test's cache directory in a static map; each test has its own.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    /** Signs up a fresh account at the stand-in and returns its name (password "secret1"). */
    fun newUser(): String = runBlocking {
        val name = "user${++users}_${System.nanoTime() % 100_000}"
        StudyTimerApi.signup(name, "secret1")
        name
    }

    /** A fresh account, logged in as the app does it. */
    fun loggedIn(): String = newUser().also { name ->
        runBlocking { SessionManager.saveAuthSession(StudyTimerApi.login(name, "secret1")) }
    }
}
