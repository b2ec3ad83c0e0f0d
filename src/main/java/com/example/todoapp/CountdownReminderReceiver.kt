package com.example.todoapp

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

/**
 * Receives the alarms CountdownReminderScheduler sets and posts the reminder they describe, once
 * per session key and type.
 */
class CountdownReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val sessionKey = intent.getStringExtra("countdown_session_key") ?: return
        val type = intent.getStringExtra("countdown_reminder_type") ?: return
        postReminder(
            context,
            sessionKey,
            type,
            intent.getStringExtra("countdown_task_name").orEmpty(),
            intent.getIntExtra("countdown_advance_minutes", CountdownReminderPreferences.getAdvanceMinutes(context))
        )
    }

    companion object {
        private const val CHANNEL_ID = "countdown_reminders"

        /**
         * Posts the pre or end reminder unless this session already had it; FocusTimerService
         * uses it too when no exact alarm was set.
         */
        fun postReminder(context: Context, sessionKey: String, type: String, taskName: String, advanceMinutes: Int) {
            if (!CountdownReminderPreferences.markFired(context, sessionKey, type)) return
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "倒计时提醒", NotificationManager.IMPORTANCE_HIGH))
            val task = taskName.ifBlank { "当前任务" }
            val text = if (type == CountdownReminderScheduler.TYPE_PRE) {
                "「$task」还有 $advanceMinutes 分钟到点"
            } else {
                "「$task」的倒计时已到点"
            }
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle("倒计时提醒")
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .build()
            manager.notify("$sessionKey:$type".hashCode(), notification)
        }
    }
}
