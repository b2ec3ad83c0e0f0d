package com.example.todoapp

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

internal val MIGRATION_8_9 = object : Migration(8, 9) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE todo_logs ADD COLUMN endDate TEXT")
        // A NOT NULL column added to existing rows needs a default, so those rows read isCrossDay
        // as 0.
        db.execSQL("ALTER TABLE todo_logs ADD COLUMN isCrossDay INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE todo_logs ADD COLUMN sleepAnchorDate TEXT")
    }
}

internal val MIGRATION_9_10 = object : Migration(9, 10) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE todo_logs ADD COLUMN runningNotes TEXT")
    }
}

internal val MIGRATION_10_11 = object : Migration(10, 11) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE todo_logs ADD COLUMN note TEXT")
    }
}

internal val MIGRATION_11_12 = object : Migration(11, 12) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE todo_logs ADD COLUMN cloudId TEXT")
    }
}
