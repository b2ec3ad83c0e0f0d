package com.example.todoapp

object TodoCategory {
    /**
     * The four categories normalizeCategory yields, in the order the planner offers them.
     */
    val options = listOf("学习", "固定", "睡觉", "浪费")
}
