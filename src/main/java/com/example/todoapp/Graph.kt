package com.example.todoapp

import android.content.Context
import androidx.room.Room

object Graph {
    lateinit var database: AppDatabase
        private set

    val repository: TodoRepository by lazy { TodoRepository(database.todoDao()) }

    fun provide(context: Context) {
        // Later calls keep the first database, so repeated provide calls do nothing.
        if (!::database.isInitialized) {
            database = Room.databaseBuilder(
                context.applicationContext,
                AppDatabase::class.java,
                "todo.db",
            ).addMigrations(MIGRATION_8_9, MIGRATION_9_10, MIGRATION_10_11, MIGRATION_11_12)
                .fallbackToDestructiveMigration()
                .build()
        }
    }
}
