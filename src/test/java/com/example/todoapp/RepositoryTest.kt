package com.example.todoapp

import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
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

    /**
     * Builds a row with empty plan times. Only id, date, category, status and task vary between
     * tests.
     */
    private fun entity(id: Long, date: String, category: String = "学习", status: String = "finish", task: String = "Task $id") =
        TodoEntity(id = id, date = date, category = category, task = task, status = status, planStart = "", planEnd = "")

    @Test
    fun savedLogReadsBackNormalizedAndWaitingToSync() = runBlocking {
        // A local save rewrites the category to the one read back and reports one row waiting to
        // sync.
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
        // After upload, the local row is marked synced.
        assertTrue(Graph.repository.getLogsForDate("2026-03-07").first().single().isSynced)
    }

    @Test
    fun localEditSurvivesACloudRefreshBeforeItsSync() = runBlocking {
        TestBackend.loggedIn()
        Graph.repository.saveAndSync(entity(108, "2026-03-07", status = "running"))
        // Overwrites id 108 locally and leaves it pending. The refresh below must not replace it
        // with the server copy.
        Graph.repository.saveLocally(entity(108, "2026-03-07", task = "Edited offline"))

        val status = Graph.repository.fetchFromCloud()

        assertEquals(SyncStatusInfo("待同步 1", SyncTone.WARNING), status)
        assertEquals("Edited offline", Graph.repository.getLogsForDate("2026-03-07").first().single().task)
    }

    @Test
    fun logSavedWhileASyncRunsIsUploadedByTheNextSync() = runBlocking {
        TestBackend.loggedIn()
        val dao = Graph.database.todoDao()
        lateinit var repository: TodoRepository
        var edit: Job? = null
        // The user saves an edit while the sync is between its upload and marking the row synced.
        repository = TodoRepository(object : TodoDao by dao {
            override suspend fun markAsSynced(id: Long) {
                if (edit == null) {
                    edit = launch(Dispatchers.IO) { repository.saveLocally(entity(107, "2026-03-07", task = "Edited")) }
                    // withTimeoutOrNull lets the hook carry on after 500 ms even if the save has
                    // not finished.
                    withTimeoutOrNull(500) { edit!!.join() }
                }
                dao.markAsSynced(id)
            }
        })
        repository.saveLocally(entity(107, "2026-03-07"))
        repository.syncPendingLogs()
        edit!!.join()

        // The second sync must still find the edit pending and upload it, so the server ends with
        // the edited task.
        assertEquals(SyncStatusInfo("已同步", SyncTone.SUCCESS), repository.syncPendingLogs())
        assertEquals(listOf("Edited"), StudyTimerApi.fetchLogs(SessionManager.getAccessToken()!!).map { it.task })
    }

    @Test
    fun deleteLogRemovesRowLocallyAndAtBackend() = runBlocking {
        TestBackend.loggedIn()
        Graph.repository.saveAndSync(entity(102, "2026-03-07"))

        Graph.repository.deleteLog(102)

        assertTrue(Graph.repository.getLogsForDate("2026-03-07").first().isEmpty())
        // Deletion must reach both the local table and the server.
        assertTrue(StudyTimerApi.fetchLogs(SessionManager.getAccessToken()!!).isEmpty())
    }

    @Test
    fun carryForwardCopiesYesterdaysPendingTaskOnce() = runBlocking {
        TestBackend.loggedIn()
        val today = LocalDate.of(2026, 3, 7)
        Graph.repository.saveLocally(entity(103, "2026-03-06", status = "pending", task = "Read chapter 3"))
        Graph.repository.saveLocally(entity(104, "2026-03-06", status = "finish", task = "Done already"))

        Graph.repository.carryForwardPendingTasks(today)
        // The second call must not add a duplicate copy.
        Graph.repository.carryForwardPendingTasks(today)

        val carried = Graph.repository.getLogsForDate("2026-03-07").first()
        assertEquals(listOf("Read chapter 3"), carried.map { it.task })
        assertEquals("pending", carried.single().status)
        // Three server rows: both locally saved rows from the previous day plus the one carried
        // copy.
        assertEquals(3, StudyTimerApi.fetchLogs(SessionManager.getAccessToken()!!).size)
    }

    @Test
    fun normalizeStoredCategoriesPushesChangedRows() = runBlocking {
        TestBackend.loggedIn()
        // Inserted through the DAO as already synced, so only the normalization can make it
        // upload.
        Graph.database.todoDao().insertLog(entity(105, "2026-03-07", category = "固定日程").copy(isSynced = true))

        val status = Graph.repository.normalizeStoredCategories()

        assertEquals(SyncStatusInfo("分类已统一", SyncTone.SUCCESS), status)
        assertEquals(listOf("固定"), StudyTimerApi.fetchLogs(SessionManager.getAccessToken()!!).map { it.category })
    }

    @Test
    fun withoutTokenSyncReportsWaitingForLogin() = runBlocking {
        Graph.repository.saveLocally(entity(106, "2026-03-07"))

        // Without a token the row stays pending, and its count appears in the waiting message.
        assertEquals(SyncStatusInfo("等待登录后自动同步 1", SyncTone.WARNING), Graph.repository.syncPendingLogs())
    }
}
