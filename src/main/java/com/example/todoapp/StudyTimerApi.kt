/*
 * Wraps each backend endpoint in a suspend function that shares one Ktor client running on OkHttp.
 * Each call builds its URL from baseUrl, adds a bearer token and a JSON Accept header through
 * authorized where the endpoint needs them, and decodes the body with the lenient json instance.
 * Because expectSuccess is on, any non-2xx response throws and reaches
 * StudyTimerResponseErrorHandler first. The backoff list, retryable status codes, connection pool
 * and requestForAttempt are internal, so per-attempt routing and retry limits are visible outside
 * this object, while the endpoint methods themselves never retry.
 */
package com.example.todoapp

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.ConnectionPool
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Protocol
import okhttp3.Request

object StudyTimerApi {
    /**
     * The decoder tolerates server drift: unknown keys are skipped, and lenient parsing accepts
     * loosely formatted JSON. coerceInputValues turns invalid values into declared defaults. With
     * explicitNulls off, missing nullable fields decode as null and null properties are left out
     * when encoding.
     */
    val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        isLenient = true
        explicitNulls = false
    }

    private const val bundledAppVersionCode = 2
    private const val bundledAppVersionName = "1.0.1"
    private const val bundledDownloadUrl =
        "https://download.studytimer.example/studytimer/android/studytimer-1.0.1.apk"
    private const val bundledPageUrl = "https://timer.studytimer.example/download/android"
    private const val bundledReleaseSizeBytes = 11_384_468L
    private val bundledReleaseNotes = listOf("优化了应用内检查更新的面板显示")
    /**
     * The arguments are positional, so their order must match the AppUpdateInfo constructor; the
     * fourth argument is false and the two empty strings fill the eighth and tenth slots.
     */
    private val bundledAppUpdate = AppUpdateInfo(
        "android",
        bundledAppVersionName,
        bundledAppVersionCode,
        false,
        bundledDownloadUrl,
        bundledPageUrl,
        bundledReleaseSizeBytes,
        "",
        bundledReleaseNotes,
        ""
    )
    // The system property studytimer.baseUrl points the base and the fallback route at another
    // server (the backend stand-in on this machine); without it the fixed URLs apply.
    private val baseUrlOverride = System.getProperty("studytimer.baseUrl")
    /**
     * Trimming the trailing slash keeps "$baseUrl/api/..." free of a double slash.
     */
    private val baseUrl = (baseUrlOverride ?: "https://timer.studytimer.example").trimEnd('/')
    /**
     * When the override is set, both trimmed values are equal, so takeIf yields null and the
     * fallback route is disabled for that run.
     */
    private val fallbackBaseUrl = (baseUrlOverride ?: "https://st-api.studytimer.example")
        .trimEnd('/')
        .takeIf { it.isNotBlank() && it != baseUrl }
    /**
     * Null when there is no fallback or it does not parse as an HTTP URL; withFallbackApiRoute
     * then returns null and requests stay on the primary host.
     */
    private val fallbackHttpUrl = fallbackBaseUrl?.toHttpUrlOrNull()
    /**
     * One entry per attempt, starting with a zero delay, so maxNetworkAttempts is 5: one first try
     * plus four retries.
     */
    internal val retryBackoffMillis = listOf(0L, 500L, 1_200L, 2_400L, 4_000L)
    internal val maxNetworkAttempts = retryBackoffMillis.size
    /**
     * Timeouts, rate limiting and gateway or edge errors in the 5xx range count as transient; any
     * other error status is not in this set.
     */
    internal val retryableHttpCodes = setOf(
        408, 425, 429,
        500, 502, 503, 504,
        520, 521, 522, 523, 524, 525, 526, 527,
        530
    )
    private val edgeOneAwareDns = EdgeOneAwareDns.create()
    /**
     * Holds up to 5 idle connections, each kept alive for 60 seconds; it is internal so
     * evictConnections and other module code can reach it.
     */
    internal val connectionPool = ConnectionPool(5, 60, TimeUnit.SECONDS)

    private val client = HttpClient(OkHttp) {
        // Makes every non-2xx status throw instead of returning, so callers that ignore the body
        // still see failures.
        expectSuccess = true
        engine {
            config {
                retryOnConnectionFailure(true)
                followRedirects(true)
                followSslRedirects(true)
                connectTimeout(8, TimeUnit.SECONDS)
                readTimeout(30, TimeUnit.SECONDS)
                writeTimeout(20, TimeUnit.SECONDS)
                // Connection pool and keep-alive
                connectionPool(connectionPool)
                // DNS and HTTP/2
                dns(edgeOneAwareDns)
                protocols(listOf(Protocol.HTTP_2, Protocol.HTTP_1_1))
                // Retries with backoff, alternating to the fallback route where allowed
                addInterceptor(StudyTimerRetryInterceptor())
            }
        }
        // The 60-second request timeout caps the whole call, including interceptor retries, while
        // connect and socket timeouts match the engine's 8 and 30 seconds.
        install(HttpTimeout) {
            requestTimeoutMillis = 60_000
            connectTimeoutMillis = 8_000
            socketTimeoutMillis = 30_000
        }
        install(ContentNegotiation) {
            json(json)
        }
        HttpResponseValidator {
            handleResponseExceptionWithRequest(StudyTimerResponseErrorHandler)
        }
    }

    /**
     * POST and PATCH are absent, so non-idempotent writes always stay on the primary host on every
     * attempt.
     */
    private val idempotentMethodsForFallback = setOf("GET", "HEAD", "PUT", "DELETE", "OPTIONS")

    /**
     * Drops all pooled connections so that later requests open fresh ones, for example after the
     * network changes.
     */
    fun evictConnections() {
        connectionPool.evictAll()
    }

    /**
     * Keeps the path, query and body and swaps only scheme, host and port. The route header marks
     * the request as rerouted.
     */
    private fun Request.withFallbackApiRoute(): Request? {
        val fallbackUrl = fallbackHttpUrl ?: return null
        val updatedUrl = url.newBuilder()
            .scheme(fallbackUrl.scheme)
            .host(fallbackUrl.host)
            .port(fallbackUrl.port)
            .build()
        return newBuilder()
            .url(updatedUrl)
            .header("X-StudyTimer-Api-Route", "fallback")
            .build()
    }

    /**
     * Picks the target for a given zero-based attempt. For a GET over five attempts, 0 to 4 go
     * primary, fallback, primary, fallback, primary; a POST stays primary at every attempt.
     */
    internal fun requestForAttempt(request: Request, attempt: Int): Request {
        // The method is upper-cased so the set lookup does not depend on case; attempt 0 always
        // uses the request as built.
        if (attempt == 0 || request.method.uppercase() !in idempotentMethodsForFallback) return request
        return when {
            // Odd attempts try the fallback host and fall back to the original request when no
            // fallback is configured.
            attempt % 2 == 1 -> request.withFallbackApiRoute() ?: request
            else -> request
        }
    }
    suspend fun signup(username: String, password: String): ApiMessageResponse =
        client.post("$baseUrl/api/auth/signup") {
            contentType(ContentType.Application.Json)
            setBody(AuthRequest(username, password))
        }.body()

    suspend fun login(username: String, password: String): AuthResponse =
        client.post("$baseUrl/api/auth/login") {
            contentType(ContentType.Application.Json)
            setBody(AuthRequest(username, password))
        }.body()

    suspend fun logout(token: String) {
        // The response body is discarded, but a non-2xx status still throws because expectSuccess
        // is on.
        client.post("$baseUrl/api/auth/logout") { authorized(token) }
    }

    suspend fun deleteAccount(token: String, password: String): ApiMessageResponse =
        client.post("$baseUrl/api/auth/delete-account") {
            authorized(token)
            contentType(ContentType.Application.Json)
            setBody(DeleteAccountRequest(password = password))
        }.body()

    suspend fun me(token: String): MembershipResponse =
        client.get("$baseUrl/api/auth/me") { authorized(token) }.body()

    suspend fun membership(token: String): MembershipResponse =
        client.get("$baseUrl/api/membership") { authorized(token) }.body()

    suspend fun redeemCard(token: String, code: String): MembershipResponse =
        client.post("$baseUrl/api/cards/redeem") {
            authorized(token)
            contentType(ContentType.Application.Json)
            setBody(RedeemCardRequest(code))
        }.body()

    suspend fun getAppUpdateInfo(): AppUpdateResponse =
        client.get("$baseUrl/api/app/update") {
            header(HttpHeaders.Accept, ContentType.Application.Json.toString())
        }.body()

    /**
     * Any failure from the live check, whether network, HTTP status or decoding, returns the
     * bundled release info with false as the first field instead of throwing.
     */
    suspend fun getAppUpdateInfoOrBundled(): AppUpdateResponse =
        runCatching { getAppUpdateInfo() }
            .getOrElse {
                AppUpdateResponse(
                    false,
                    bundledAppUpdate
                )
            }

    suspend fun parseVoiceCommand(token: String, transcript: String): VoiceCommandResponse =
        client.post("$baseUrl/api/voice/commands/parse") {
            authorized(token)
            contentType(ContentType.Application.Json)
            // The transcript is trimmed before it is sent, so surrounding whitespace never reaches
            // the parser.
            setBody(VoiceCommandRequest(transcript.trim()))
        }.body()

    suspend fun exportDailyMarkdown(token: String, date: String, obsidian: Boolean = false): String =
        client.get("$baseUrl/api/export/${if (obsidian) "obsidian" else "markdown"}?date=$date") {
            authorized(token)
            header(HttpHeaders.Accept, "text/markdown")
        }.body()

    suspend fun getWorkbenchRange(token: String, start: String, end: String): WorkbenchRangeResponse =
        client.get("$baseUrl/api/workbench/range?start=$start&end=$end") { authorized(token) }.body()

    suspend fun exportRangeArchive(token: String, part: String, start: String, end: String): String =
        client.get("$baseUrl/api/export/range/$part?start=$start&end=$end") {
            authorized(token)
            // The Accept type follows the part's suffix: "summary.md" requests text/markdown, and
            // any other name, such as "sessions.csv", requests text/csv.
            header(
                HttpHeaders.Accept,
                if (part.endsWith(".md")) "text/markdown" else "text/csv"
            )
        }.body()

    suspend fun fetchLogs(token: String): List<TodoSession> =
        client.get("$baseUrl/api/logs") { authorized(token) }.body()

    suspend fun uploadLog(token: String, payload: TodoSession) {
        client.post("$baseUrl/api/logs") {
            authorized(token)
            contentType(ContentType.Application.Json)
            // The session is wrapped in LogUploadRequest rather than posted bare.
            setBody(LogUploadRequest(payload))
        }
    }

    suspend fun deleteLog(token: String, id: String) {
        // As a DELETE, this call is eligible for fallback rerouting on odd attempts.
        client.delete("$baseUrl/api/logs/$id") {
            authorized(token)
        }
    }

    suspend fun getDailyPlan(token: String, date: String): DailyPlanResponse =
        client.get("$baseUrl/api/daily-plan?date=$date") { authorized(token) }.body()

    suspend fun saveDailyPlan(
        token: String,
        date: String,
        title: String,
        topPriorities: List<String>,
        targetFocusMinutes: Int,
        notes: String
    ): DailyPlanResponse =
        client.put("$baseUrl/api/daily-plan/$date") {
            authorized(token)
            contentType(ContentType.Application.Json)
            setBody(DailyPlanSaveRequest(title, topPriorities, targetFocusMinutes, notes = notes))
        }.body()

    suspend fun getWorkbenchStats(token: String, date: String): WorkbenchStatsResponse =
        client.get("$baseUrl/api/stats/today?date=$date") { authorized(token) }.body()

    suspend fun getTasks(token: String, date: String): WorkbenchTasksResponse =
        client.get("$baseUrl/api/tasks?planDate=$date") { authorized(token) }.body()

    suspend fun createTask(token: String, date: String, title: String, priority: String): WorkbenchTasksResponse =
        client.post("$baseUrl/api/tasks") {
            authorized(token)
            contentType(ContentType.Application.Json)
            setBody(WorkbenchTaskCreateRequest(title = title, priority = priority, planDate = date))
        }.body()

    suspend fun updateTaskStatus(token: String, taskId: String, status: String): WorkbenchTasksResponse =
        client.patch("$baseUrl/api/tasks/$taskId") {
            authorized(token)
            contentType(ContentType.Application.Json)
            setBody(WorkbenchTaskPatchRequest(status = status))
        }.body()

    suspend fun deleteTask(token: String, taskId: String): ApiMessageResponse =
        client.delete("$baseUrl/api/tasks/$taskId") {
            authorized(token)
        }.body()

    suspend fun getHabits(token: String): WorkbenchHabitsResponse =
        client.get("$baseUrl/api/habits") { authorized(token) }.body()

    suspend fun createHabit(token: String, name: String): WorkbenchHabitsResponse =
        client.post("$baseUrl/api/habits") {
            authorized(token)
            contentType(ContentType.Application.Json)
            setBody(WorkbenchHabitCreateRequest(name = name))
        }.body()

    suspend fun checkinHabit(token: String, habitId: String, date: String): WorkbenchHabitsResponse =
        client.post("$baseUrl/api/habits/$habitId/checkins") {
            authorized(token)
            contentType(ContentType.Application.Json)
            setBody(WorkbenchHabitCheckinRequest(date = date))
        }.body()

    suspend fun archiveHabit(token: String, habitId: String): WorkbenchHabitsResponse =
        client.patch("$baseUrl/api/habits/$habitId") {
            authorized(token)
            contentType(ContentType.Application.Json)
            setBody(WorkbenchHabitPatchRequest(status = "archived"))
        }.body()

    suspend fun getReview(token: String, date: String): WorkbenchReviewResponse =
        client.get("$baseUrl/api/reviews/$date") { authorized(token) }.body()

    suspend fun saveReview(
        token: String,
        date: String,
        summary: String,
        mood: String,
        energyLevel: Int?,
        tomorrowPriority: String
    ): WorkbenchReviewResponse =
        client.put("$baseUrl/api/reviews/$date") {
            authorized(token)
            contentType(ContentType.Application.Json)
            setBody(
                WorkbenchReviewSaveRequest(
                    summary = summary,
                    mood = mood,
                    energyLevel = energyLevel,
                    tomorrowPriority = tomorrowPriority
                )
            )
        }.body()

    /**
     * Shared by all token-protected calls; an endpoint that adds its own Accept header afterwards
     * appends to this one rather than replacing it.
     */
    private fun HttpRequestBuilder.authorized(token: String) {
        bearerAuth(token)
        header(HttpHeaders.Accept, ContentType.Application.Json.toString())
    }
}
