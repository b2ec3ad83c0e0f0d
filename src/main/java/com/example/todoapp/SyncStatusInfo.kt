package com.example.todoapp

enum class SyncTone { SUCCESS, WARNING, ERROR }

/**
 * One line of sync state for the top bar: its text and the tone that colours it.
 */
data class SyncStatusInfo(val label: String, val tone: SyncTone)
