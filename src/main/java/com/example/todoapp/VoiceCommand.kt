/*
 * Holds one command as a serializable record made of text fields and a single flag.
 */
package com.example.todoapp

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when a key is missing.
 */
@Serializable
data class VoiceCommand(
    val action: String = "unknown",
    val title: String = "",
    val category: String = "",
    val date: String = "",
    val startTime: String = "",
    val endTime: String = "",
    val startAtNow: Boolean = false,
    val priority: String = "medium",
    val habitName: String = "",
    val note: String = "",
    val clarification: String = ""
)
