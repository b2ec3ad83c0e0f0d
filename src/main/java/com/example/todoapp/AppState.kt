package com.example.todoapp

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Process-wide visibility of the app, set by MainActivity's onStart and onStop.
 */
object AppState {
    var foreground by mutableStateOf(false)
    var foregroundResumeTick by mutableIntStateOf(0)
}
