/*
 * Request and response bodies encoded and decoded with kotlinx.serialization. Responses nest their
 * content under one key per endpoint (plan, stats, tasks, habits, review), and every id field goes
 * through FlexibleStringIdSerializer into a String.
 */
package com.example.todoapp

import kotlinx.serialization.Serializable

// Bodies of the backend's endpoints (shared/API.md). Answers give every field a default, so a
// missing key still decodes; requests have none, so every field is sent.

@Serializable
data class AuthRequest(val username: String, val password: String)

/**
 * A body without accessToken decodes to an empty token rather than an error, so emptiness is what
 * a caller can check.
 */
@Serializable
data class AuthResponse(
    val accessToken: String = "",
    val expiresAt: Long? = null,
    val user: StudyTimerUser? = null,
    val membership: StudyTimerMembership? = null
)

/**
 * ok defaults to false, so a body that lacks it reads as a failure.
 */
@Serializable
data class ApiMessageResponse(val ok: Boolean = false, val message: String? = null)

@Serializable
data class DeleteAccountRequest(val password: String)

@Serializable
data class StudyTimerUser(
    @Serializable(with = FlexibleStringIdSerializer::class)
    val id: String = "",
    val username: String = "",
    val displayName: String? = null
)

/**
 * active is what the premium features check; plan and expiresAt are shown in the member center.
 */
@Serializable
data class StudyTimerMembership(
    val active: Boolean = false,
    val plan: String = "free",
    val expiresAt: String? = null
)

@Serializable
data class MembershipResponse(
    val user: StudyTimerUser? = null,
    val membership: StudyTimerMembership? = null,
    val message: String? = null
)

@Serializable
data class RedeemCardRequest(val code: String)

@Serializable
data class AppUpdateInfo(
    val platform: String = "android",
    val versionName: String = "",
    val versionCode: Int = 0,
    val forceUpdate: Boolean = false,
    val downloadUrl: String = "",
    val pageUrl: String = "",
    val sizeBytes: Long = 0L,
    val sha256: String = "",
    val releaseNotes: List<String> = emptyList(),
    val publishedAt: String = ""
)

/**
 * update is never null; when updateAvailable is false it holds the empty defaults, such as
 * versionCode 0.
 */
@Serializable
data class AppUpdateResponse(val updateAvailable: Boolean = false, val update: AppUpdateInfo = AppUpdateInfo())

@Serializable
data class LogUploadRequest(val payload: TodoSession)

/**
 * A plan missing targetFocusMinutes reads as 180, the same default that WorkbenchStats uses.
 */
@Serializable
data class DailyPlanPayload(
    val date: String = "",
    val title: String = "",
    val topPriorities: List<String> = emptyList(),
    val targetFocusMinutes: Int = 180,
    val notes: String = ""
)

/**
 * plan is never null, whereas stats and review below are nullable, so only those two can tell a
 * missing object apart from an empty one.
 */
@Serializable
data class DailyPlanResponse(val plan: DailyPlanPayload = DailyPlanPayload())

@Serializable
data class DailyPlanSaveRequest(
    val title: String,
    val topPriorities: List<String>,
    val targetFocusMinutes: Int,
    val notes: String
)

@Serializable
data class WorkbenchStats(
    val focusMinutes: Int = 0,
    val targetFocusMinutes: Int = 180,
    val taskDone: Int = 0,
    val taskTotal: Int = 0,
    val habitDone: Int = 0,
    val habitTotal: Int = 0,
    val reviewDone: Boolean = false
)

@Serializable
data class WorkbenchStatsResponse(val stats: WorkbenchStats? = null)

@Serializable
data class WorkbenchTask(
    @Serializable(with = FlexibleStringIdSerializer::class)
    val id: String = "",
    val title: String = "",
    val status: String = "todo",
    val priority: String = "medium",
    val planDate: String = ""
)

/**
 * Carries either a single task or a list; whichever key is absent stays null or an empty list.
 */
@Serializable
data class WorkbenchTasksResponse(val task: WorkbenchTask? = null, val tasks: List<WorkbenchTask> = emptyList())

@Serializable
data class WorkbenchTaskCreateRequest(val title: String, val priority: String, val planDate: String)

/**
 * Task and habit patches send only a new status string.
 */
@Serializable
data class WorkbenchTaskPatchRequest(val status: String)

/**
 * checkins holds the dates (yyyy-MM-dd) the habit was checked in on.
 */
@Serializable
data class WorkbenchHabit(
    @Serializable(with = FlexibleStringIdSerializer::class)
    val id: String = "",
    val name: String = "",
    val frequency: String = "daily",
    val targetValue: Int = 1,
    val checkins: List<String> = emptyList()
)

@Serializable
data class WorkbenchHabitsResponse(val habits: List<WorkbenchHabit> = emptyList())

@Serializable
data class WorkbenchHabitCreateRequest(val name: String)

@Serializable
data class WorkbenchHabitCheckinRequest(val date: String)

@Serializable
data class WorkbenchHabitPatchRequest(val status: String)

/**
 * energyLevel is nullable, so having no level stays distinct from any number, including 0.
 */
@Serializable
data class ReviewPayload(
    val date: String = "",
    val summary: String = "",
    val mood: String = "",
    val energyLevel: Int? = null,
    val tomorrowPriority: String = ""
)

@Serializable
data class WorkbenchReviewResponse(val review: ReviewPayload? = null)

@Serializable
data class WorkbenchReviewSaveRequest(
    val summary: String,
    val mood: String,
    val energyLevel: Int?,
    val tomorrowPriority: String
)
