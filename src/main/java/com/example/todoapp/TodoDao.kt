package com.example.todoapp

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TodoDao {
    /**
     * Within a date, the newest id comes first.
     */
    @Query("SELECT * FROM todo_logs WHERE date = :date ORDER BY id DESC")
    fun getLogsByDate(date: String): Flow<List<TodoEntity>>

    @Query("SELECT * FROM todo_logs ORDER BY date DESC, id DESC")
    fun getAllLogs(): Flow<List<TodoEntity>>

    @Query("SELECT * FROM todo_logs WHERE id = :id")
    suspend fun getLogById(id: Long): TodoEntity?

    @Query("SELECT COUNT(*) FROM todo_logs WHERE isSynced = 0")
    suspend fun countUnsyncedLogs(): Int

    @Query("SELECT * FROM todo_logs")
    suspend fun getAllLogsSync(): List<TodoEntity>

    @Query("SELECT * FROM todo_logs WHERE isSynced = 1")
    suspend fun getAllSyncedLogsSync(): List<TodoEntity>

    /**
     * With REPLACE, inserting an existing id overwrites that row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLog(log: TodoEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLogs(logs: List<TodoEntity>)

    @Query("UPDATE todo_logs SET isSynced = 1 WHERE id = :id")
    suspend fun markAsSynced(id: Long)

    @Query("DELETE FROM todo_logs WHERE id = :id")
    suspend fun deleteLogById(id: Long)

    /**
     * Removes only rows already marked synced, so pending local rows survive.
     */
    @Query("DELETE FROM todo_logs WHERE isSynced = 1")
    suspend fun deleteAllSyncedLogs()
}
