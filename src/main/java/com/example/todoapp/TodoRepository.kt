package com.example.todoapp

import android.util.Log
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class TodoRepository(private val dao: TodoDao) {
    /**
     * SupervisorJob keeps the scope usable for later launches after one background sync throws,
     * and work runs on the IO dispatcher.
     */
    private val syncScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val syncMutex = Mutex()

    fun getLogsForDate(date: String): Flow<List<TodoEntity>> =
        dao.getLogsByDate(date).map { logs -> logs.map { it.normalizedCategory().withSleepMetadata() } }

    fun getAllLogs(): Flow<List<TodoEntity>> =
        dao.getAllLogs().map { logs -> logs.map { it.normalizedCategory().withSleepMetadata() } }

    /**
     * Chooses the status from the count of unsynced rows. With 3 pending it returns a warning
     * label that includes 3; with 0 it returns successLabel with the success tone.
     */
    private suspend fun currentSyncStatus(successLabel: String = "已同步"): SyncStatusInfo {
        val pending = dao.countUnsyncedLogs()
        return if (pending > 0) {
            SyncStatusInfo("待同步 $pending", SyncTone.WARNING)
        } else {
            SyncStatusInfo(successLabel, SyncTone.SUCCESS)
        }
    }

    /**
     * Used when no token is available. Both branches use the warning tone, and only the first one
     * shows the pending count.
     */
    private suspend fun pendingAuthSyncStatus(): SyncStatusInfo {
        val pending = dao.countUnsyncedLogs()
        return if (pending > 0) {
            SyncStatusInfo("等待登录后自动同步 $pending", SyncTone.WARNING)
        } else {
            SyncStatusInfo("正在恢复登录", SyncTone.WARNING)
        }
    }

    /**
     * With pending rows the count is added in parentheses, e.g. "label (2)". Otherwise the bare
     * label is returned, still with the warning tone.
     */
    private suspend fun retryLaterSyncStatus(label: String = "同步稍后重试"): SyncStatusInfo {
        val pending = dao.countUnsyncedLogs()
        return if (pending > 0) {
            SyncStatusInfo("$label ($pending)", SyncTone.WARNING)
        } else {
            SyncStatusInfo(label, SyncTone.WARNING)
        }
    }

    /**
     * Matches only the marker exception that runCloudOperation builds when there is no token, by
     * comparing its exact message.
     */
    private fun Throwable?.isAuthUnavailable(): Boolean =
        this is IllegalStateException && message == AUTH_UNAVAILABLE

    /**
     * Returns null for a missing or blank token. The profile call refreshes user and membership in
     * the session as a side effect, and runCatching swallows its failure, so the token is returned
     * even when that call fails.
     */
    private suspend fun resolveAccessToken(): String? {
        val token = SessionManager.getAccessToken()
        if (token.isNullOrBlank()) return null

        val me = runCatching { StudyTimerApi.me(token) }.getOrNull()
        me?.user?.let { SessionManager.updateUser(it) }
        me?.membership?.let { SessionManager.updateMembership(it) }
        return token
    }

    /**
     * Drops pooled connections, then waits one second before the next attempt.
     */
    private suspend fun prepareCloudRetry() {
        StudyTimerApi.evictConnections()
        delay(1000)
    }

    // Runs the block with a fresh access token, up to three attempts with a pause between them.
    private suspend fun <T> runCloudOperation(
        block: suspend (token: String) -> T
    ): Result<T> {
        var lastError: Throwable? = null
        repeat(3) { attempt ->
            val token = resolveAccessToken()
            // A missing token counts as a failed attempt. With no token on all three attempts, the
            // loop pauses twice and then fails with the marker exception.
            if (token == null) {
                lastError = IllegalStateException(AUTH_UNAVAILABLE)
                if (attempt < 2) {
                    prepareCloudRetry()
                }
                return@repeat
            }

            val result = runCatching { block(token) }
            // repeat takes an inline lambda, so this return leaves runCloudOperation at the first
            // success.
            if (result.isSuccess) return result

            lastError = result.exceptionOrNull()
            // Joins the error message with its cause's message and matches case-insensitively, so
            // a cause that reads "Connection reset" also triggers eviction.
            val errMsg = (lastError?.message ?: "") + (lastError?.cause?.message ?: "")
            val isNetworkErr = errMsg.contains("reset", true) ||
                    errMsg.contains("REFUSED", true) ||
                    errMsg.contains("Broken pipe", true)
            
            // Stale pooled connections are dropped so the next attempt opens a new one.
            if (isNetworkErr) {
                StudyTimerApi.evictConnections()
            }

            // There is no pause after the third attempt, so the failure is returned at once.
            if (attempt < 2) {
                prepareCloudRetry()
            }
        }
        return Result.failure(lastError ?: IllegalStateException(AUTH_UNAVAILABLE))
    }

    /**
     * Uploads unsynced rows in id order and marks each one synced right after its upload. If an
     * upload throws partway, earlier rows stay marked and the rest stay pending for the next
     * attempt.
     */
    private suspend fun pushUnsyncedLogs(token: String) {
        val unsyncedLogs = dao.getAllLogsSync()
            .filterNot { it.isSynced }
            .map { it.normalizedCategory().withSleepMetadata() }
            .sortedBy { it.id }
        if (unsyncedLogs.isEmpty()) return

        // Rewrites the normalized form locally, still unsynced, so the stored rows match what is
        // uploaded.
        dao.insertLogs(unsyncedLogs.map { it.copy(isSynced = false) })
        unsyncedLogs.forEach { entity ->
            StudyTimerApi.uploadLog(token, entity.toSession())
            dao.markAsSynced(entity.id)
        }
    }

    suspend fun saveLocally(entity: TodoEntity): SyncStatusInfo {
        return withContext(Dispatchers.IO) {
            // Waits for a running sync, whose mark-and-replace would otherwise drop this save.
            syncMutex.withLock {
                dao.insertLog(entity.normalizedCategory().withSleepMetadata().copy(isSynced = false))
                currentSyncStatus()
            }
        }
    }

    /**
     * Uploads pending rows, then fetches the remote list. The rows just pushed are now marked
     * synced, so they are deleted and replaced by their remote copies.
     */
    suspend fun syncPendingLogs(): SyncStatusInfo {
        return withContext(Dispatchers.IO) {
            // Serializes clear-and-replace of the table with fetchFromCloud, local saves and
            // category normalization. Mutex is not reentrant, so calling syncPendingLogs while
            // holding it would suspend forever.
            syncMutex.withLock {
                runCloudOperation { token ->
                    pushUnsyncedLogs(token)
                    val remoteLogs = StudyTimerApi.fetchLogs(token)
                    dao.deleteAllSyncedLogs()
                    dao.insertLogs(remoteLogs.map { it.toEntity(isSynced = true) })
                }.onFailure { error ->
                    error.printStackTrace()
                }.map {
                    // Even after a successful sync, the status counts any rows that are still
                    // unsynced.
                    currentSyncStatus()
                }.getOrElse {
                    if (it.isAuthUnavailable()) {
                        pendingAuthSyncStatus()
                    } else {
                        retryLaterSyncStatus()
                    }
                }
            }
        }
    }

    /**
     * Fire-and-forget: the returned status is discarded.
     */
    fun syncPendingLogsInBackground() {
        syncScope.launch {
            syncPendingLogs()
        }
    }

    /**
     * The save and the sync take the lock separately, so another locked operation can run between
     * them. The local save is committed either way.
     */
    suspend fun saveAndSync(entity: TodoEntity): SyncStatusInfo {
        saveLocally(entity)
        return syncPendingLogs()
    }

    suspend fun fetchFromCloud(): SyncStatusInfo {
        return withContext(Dispatchers.IO) {
            val result = syncMutex.withLock {
                runCloudOperation { token ->
                    val remoteLogs = StudyTimerApi.fetchLogs(token)
                    // Unsynced rows hold local changes not yet uploaded; the cloud copy keeps off them.
                    val pendingIds = dao.getAllLogsSync().filterNot { it.isSynced }.map { it.id }.toSet()
                    dao.deleteAllSyncedLogs()
                    // Example: if id 5 is pending locally and also comes back from the cloud, the
                    // remote id 5 is dropped and the local edit survives.
                    dao.insertLogs(remoteLogs.map { it.toEntity(isSynced = true) }.filterNot { it.id in pendingIds })
                    currentSyncStatus()
                }
            }
            // Failures are logged with the exception's class and message instead of a stack trace.
            result.getOrElse { error ->
                Log.w(
                    SYNC_LOG_TAG,
                    "Cloud refresh failed: ${error.javaClass.simpleName}: ${error.message.orEmpty()}"
                )
                if (error.isAuthUnavailable()) {
                    pendingAuthSyncStatus()
                } else {
                    retryLaterSyncStatus()
                }
            }
        }
    }

    /**
     * Copies task names that are pending on earlier dates into the given day as new pending rows.
     * The string comparison matches date order only for the ISO form that LocalDate.toString
     * produces.
     */
    suspend fun carryForwardPendingTasks(date: LocalDate = LocalDate.now()): SyncStatusInfo {
        return withContext(Dispatchers.IO) {
            val today = date.toString()
            // Names are trimmed and deduplicated, so a task that is pending on several past days
            // yields one copy.
            val pendingNames = dao.getAllLogsSync()
                .asSequence()
                .filter { it.status == "pending" && it.date < today }
                .map { it.task.trim() }
                .filter { it.isNotEmpty() }
                .toSet()

            if (pendingNames.isEmpty()) return@withContext currentSyncStatus()

            // first() takes a single snapshot of today's rows instead of collecting the flow.
            val activeTodayNames = dao.getLogsByDate(today).first()
                .asSequence()
                .filter { it.status != "finish" }
                .map { it.task.trim() }
                .filter { it.isNotEmpty() }
                .toMutableSet()

            var updatedCount = 0
            // New ids are the current milliseconds plus a counter; three new rows starting at time
            // 1000 get 1000, 1001 and 1002.
            val firstNewId = System.currentTimeMillis()
            pendingNames.forEach { name ->
                if (activeTodayNames.add(name)) {
                    dao.insertLog(
                        TodoEntity(
                            id = firstNewId + updatedCount,
                            task = name,
                            date = today,
                            category = normalizeCategory("待办"),
                            status = "pending",
                            planStart = "",
                            planEnd = "",
                            isSynced = false
                        )
                    )
                    updatedCount += 1
                }
            }

            if (updatedCount > 0) {
                // A sync runs only when at least one row was inserted.
                syncPendingLogs()
            } else {
                currentSyncStatus()
            }
        }
    }

    /**
     * Removes the local row first, then deletes in the cloud by cloudId when it is non-blank, or
     * by the local id as a string otherwise. The local removal stays even if the cloud delete
     * fails, and a warning status is returned.
     */
    suspend fun deleteLog(id: Long): SyncStatusInfo {
        return withContext(Dispatchers.IO) {
            val localLog = dao.getLogById(id)
            val targetId = localLog?.cloudId?.takeIf { it.isNotBlank() } ?: id.toString()
            dao.deleteLogById(id)
            runCloudOperation { token ->
                StudyTimerApi.deleteLog(token, targetId)
            }.onFailure { error ->
                error.printStackTrace()
            }.map {
                currentSyncStatus()
            }.getOrElse {
                SyncStatusInfo("删除后云端可能尚未移除", SyncTone.WARNING)
            }
        }
    }

    suspend fun normalizeStoredCategories(): SyncStatusInfo {
        return withContext(Dispatchers.IO) {
            // Holds the sync lock, so no sync or save interleaves with its clear-and-replace.
            syncMutex.withLock {
                val storedLogs = dao.getAllLogsSync()
                val normalizedLogs = storedLogs.map { it.normalizedCategory().withSleepMetadata() }
                // Pairing by index works because map keeps both the order and the length of the
                // list.
                val changedLogs = normalizedLogs.filterIndexed { index, entity -> entity != storedLogs[index] }
                if (changedLogs.isEmpty()) return@withContext currentSyncStatus()

                // Changed rows are marked unsynced so that pushUnsyncedLogs uploads them before
                // the remote list replaces the synced rows.
                dao.insertLogs(changedLogs.map { it.copy(isSynced = false) })
                runCloudOperation { token ->
                    pushUnsyncedLogs(token)
                    val remoteLogs = StudyTimerApi.fetchLogs(token)
                    dao.deleteAllSyncedLogs()
                    dao.insertLogs(remoteLogs.map { it.toEntity(isSynced = true) })
                }.onFailure { error ->
                    error.printStackTrace()
                }.map {
                    currentSyncStatus("分类已统一")
                }.getOrElse {
                    // The retry-later status keeps the normalization label, because the local rows
                    // were already updated.
                    if (it.isAuthUnavailable()) pendingAuthSyncStatus() else retryLaterSyncStatus("分类已统一")
                }
            }
        }
    }

    /**
     * Converts a remote session into a synced entity with the same normalization that reads apply.
     */
    fun mapSessionToEntity(session: TodoSession): TodoEntity =
        session.normalizedCategory().withSleepMetadata().toEntity(isSynced = true)

    private companion object {
        const val AUTH_UNAVAILABLE = "AUTH_UNAVAILABLE"
        const val SYNC_LOG_TAG = "StudyTimerSync"
    }
}
