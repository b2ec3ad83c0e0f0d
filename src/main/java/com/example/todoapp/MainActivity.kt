/*
 * Runs a Compose UI that switches among four screens by a string held in remembered state, and
 * mirrors the current screen, active session and review type into SessionManager so that
 * initialScreen can restore them when the activity is created again. The onStart and onStop
 * callbacks update AppState and, while a timer runs, send "HIDE" or "SHOW" to FocusTimerService. A
 * connectivity callback is registered in onCreate and unregistered in onDestroy, and it evicts
 * StudyTimerApi connections on each network change. Graph.provide and SessionManager.init run
 * before setContent because the first composition reads SessionManager.
 */
package com.example.todoapp

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

class MainActivity : ComponentActivity() {
    /**
     * Holds the registered callback so onDestroy can unregister that same instance. It stays null
     * if registration threw, and onDestroy then returns early.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    override fun onStart() {
        super.onStart()
        AppState.foreground = true
        // Changes on every onStart, even when the foreground flag was already true, so each return
        // to the foreground is counted separately.
        AppState.foregroundResumeTick += 1
        // The service gets "HIDE" when the activity becomes visible and "SHOW" when it stops, and
        // only while a timer is running.
        if (FocusTimerService.isTimerRunning()) {
            sendServiceVisibilityAction("HIDE")
        }
    }

    override fun onStop() {
        super.onStop()
        AppState.foreground = false
        if (FocusTimerService.isTimerRunning()) {
            sendServiceVisibilityAction("SHOW")
        }
    }

    private fun sendServiceVisibilityAction(actionStr: String) {
        val intent = Intent(this, FocusTimerService::class.java)
        intent.action = actionStr
        // Any exception from startService is swallowed. A refused start leaves the service as it
        // was, and the lifecycle callback still completes.
        try {
            startService(intent)
        } catch (_: Exception) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        registerNetworkCallback()

        // Must come before setContent, because initialScreen and the remembered states read
        // SessionManager during the first composition.
        Graph.provide(this)
        SessionManager.init(this)

        setContent {
            MaterialTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // Each remember initialiser runs once for this composition, so later changes
                    // go only through these states. The effects below write those changes back to
                    // SessionManager.
                    val currentScreen = remember { mutableStateOf(initialScreen()) }
                    val activeSession = remember { mutableStateOf<TodoSession?>(SessionManager.activeSession) }
                    val reviewType = remember { mutableStateOf(SessionManager.reviewType) }

                    LaunchedEffect(currentScreen.value) {
                        // "auth" is never stored. The stored value keeps the last real screen,
                        // which initialScreen can return to after login.
                        if (currentScreen.value != "auth") {
                            SessionManager.currentScreen = currentScreen.value
                        }
                    }

                    LaunchedEffect(activeSession.value) {
                        SessionManager.activeSession = activeSession.value
                    }

                    LaunchedEffect(reviewType.value) {
                        SessionManager.reviewType = reviewType.value
                    }

                    when (currentScreen.value) {
                        "auth" -> {
                            AuthScreen(
                                onAuthenticated = {
                                    currentScreen.value = initialScreen()
                                }
                            )
                        }
                        "dashboard" -> {
                            DashboardScreen(
                                onNavigateToFocus = { session ->
                                    activeSession.value = session
                                    currentScreen.value = "focus"
                                },
                                onLogout = {
                                    SessionManager.clearAuth()
                                    currentScreen.value = "auth"
                                }
                            )
                        }
                        "focus" -> {
                            // With a null session this branch draws nothing, so the focus screen
                            // needs activeSession set first, as onNavigateToFocus does.
                            val session = activeSession.value
                            if (session != null) {
                                FocusScreen(
                                    session = session,
                                    onNavigateToReview = { finishedSession, stopType ->
                                        activeSession.value = finishedSession
                                        reviewType.value = stopType
                                        currentScreen.value = "review"
                                    }
                                )
                            }
                        }
                        "review" -> {
                            val session = activeSession.value
                            if (session != null) {
                                ReviewScreen(
                                    session = session,
                                    reviewType = reviewType.value,
                                    onFinish = {
                                        SessionManager.clearReviewDrafts()
                                        activeSession.value = null
                                        currentScreen.value = "dashboard"
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Falls back to "dashboard" when the stored screen needs a session that is gone. For example,
     * a stored "review" with a null activeSession gives "dashboard", while a logged-out user
     * always gets "auth".
     */
    private fun initialScreen(): String {
        if (!SessionManager.isLoggedIn()) return "auth"

        return when (SessionManager.currentScreen) {
            "focus" -> if (SessionManager.activeSession != null) "focus" else "dashboard"
            "review" -> if (SessionManager.activeSession != null) "review" else "dashboard"
            else -> "dashboard"
        }
    }

    private fun registerNetworkCallback() {
        try {
            // A failed cast returns early without registering, and networkCallback stays null.
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            // Drop pooled connections whenever the network changes
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    StudyTimerApi.evictConnections()
                }

                override fun onLost(network: Network) {
                    StudyTimerApi.evictConnections()
                }

                override fun onCapabilitiesChanged(
                    network: Network,
                    capabilities: NetworkCapabilities
                ) {
                    StudyTimerApi.evictConnections()
                }
            }
            cm.registerNetworkCallback(request, callback)
            // Assigned only after registerNetworkCallback returns, so a callback whose
            // registration threw is never later unregistered.
            networkCallback = callback
        } catch (_: Exception) {
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Nothing to unregister if registration never succeeded. Failures during unregistering
            // are ignored.
            val callback = networkCallback ?: return
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
            cm.unregisterNetworkCallback(callback)
        } catch (_: Exception) {
        }
    }
}
