/*
 * Robolectric tests for the foreground focus service, its floating timer overlay and the countdown
 * reminders. Each test builds FocusTimerService with the intent that starts focus, then reads the
 * shadowed NotificationManager, WindowManager and AlarmManager. Reminders come from two places.
 * The service's once-a-second tick gives them when exact alarms are not scheduled, and
 * CountdownReminderReceiver gives them when alarms fire. CountdownReminderPreferences records
 * which reminder of a session key has fired, and the receiver test relies on that to post only
 * once.
 */
package com.example.todoapp

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class FocusServiceTest {
    /**
     * Resets app state as each test instance is created, before any field below reads
     * notifications.
     */
    private val app = TestBackend.app.also { TestBackend.resetApp() }
    /**
     * A getter, so every read sees the notifications posted so far.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
    /**
     * The text of each posted notification, used to match reminder wording exactly.
     */
    private fun texts() = notifications.map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }

    /** The intent FocusScreen sends when focus starts. */
    private fun focusIntent(mode: String, target: Instant?, exactScheduled: Boolean) = Intent(app, FocusTimerService::class.java).apply {
        putExtra("TASK_NAME", "Essay")
        putExtra("TARGET_TIME", target?.toString())
        putExtra("START_TIME", Instant.now().toString())
        putExtra("TIMING_MODE", mode)
        // The key joins a fixed id with the target instant, or with nothing for count-up, e.g. s1:
        // followed by the ISO target.
        putExtra("SESSION_KEY", "s1:${target ?: ""}")
        // A five-minute advance: a target 302 seconds away reaches its pre-reminder point after
        // about 2 seconds.
        putExtra("ADVANCE_MINUTES", 5)
        putExtra("EXACT_REMINDERS_SCHEDULED", exactScheduled)
    }

    /**
     * Sleeps past a real second, then idles the looper by one second so the service's next tick
     * runs.
     */
    private fun nextSecond() {
        Thread.sleep(1_050)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** Lets the service tick once a second, for at most four seconds, until the reminder is posted. */
    private fun ticksUntil(reminder: String) {
        // Stops ticking once the text appears. The assertion message lists every text posted, to
        // show what arrived instead.
        repeat(4) { if (reminder !in texts()) nextSecond() }
        assertTrue(texts().toString(), reminder in texts())
    }

    @Test
    fun serviceRunsInTheForegroundWithTaskAndTimerUntilStopped() {
        val controller = Robolectric.buildService(FocusTimerService::class.java, focusIntent("countup", null, false)).create().startCommand(0, 1)
        // Runs pending main-looper work before the foreground notification is read.
        shadowOf(Looper.getMainLooper()).idle()

        val foreground = shadowOf(controller.get()).lastForegroundNotification
        assertEquals("Essay", foreground.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // A count-up session at zero elapsed shows 00:00.
        assertEquals("已专注 00:00", foreground.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertTrue(FocusTimerService.isTimerRunning())

        controller.destroy()
        // Destroying the service clears the running flag.
        assertFalse(FocusTimerService.isTimerRunning())
    }

    @Test
    fun activityVisibilityHidesAndShowsTheFloatingTimerWhereOverlaysAreAllowed() {
        ShadowSettings.setCanDrawOverlays(true)
        val controller = Robolectric.buildService(FocusTimerService::class.java, focusIntent("countup", null, false)).create().startCommand(0, 1)
        val service = controller.get()
        // Starting and then stopping the activity sends HIDE and then SHOW to the service. The
        // sequence drains every recorded service start in order.
        Robolectric.buildActivity(MainActivity::class.java).setup().stop().destroy()
        val sent = generateSequence { shadowOf(app).nextStartedService }.toList()
        assertEquals(listOf("HIDE", "SHOW"), sent.map { it.action })

        val overlays = { Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(Context.WINDOW_SERVICE)).views.size }
        // Feeding SHOW back adds one overlay view, and HIDE removes it again.
        service.onStartCommand(sent[1], 0, 2)
        assertEquals(1, overlays())
        service.onStartCommand(sent[0], 0, 3)
        assertEquals(0, overlays())

        // Once overlay permission is withdrawn, SHOW adds no view.
        ShadowSettings.setCanDrawOverlays(false)
        service.onStartCommand(sent[1], 0, 4)
        assertEquals(0, overlays())
        controller.destroy()
    }

    @Test
    fun withoutExactAlarmsTheServiceGivesThePreAndEndReminders() {
        // 302 seconds minus the 300-second advance puts the pre-reminder about 2 seconds away,
        // inside the four ticks allowed.
        val pre = Robolectric.buildService(FocusTimerService::class.java, focusIntent("countdown", Instant.now().plusSeconds(302), false)).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        ticksUntil("「Essay」还有 5 分钟到点")
        pre.destroy()

        // A target 2 seconds away lets the end reminder arrive within the four ticks.
        val end = Robolectric.buildService(FocusTimerService::class.java, focusIntent("countdown", Instant.now().plusSeconds(2), false)).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        ticksUntil("「Essay」的倒计时已到点")
        end.destroy()
    }

    @Test
    fun withExactAlarmsScheduledTheServiceLeavesRemindersToTheAlarms() {
        // 301 seconds is 1 second before the pre-reminder point, so three ticks pass it. With
        // exact alarms flagged, no reminder text may appear.
        val service = Robolectric.buildService(FocusTimerService::class.java, focusIntent("countdown", Instant.now().plusSeconds(301), true)).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        repeat(3) { nextSecond() }
        assertFalse(texts().toString(), texts().any { "到点" in it })
        service.destroy()
    }

    @Test
    fun scheduledAlarmReachesTheReceiverWhichPostsItOnce() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val session = TodoSession(id = "42", task = "Essay", timingMode = "countdown", targetEndTime = Instant.now().plusSeconds(3600).toString())
        // With exact alarms allowed and an hour left, both the pre and end alarms are scheduled.
        val result = CountdownReminderScheduler.schedule(app, session)
        assertEquals(2, result.scheduledCount)

        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
        // The earliest alarm is the pre-reminder. Its PendingIntent's saved intent is handed
        // straight to the receiver.
        val preAlarm = alarms.minByOrNull { it.triggerAtTime }!!
        val intent = shadowOf(preAlarm.operation).savedIntent
        // Delivering the same intent twice checks that the fired mark limits it to one
        // notification.
        repeat(2) { CountdownReminderReceiver().onReceive(app, intent) }

        assertEquals(listOf("「Essay」还有 5 分钟到点"), texts())
    }

    @Test
    fun resetSessionLetsTheReminderFireAgainAndDisabledRemindersScheduleNothing() {
        // markFired returns true only the first time for a key and type, and resetSession makes it
        // true again.
        assertTrue(CountdownReminderPreferences.markFired(app, "k", CountdownReminderScheduler.TYPE_END))
        assertFalse(CountdownReminderPreferences.markFired(app, "k", CountdownReminderScheduler.TYPE_END))
        CountdownReminderPreferences.resetSession(app, "k")
        assertTrue(CountdownReminderPreferences.markFired(app, "k", CountdownReminderScheduler.TYPE_END))

        // Five minutes is the stored advance before anything sets it.
        assertEquals(5, CountdownReminderPreferences.getAdvanceMinutes(app))
        CountdownReminderPreferences.setEnabled(app, false)
        val session = TodoSession(id = "43", timingMode = "countdown", targetEndTime = Instant.now().plusSeconds(3600).toString())
        // With reminders disabled, schedule reports zero alarms even with an hour left.
        assertEquals(0, CountdownReminderScheduler.schedule(app, session).scheduledCount)
    }
}
