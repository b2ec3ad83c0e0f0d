package com.example.todoapp

/**
 * A failed backend call: the server's message (or a fallback text) and the HTTP status, when any.
 */
class StudyTimerApiException(message: String, val statusCode: Int? = null) : Exception(message)
