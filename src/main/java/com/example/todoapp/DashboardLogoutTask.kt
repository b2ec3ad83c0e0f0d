/*
 * Logs the user out: if an access token exists it first asks the server to end that session, then
 * clears stored auth, hides the user menu and runs the logout callback.
 */
package com.example.todoapp

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class DashboardLogoutTask(
    private val onLogout: () -> Unit,
    private val showUserMenuDialog: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val activeToken = SessionManager.getAccessToken()
        if (activeToken == null) {
            SessionManager.clearAuth()
            showUserMenuDialog.value = false
            onLogout()
            return
        }
        // Any failure here is swallowed, so the local logout below still completes.
        runCatching { StudyTimerApi.logout(activeToken) }
        SessionManager.clearAuth()
        showUserMenuDialog.value = false
        onLogout()
    }
}
