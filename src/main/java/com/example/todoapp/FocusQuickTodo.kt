/*
 * Immutable id-and-title record with done and syncing flags, both defaulting false.
 */
package com.example.todoapp

internal data class FocusQuickTodo(
    val id: String,
    val title: String,
    val done: Boolean = false,
    val syncing: Boolean = false,
)
