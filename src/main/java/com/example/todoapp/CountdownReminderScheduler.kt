/*
 * Schedules and cancels exact wall-clock alarms that broadcast to CountdownReminderReceiver for a
 * countdown session. Each session gets an optional early reminder before its target end time and
 * one alarm at the end. Each alarm's PendingIntent is keyed by the session key and the alarm type,
 * so cancel can rebuild identical intents to remove them. Settings and per-session state are read
 * from and reset through CountdownReminderPreferences.
 */
package com.example.todoapp

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.time.Instant

object CountdownReminderScheduler {
    /**
     * exactScheduled is true only when every target was set. scheduledCount counts the alarms set
     * before any failure, and reason is null on success.
     */
    data class ScheduleResult(
        val exactScheduled: Boolean,
        val scheduledCount: Int,
        val reason: String? = null
    )

    const val TYPE_PRE = "pre"
    const val TYPE_END = "end"

    /**
     * The key changes whenever the end time changes: id 7 ending at T gives "7:T", and a missing
     * end time gives "7:".
     */
    fun sessionKey(session: TodoSession): String = "${session.id}:${session.targetEndTime.orEmpty()}"

    fun canScheduleExact(context: Context): Boolean {
        // Before Android 12, exact alarms need no runtime grant, so this returns true there; a
        // missing alarm service counts as not allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        val manager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return false
        return manager.canScheduleExactAlarms()
    }

    fun schedule(context: Context, session: TodoSession, resetState: Boolean = true): ScheduleResult {
        if (session.timingMode == "countup" || !CountdownReminderPreferences.isEnabled(context)) {
            return ScheduleResult(false, 0, "提醒未启用")
        }

        val targetEnd = parseInstant(session.targetEndTime)
            ?: return ScheduleResult(false, 0, "缺少有效截止时间")

        val now = Instant.now()
        if (!targetEnd.isAfter(now)) {
            return ScheduleResult(false, 0, "截止时间已过")
        }

        val key = sessionKey(session)
        // The reset runs before the permission check, so stored state is cleared even when no
        // alarm is then set.
        if (resetState) {
            CountdownReminderPreferences.resetSession(context, key)
        }

        if (!canScheduleExact(context)) {
            return ScheduleResult(false, 0, "未获得精确闹钟权限")
        }

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            ?: return ScheduleResult(false, 0, "系统闹钟服务不可用")

        val advanceMinutes = CountdownReminderPreferences.getAdvanceMinutes(context)
        val preReminderAt = targetEnd.minusSeconds(advanceMinutes.toLong() * 60L)
        // The early reminder is dropped once its time has passed. With a 10:30 end and 15 minutes
        // of advance it fires at 10:15, but if it is already 10:20 only the end alarm is set.
        val targets = listOfNotNull(
            preReminderAt.takeIf { it.isAfter(now) }?.let { TYPE_PRE to it },
            TYPE_END to targetEnd
        )

        var scheduledCount = 0
        return try {
            targets.forEach { (type, triggerAt) ->
                scheduleExact(
                    alarmManager = alarmManager,
                    triggerAtMillis = triggerAt.toEpochMilli(),
                    pendingIntent = pendingIntent(context, session, key, type, advanceMinutes)
                )
                scheduledCount++
            }
            ScheduleResult(true, scheduledCount)
        } catch (error: SecurityException) {
            ScheduleResult(false, scheduledCount, "精确闹钟权限已被撤销")
        }
    }

    fun cancel(context: Context, session: TodoSession) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val key = sessionKey(session)
        val advanceMinutes = CountdownReminderPreferences.getAdvanceMinutes(context)
        // Matching ignores intent extras, so the advance minutes need not equal the scheduled
        // ones. The session must still carry the same id and end time that were used when
        // scheduling.
        listOf(TYPE_PRE, TYPE_END).forEach { type ->
            alarmManager.cancel(pendingIntent(context, session, key, type, advanceMinutes))
        }
    }

    private fun scheduleExact(
        alarmManager: AlarmManager,
        triggerAtMillis: Long,
        pendingIntent: PendingIntent
    ) {
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent)
    }

    private fun pendingIntent(
        context: Context,
        session: TodoSession,
        sessionKey: String,
        type: String,
        advanceMinutes: Int
    ): PendingIntent {
        val intent = Intent(context, CountdownReminderReceiver::class.java).apply {
            action = "${context.packageName}.COUNTDOWN_REMINDER.$type.$sessionKey"
            putExtra("countdown_session_key", sessionKey)
            putExtra("countdown_reminder_type", type)
            putExtra("countdown_task_name", session.task.orEmpty())
            putExtra("countdown_advance_minutes", advanceMinutes)
        }
        // The request code is the hash of key and type with the sign bit cleared, so it is never
        // negative. FLAG_UPDATE_CURRENT replaces the extras when the same alarm is rescheduled.
        return PendingIntent.getBroadcast(
            context,
            "$sessionKey:$type".hashCode() and 0x7fffffff,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
