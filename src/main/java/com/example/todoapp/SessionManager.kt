package com.example.todoapp

import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object SessionManager {
    private const val PREFS_NAME = "todo_session_prefs"
    private const val ACCESS_TOKEN_KEY = "tencent_access_token"
    private const val TOKEN_EXPIRES_AT_KEY = "tencent_token_expires_at"
    private const val LEGACY_ACCESS_TOKEN_KEY = "worker_access_token"
    private const val LEGACY_TOKEN_EXPIRES_AT_KEY = "worker_token_expires_at"
    private const val USER_KEY = "tencent_user"
    private const val MEMBERSHIP_KEY = "tencent_membership"
    private const val LEGACY_USER_KEY = "worker_user"
    private const val LEGACY_MEMBERSHIP_KEY = "worker_membership"

    /**
     * Set once by init; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        if (!::prefs.isInitialized) {
            prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        }
    }

    // The "auth" screen is never remembered.
    var currentScreen: String
        get() = prefs.getString("current_screen", "dashboard") ?: "dashboard"
        set(value) {
            // Writes of "auth" are dropped, so the getter returns the last other screen, or
            // "dashboard" if none was saved.
            if (value != "auth") {
                prefs.edit().putString("current_screen", value).apply()
            }
        }

    var activeSession: TodoSession?
        get() {
            val raw = prefs.getString("active_session", null) ?: return null
            return try {
                Json.decodeFromString<TodoSession>(raw)
            } catch (_: Exception) {
                null
            }
        }
        set(value) {
            // A null session stores a null string, which SharedPreferences treats as removing the
            // key, so the getter then returns null.
            val raw = value?.let { Json.encodeToString(it) }
            prefs.edit().putString("active_session", raw).apply()
        }

    // ---- Review input drafts ----
    var reviewType: String
        get() = prefs.getString("review_type", "finish") ?: "finish"
        set(value) = prefs.edit().putString("review_type", value).apply()

    var reviewActual: String
        get() = prefs.getString("review_actual", "") ?: ""
        set(value) = prefs.edit().putString("review_actual", value).apply()

    var reviewAbortReason: String
        get() = prefs.getString("review_abort", "") ?: ""
        set(value) = prefs.edit().putString("review_abort", value).apply()

    var reviewGapCause: String
        get() = prefs.getString("review_gap", "") ?: ""
        set(value) = prefs.edit().putString("review_gap", value).apply()

    var reviewNextStep: String
        get() = prefs.getString("review_next", "") ?: ""
        set(value) = prefs.edit().putString("review_next", value).apply()

    var reviewMetExpectation: Boolean
        get() = prefs.getBoolean("review_met", true)
        set(value) = prefs.edit().putBoolean("review_met", value).apply()

    /**
     * The current key wins, and the older key is read only when the current one is absent.
     */
    fun getAccessToken(): String? =
        prefs.getString(ACCESS_TOKEN_KEY, null) ?: prefs.getString(LEGACY_ACCESS_TOKEN_KEY, null)

    fun setAccessToken(token: String?) {
        prefs.edit().apply {
            // Null, empty or blank tokens clear both keys, so isLoggedIn then returns false.
            if (token.isNullOrBlank()) {
                remove(ACCESS_TOKEN_KEY)
                remove(LEGACY_ACCESS_TOKEN_KEY)
            } else {
                putString(ACCESS_TOKEN_KEY, token)
                remove(LEGACY_ACCESS_TOKEN_KEY)
            }
        }.apply()
    }

    /**
     * The inner getLong supplies the default, so the lookup order is the current key, then the
     * older key, then 0.
     */
    fun getTokenExpiresAt(): Long = prefs.getLong(
        TOKEN_EXPIRES_AT_KEY,
        prefs.getLong(LEGACY_TOKEN_EXPIRES_AT_KEY, 0L),
    )

    fun setTokenExpiresAt(expiresAt: Long) {
        prefs.edit().putLong(TOKEN_EXPIRES_AT_KEY, expiresAt).remove(LEGACY_TOKEN_EXPIRES_AT_KEY).apply()
    }

    fun getCurrentUser(): StudyTimerUser? {
        // Reads the current key, then the older one; JSON that fails to decode returns null.
        val raw = prefs.getString(USER_KEY, null) ?: prefs.getString(LEGACY_USER_KEY, null) ?: return null
        return runCatching { StudyTimerApi.json.decodeFromString<StudyTimerUser>(raw) }.getOrNull()
    }

    fun getCurrentMembership(): StudyTimerMembership? {
        val raw = prefs.getString(MEMBERSHIP_KEY, null)
            ?: prefs.getString(LEGACY_MEMBERSHIP_KEY, null)
            ?: return null
        return runCatching { StudyTimerApi.json.decodeFromString<StudyTimerMembership>(raw) }.getOrNull()
    }

    fun setCurrentUser(user: StudyTimerUser?) {
        prefs.edit().apply {
            if (user == null) {
                remove(USER_KEY)
                remove(LEGACY_USER_KEY)
            } else {
                putString(USER_KEY, StudyTimerApi.json.encodeToString(user))
                remove(LEGACY_USER_KEY)
            }
        }.apply()
    }

    fun setCurrentMembership(membership: StudyTimerMembership?) {
        prefs.edit().apply {
            if (membership == null) {
                remove(MEMBERSHIP_KEY)
                remove(LEGACY_MEMBERSHIP_KEY)
            } else {
                putString(MEMBERSHIP_KEY, StudyTimerApi.json.encodeToString(membership))
                remove(LEGACY_MEMBERSHIP_KEY)
            }
        }.apply()
    }

    /**
     * Only checks that a token is present; the stored expiry is not consulted.
     */
    fun isLoggedIn(): Boolean = !getAccessToken().isNullOrBlank()

    fun saveAuthSession(response: AuthResponse) {
        // Each setter commits its own edit, so the four values are saved by separate apply calls.
        setAccessToken(response.accessToken)
        // A missing expiry is stored as 0, the same value getTokenExpiresAt returns when nothing
        // is stored.
        setTokenExpiresAt(response.expiresAt ?: 0L)
        setCurrentUser(response.user)
        setCurrentMembership(response.membership)
    }

    fun updateMembership(membership: StudyTimerMembership?) {
        setCurrentMembership(membership)
    }

    fun updateUser(user: StudyTimerUser?) {
        setCurrentUser(user)
    }

    /**
     * Removes only auth keys; the current screen, active session and review drafts stay.
     */
    fun clearAuth() {
        prefs.edit()
            .remove(ACCESS_TOKEN_KEY)
            .remove(TOKEN_EXPIRES_AT_KEY)
            .remove(USER_KEY)
            .remove(MEMBERSHIP_KEY)
            .remove(LEGACY_ACCESS_TOKEN_KEY)
            .remove(LEGACY_TOKEN_EXPIRES_AT_KEY)
            .remove(LEGACY_USER_KEY)
            .remove(LEGACY_MEMBERSHIP_KEY)
            .apply()
    }

    /**
     * review_type is kept, so the next draft starts with the last chosen type; removing review_met
     * makes its getter default to true.
     */
    fun clearReviewDrafts() {
        prefs.edit()
            .remove("review_actual")
            .remove("review_abort")
            .remove("review_gap")
            .remove("review_next")
            .remove("review_met")
            .apply()
    }
}
