/*
 * Serializable row whose id is decoded by FlexibleStringIdSerializer. Every property has a
 * default, so input missing any key still decodes.
 */
package com.example.todoapp

import kotlinx.serialization.Serializable

@Serializable
data class TodoCloudRecord(
    @Serializable(with = FlexibleStringIdSerializer::class)
    val id: String = "0",
    val date: String? = "",
    val category: String? = "",
    val task: String? = "",
    val status: String? = "",
    val user_id: String? = "",
    val payload: TodoSession? = null
)
