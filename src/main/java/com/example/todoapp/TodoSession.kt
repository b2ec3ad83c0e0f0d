package com.example.todoapp

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that omits any key; only
 * the id goes through FlexibleStringIdSerializer rather than the default string serializer.
 */
@Serializable
data class TodoSession(
    @Serializable(with = FlexibleStringIdSerializer::class)
    val id: String = "0",
    val date: String? = "",
    val category: String? = "",
    val task: String? = "",
    
    // 执行前
    val expectation: String? = null,
    val note: String? = null,
    
    // 双重定时体系
    var timingMode: String? = "countup", // 计时模式，默认正计时
    var planStart: String? = "",         // 预计或意向区间的开始时刻 HH:mm
    var planEnd: String? = "",           // 预计或意向区间的结束时刻 HH:mm
    var startTime: String? = null,      // 实际开始执行时间 HH:mm
    var endTime: String? = null,        // 实际结束执行时间 HH:mm
    var endDate: String? = null,        // 结束日期
    var isCrossDay: Boolean? = false,   // 是否跨日
    var sleepAnchorDate: String? = null,// 跨日睡眠时归属当晚锚点
    var targetEndTime: String? = null,  // 规划完成时间锚点
    var realDuration: Long? = 0L,       // 实际时长
    var timeDelta: Long? = 0L,          // 与计划的差值
    
    var status: String? = "running",
    
    // 执行后
    var metExpectation: Boolean? = false, // 是否匹配执行前期望
    var abortReason: String? = null,      // 中止/干扰因素
    var actual: String? = null,
    var gapCause: String? = null,
    var nextStep: String? = null,
    
    // 标识是否为完全手输的补录记录
    var isManual: Boolean? = false,
    
    // 执行中的笔记
    var runningNotes: String? = ""
)
