/*
 * Wraps one transcript string as a serializable payload that is visible only within its module.
 */
package com.example.todoapp

import kotlinx.serialization.Serializable

@Serializable
internal data class VoiceCommandRequest(val transcript: String)
