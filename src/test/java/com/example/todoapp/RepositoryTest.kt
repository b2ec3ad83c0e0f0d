package com.example.todoapp

import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    init {
        TestBackend.resetApp()
    }

    private fun entity(id: Long, date: String, category: String = "学习", status: String = "finish", task: String = "Task $id") =
        TodoEntity(id = id, date = date, category = category, task = task, status = status, planStart = "", planEnd = "")

    @Test
    fun savedLogReadsBackNormalizedAndWaitingToSync() = runBlocking {
        val status = Graph.repository.saveLocally(entity(1, "2026-03-07", category = "核心复习"))

        val logs = Graph.repository.getLogsForDate("2026-03-07").first()
        assertEquals("学习", logs.single().category)
        assertEquals(SyncStatusInfo("待同步 1", SyncTone.WARNING), status)
    }

    @Test
    fun savedLogReachesBackendAndComesBackSynced() = runBlocking {
        TestBackend.loggedIn()
        val status = Graph.repository.saveAndSync(entity(101, "2026-03-07"))

        assertEquals(SyncStatusInfo("已同步", SyncTone.SUCCESS), status)
        val token = SessionManager.getAccessToken()!!
        assertEquals(listOf("101"), StudyTimerApi.fetchLogs(token).map { it.id })
        assertTrue(Graph.repository.getLogsForDate("2026-03-07").first().single().isSynced)
    }

    @Test
    fun deleteLogRemovesRowLocallyAndAtBackend() = runBlocking {
        TestBackend.loggedIn()
        Graph.repository.saveAndSync(entity(102, "2026-03-07"))

        Graph.repository.deleteLog(102)

        assertTrue(Graph.repository.getLogsForDate("2026-03-07").first().isEmpty())
        assertTrue(StudyTimerApi.fetchLogs(SessionManager.getAccessToken()!!).isEmpty())
    }

    @Test
    fun carryForwardCopiesYesterdaysPendingTaskOnce() = runBlocking {
        TestBackend.loggedIn()
        val today = LocalDate.of(2026, 3, 7)
        Graph.repository.saveLocally(entity(103, "2026-03-06", status = "pending", task = "Read chapter 3"))
        Graph.repository.saveLocally(entity(104, "2026-03-06", status = "finish", task = "Done already"))

        Graph.repository.carryForwardPendingTasks(today)
        Graph.repository.carryForwardPendingTasks(today)

        val carried = Graph.repository.getLogsForDate("2026-03-07").first()
        assertEquals(listOf("Read chapter 3"), carried.map { it.task })
        assertEquals("pending", carried.single().status)
        assertEquals(3, StudyTimerApi.fetchLogs(SessionManager.getAccessToken()!!).size)
    }

    @Test
    fun normalizeStoredCategoriesPushesChangedRows() = runBlocking {
        TestBackend.loggedIn()
        Graph.database.todoDao().insertLog(entity(105, "2026-03-07", category = "固定日程").copy(isSynced = true))

        val status = Graph.repository.normalizeStoredCategories()

        assertEquals(SyncStatusInfo("分类已统一", SyncTone.SUCCESS), status)
        assertEquals(listOf("固定"), StudyTimerApi.fetchLogs(SessionManager.getAccessToken()!!).map { it.category })
    }

    @Test
    fun withoutTokenSyncReportsWaitingForLogin() = runBlocking {
        Graph.repository.saveLocally(entity(106, "2026-03-07"))

        assertEquals(SyncStatusInfo("等待登录后自动同步 1", SyncTone.WARNING), Graph.repository.syncPendingLogs())
    }
}
