/*
 * A start intent copies the session's extras into fields, posts the ongoing notification with
 * startForeground and begins a one-second ticker on the main looper, while "SHOW" and "HIDE"
 * intents add or remove the floating TextView. Each tick rebuilds the notification under the same
 * ID and refreshes the overlay text. For countdowns without exact alarms, it also compares this
 * tick's remaining seconds with the previous tick's to decide whether to post reminders. The
 * companion's running flag is set in start and cleared in onDestroy; it gates showOverlay and is
 * what isTimerRunning reports.
 */
package com.example.todoapp

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import androidx.core.app.NotificationCompat
import java.time.Instant

/**
 * Keeps the focus timer alive in the foreground: a notification with the task and its timer, a
 * floating timer over other apps while the app is not visible (where overlays are allowed), and
 * the countdown reminders when no exact alarm was scheduled for them.
 */
class FocusTimerService : Service() {
    /**
     * The main looper keeps every tick and every overlay change on the UI thread that created the
     * view.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var taskName = ""
    private var startTime: String? = null
    private var targetTime: String? = null
    private var countUp = true
    private var sessionKey = ""
    private var advanceMinutes = 5
    private var exactRemindersScheduled = false
    /**
     * Remaining seconds at the previous countdown tick; reset to null on each start, so the first
     * tick has no earlier value to compare with.
     */
    private var previousRemainingSeconds: Long? = null
    private var overlayView: TextView? = null

    /**
     * Reposts itself after each run, so it keeps going until removeCallbacks drops it; the gap
     * between runs is one second plus tick's own time.
     */
    private val ticker = object : Runnable {
        override fun run() {
            tick()
            handler.postDelayed(this, 1_000)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * A null intent, which a START_STICKY restart can deliver, falls into the else branch but
     * starts nothing.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "HIDE" -> removeOverlay()
            "SHOW" -> showOverlay()
            else -> if (intent != null) start(intent)
        }
        return START_STICKY
    }

    private fun start(intent: Intent) {
        taskName = intent.getStringExtra("TASK_NAME").orEmpty()
        startTime = intent.getStringExtra("START_TIME")
        targetTime = intent.getStringExtra("TARGET_TIME")
        // For example, mode "countdown" with a target that does not parse still counts up.
        countUp = isCountUpTimer(intent.getStringExtra("TIMING_MODE"), targetTime)
        sessionKey = intent.getStringExtra("SESSION_KEY").orEmpty()
        advanceMinutes = intent.getIntExtra("ADVANCE_MINUTES", 5)
        exactRemindersScheduled = intent.getBooleanExtra("EXACT_REMINDERS_SCHEDULED", false)
        previousRemainingSeconds = null
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Low importance, together with setOnlyAlertOnce, keeps the per-second notification
        // updates silent.
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "专注计时", NotificationManager.IMPORTANCE_LOW))
        startForeground(NOTIFICATION_ID, buildNotification(currentText()))
        running = true
        // Removing first means a repeated start intent restarts the ticker instead of running two,
        // which would tick twice a second.
        handler.removeCallbacks(ticker)
        handler.post(ticker)
    }

    private fun currentText(): String = focusTimerText(startTime, targetTime, countUp, Instant.now())

    private fun buildNotification(timerText: String) =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(taskName.ifBlank { "专注中" })
            .setContentText(if (countUp) "已专注 $timerText" else "剩余 $timerText")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    this, 0, Intent(this, MainActivity::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
            .build()

    private fun tick() {
        val text = currentText()
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(NOTIFICATION_ID, buildNotification(text))
        overlayView?.text = text
        val target = parseInstant(targetTime)
        // The notification and overlay above update for every timer; the reminder checks only run
        // for countdowns with a parseable target whose reminders were not scheduled as exact
        // alarms.
        if (countUp || exactRemindersScheduled || target == null) return
        val remaining = target.epochSecond - Instant.now().epochSecond
        val previous = previousRemainingSeconds
        // Stored before the preference check, so turning reminders on mid-session compares against
        // a real value rather than null.
        previousRemainingSeconds = remaining
        if (!CountdownReminderPreferences.isEnabled(this)) return
        // Lead time in seconds: the default of 5 minutes gives 300.
        if (shouldFireCountdownPreReminder(previous, remaining, advanceMinutes * 60L)) {
            CountdownReminderReceiver.postReminder(this, sessionKey, CountdownReminderScheduler.TYPE_PRE, taskName, advanceMinutes)
        }
        if (shouldFireCountdownEndReminder(previous, remaining)) {
            CountdownReminderReceiver.postReminder(this, sessionKey, CountdownReminderScheduler.TYPE_END, taskName, advanceMinutes)
        }
    }

    private fun showOverlay() {
        // No second overlay, none while no timer runs, and none without the overlay permission
        // that TYPE_APPLICATION_OVERLAY needs.
        if (overlayView != null || !running || !Settings.canDrawOverlays(this)) return
        val view = TextView(this).apply {
            text = currentText()
            textSize = 18f
            setTextColor(0xFFFFFFFF.toInt())
            setBackgroundColor(0xCC3498DB.toInt())
            setPadding(24, 12, 24, 12)
        }
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.TOP or Gravity.END }
        (getSystemService(Context.WINDOW_SERVICE) as WindowManager).addView(view, params)
        // Kept only after addView succeeds, so removeOverlay never removes a view that was not
        // added.
        overlayView = view
    }

    private fun removeOverlay() {
        val view = overlayView ?: return
        (getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(view)
        overlayView = null
    }

    override fun onDestroy() {
        handler.removeCallbacks(ticker)
        removeOverlay()
        running = false
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "focus_timer"
        private const val NOTIFICATION_ID = 1001
        /**
         * Volatile so that other threads calling isTimerRunning see the main thread's writes.
         */
        @Volatile
        private var running = false

        fun isTimerRunning(): Boolean = running
    }
}
