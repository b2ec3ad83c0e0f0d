/*
 * Serializable reply whose defaults let a missing ok, transcript or command field still decode.
 */
package com.example.todoapp

import kotlinx.serialization.Serializable

@Serializable
data class VoiceCommandResponse(
    val ok: Boolean = false,
    val transcript: String = "",
    val command: VoiceCommand? = null
)
