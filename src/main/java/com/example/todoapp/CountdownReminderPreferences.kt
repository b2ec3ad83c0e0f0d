package com.example.todoapp

import android.content.Context
import android.content.SharedPreferences

/**
 * Countdown reminder settings kept on this device: whether reminders are on, how many minutes
 * ahead the early one comes, and which reminders each session has already had.
 */
object CountdownReminderPreferences {
    private const val PREFS_NAME = "countdown_reminder_prefs"
    private const val ENABLED_KEY = "enabled"
    private const val ADVANCE_MINUTES_KEY = "advance_minutes"
    private const val DEFAULT_ADVANCE_MINUTES = 5

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun isEnabled(context: Context): Boolean = prefs(context).getBoolean(ENABLED_KEY, true)

    fun setEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(ENABLED_KEY, enabled).apply()
    }

    fun getAdvanceMinutes(context: Context): Int =
        prefs(context).getInt(ADVANCE_MINUTES_KEY, DEFAULT_ADVANCE_MINUTES)

    fun setAdvanceMinutes(context: Context, minutes: Int) {
        prefs(context).edit().putInt(ADVANCE_MINUTES_KEY, minutes).apply()
    }

    /**
     * Records that the reminder of this type fired for the session; false when it already had.
     */
    fun markFired(context: Context, sessionKey: String, type: String): Boolean {
        val key = firedKey(sessionKey, type)
        if (prefs(context).getBoolean(key, false)) return false
        prefs(context).edit().putBoolean(key, true).apply()
        return true
    }

    fun resetSession(context: Context, sessionKey: String) {
        prefs(context).edit()
            .remove(firedKey(sessionKey, CountdownReminderScheduler.TYPE_PRE))
            .remove(firedKey(sessionKey, CountdownReminderScheduler.TYPE_END))
            .apply()
    }

    private fun firedKey(sessionKey: String, type: String) = "fired:$sessionKey:$type"
}
