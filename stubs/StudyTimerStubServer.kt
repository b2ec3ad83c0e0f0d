// Stand-in for the app's backend (shared/API.md): a small in-memory HTTP server for tests and local
// runs on this machine. It is not the real service: sign-in is a plain username and password with an
// opaque token, every account is unpaid, card redemption always refuses, and the voice parser is a
// short keyword reading of the transcript. Nothing in src/main imports it.
package com.example.todoapp.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

class StubFailure(val status: Int, message: String) : Exception(message)

class StudyTimerStubServer private constructor(private val server: HttpServer) {
    private class Account(val id: String, val username: String, var password: String) {
        var member = false
        var deleted = false
        val logs = linkedMapOf<String, JsonObject>()
        val tasks = linkedMapOf<String, MutableMap<String, Any?>>()
        val habits = linkedMapOf<String, MutableMap<String, Any?>>()
        val plans = mutableMapOf<String, Map<String, Any?>>()
        val reviews = mutableMapOf<String, Map<String, Any?>>()
    }

    private val accounts = mutableMapOf<String, Account>()
    private val tokens = mutableMapOf<String, Account>()
    private var nextId = 1
    private var failures = ArrayDeque<Int>()

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)

    /** For a test's own in-process call only: the HTTP API never makes anyone a member. */
    @Synchronized
    fun grantMembership(username: String) {
        accounts.getValue(username).member = true
    }

    /** For a test's own in-process call only: the next requests answer these statuses. */
    @Synchronized
    fun failNext(status: Int, times: Int = 1) {
        repeat(times) { failures.addLast(status) }
    }

    private fun newId() = (nextId++).toString()

    @Synchronized
    private fun route(method: String, path: String, query: Map<String, String>, body: JsonObject, bearer: String?): Any? {
        failures.removeFirstOrNull()?.let { throw StubFailure(it, "故障演练（$it）") }
        val parts = path.trim('/').split('/')
        if (method == "POST" && path == "/api/auth/signup") return signup(body)
        if (method == "POST" && path == "/api/auth/login") return login(body)
        if (method == "GET" && path == "/api/app/update") return appUpdate()
        val account = bearer?.let { tokens[it] }?.takeIf { !it.deleted }
            ?: throw StubFailure(401, "登录已失效，请重新登录")
        val date = query["date"] ?: query["planDate"] ?: LocalDate.now().toString()
        return when {
            method == "POST" && path == "/api/auth/logout" -> {
                tokens.remove(bearer)
                mapOf("ok" to true)
            }
            method == "POST" && path == "/api/auth/delete-account" -> {
                if (body.str("password") != account.password) throw StubFailure(401, "密码错误")
                account.deleted = true
                tokens.values.removeAll { it === account }
                mapOf("ok" to true, "message" to "账号已注销")
            }
            method == "GET" && (path == "/api/auth/me" || path == "/api/membership") -> membershipResponse(account)
            method == "POST" && path == "/api/cards/redeem" -> throw StubFailure(400, "卡密无效或已被使用")
            method == "POST" && path == "/api/voice/commands/parse" -> parseVoice(body.str("transcript"))
            method == "GET" && parts.size == 3 && parts[1] == "export" -> dayMarkdown(account, date, parts[2] == "obsidian")
            method == "GET" && path == "/api/workbench/range" -> {
                val habitTotal = account.habits.values.count { it["status"] == "active" }
                mapOf("start" to query["start"], "end" to query["end"], "habitTotal" to habitTotal, "days" to rangeDays(account, query).map { rangeDay(account, it) })
            }
            method == "GET" && parts.size == 4 && parts[2] == "range" -> rangeFile(account, parts[3], rangeDays(account, query))
            method == "GET" && path == "/api/logs" -> account.logs.values.toList()
            method == "POST" && path == "/api/logs" -> {
                val payload = body["payload"]?.jsonObject ?: throw StubFailure(400, "缺少 payload")
                account.logs[payload.str("id").ifBlank { throw StubFailure(400, "缺少记录 id") }] = payload
                mapOf("ok" to true)
            }
            method == "DELETE" && parts.size == 3 && parts[1] == "logs" -> {
                account.logs.remove(parts[2])
                mapOf("ok" to true)
            }
            method == "GET" && path == "/api/daily-plan" -> mapOf("plan" to plan(account, date))
            method == "PUT" && parts.size == 3 && parts[1] == "daily-plan" -> {
                account.plans[parts[2]] = mapOf(
                    "date" to parts[2],
                    "title" to body.str("title"),
                    "topPriorities" to body["topPriorities"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty(),
                    "targetFocusMinutes" to (body["targetFocusMinutes"]?.jsonPrimitive?.intOrNull ?: 180),
                    "notes" to body.str("notes")
                )
                mapOf("plan" to plan(account, parts[2]))
            }
            method == "GET" && path == "/api/stats/today" -> mapOf("stats" to stats(account, date))
            method == "GET" && path == "/api/tasks" -> mapOf("tasks" to tasksOn(account, date))
            method == "POST" && path == "/api/tasks" -> {
                val title = body.str("title").trim().ifEmpty { throw StubFailure(400, "任务标题不能为空") }
                val task = mutableMapOf<String, Any?>(
                    "id" to newId(), "title" to title, "status" to "todo",
                    "priority" to body.str("priority").ifBlank { "medium" },
                    "planDate" to body.str("planDate").ifBlank { LocalDate.now().toString() }
                )
                account.tasks[task["id"] as String] = task
                mapOf("task" to task)
            }
            parts.size == 3 && parts[1] == "tasks" -> {
                val task = account.tasks[parts[2]] ?: throw StubFailure(404, "任务不存在")
                when (method) {
                    "PATCH" -> {
                        val status = body.str("status")
                        if (status != "todo" && status != "done") throw StubFailure(400, "任务状态只能是 todo 或 done")
                        task["status"] = status
                        mapOf("task" to task)
                    }
                    "DELETE" -> {
                        account.tasks.remove(parts[2])
                        mapOf("ok" to true, "message" to "已删除")
                    }
                    else -> throw StubFailure(405, "不支持的请求")
                }
            }
            method == "GET" && path == "/api/habits" -> habitsResponse(account)
            method == "POST" && path == "/api/habits" -> {
                val name = body.str("name").trim().ifEmpty { throw StubFailure(400, "习惯名称不能为空") }
                val id = newId()
                account.habits[id] = mutableMapOf(
                    "id" to id, "name" to name, "frequency" to "daily", "targetValue" to 1,
                    "status" to "active", "checkins" to mutableListOf<String>()
                )
                habitsResponse(account)
            }
            parts.size >= 3 && parts[1] == "habits" -> {
                val habit = account.habits[parts[2]]?.takeIf { it["status"] == "active" }
                    ?: throw StubFailure(404, "习惯不存在")
                if (method == "POST" && parts.getOrNull(3) == "checkins") {
                    @Suppress("UNCHECKED_CAST")
                    val checkins = habit["checkins"] as MutableList<String>
                    val day = body.str("date").ifBlank { LocalDate.now().toString() }
                    if (day !in checkins) checkins += day
                } else if (method == "PATCH") {
                    habit["status"] = body.str("status").ifBlank { "active" }
                } else {
                    throw StubFailure(405, "不支持的请求")
                }
                habitsResponse(account)
            }
            parts.size == 3 && parts[1] == "reviews" && method == "GET" -> mapOf("review" to account.reviews[parts[2]])
            parts.size == 3 && parts[1] == "reviews" && method == "PUT" -> {
                val energy = body["energyLevel"]?.jsonPrimitive?.intOrNull
                if (energy != null && energy !in 1..5) throw StubFailure(400, "精力值需在 1-5 之间")
                account.reviews[parts[2]] = mapOf(
                    "date" to parts[2], "summary" to body.str("summary"), "mood" to body.str("mood"),
                    "energyLevel" to energy, "tomorrowPriority" to body.str("tomorrowPriority")
                )
                mapOf("review" to account.reviews[parts[2]])
            }
            else -> throw StubFailure(404, "接口不存在：$method $path")
        }
    }

    private fun signup(body: JsonObject): Any {
        val username = body.str("username").trim()
        val password = body.str("password")
        if (username.isEmpty() || password.length < 6) throw StubFailure(400, "用户名不能为空，密码至少 6 位")
        if (username in accounts) throw StubFailure(409, "用户名已被注册")
        accounts[username] = Account("u${newId()}", username, password)
        return mapOf("ok" to true, "message" to "注册成功，请登录")
    }

    private fun login(body: JsonObject): Any {
        val account = accounts[body.str("username").trim()]
        if (account == null || account.password != body.str("password")) throw StubFailure(401, "用户名或密码错误")
        if (account.deleted) throw StubFailure(401, "该账号已注销")
        val token = UUID.randomUUID().toString()
        tokens[token] = account
        return membershipResponse(account) + mapOf(
            "accessToken" to token,
            "expiresAt" to Instant.now().plusSeconds(30L * 24 * 3600).toEpochMilli()
        )
    }

    private fun membershipResponse(account: Account) = mapOf(
        "user" to mapOf("id" to account.id, "username" to account.username, "displayName" to account.username),
        "membership" to mapOf("active" to account.member, "plan" to if (account.member) "pro" else "free", "expiresAt" to null)
    )

    private fun appUpdate() = mapOf(
        "updateAvailable" to true,
        "update" to mapOf(
            "platform" to "android", "versionName" to "1.0.2", "versionCode" to 3, "forceUpdate" to false,
            "downloadUrl" to "$url$APK_PATH", "pageUrl" to "$url/download/android", "sizeBytes" to APK_BYTES.size,
            "sha256" to "", "releaseNotes" to listOf("修复了同步状态显示", "工作台支持导出 Obsidian"), "publishedAt" to LocalDate.now().toString()
        )
    )

    private fun habitsResponse(account: Account) = mapOf("habits" to account.habits.values.filter { it["status"] == "active" })

    private fun plan(account: Account, date: String) = account.plans[date]
        ?: mapOf("date" to date, "title" to "", "topPriorities" to emptyList<String>(), "targetFocusMinutes" to 180, "notes" to "")

    private fun tasksOn(account: Account, date: String) = account.tasks.values.filter { it["planDate"] == date }

    private fun logsOn(account: Account, date: String) = account.logs.values.filter { it.str("date") == date }

    private fun seconds(log: JsonObject): Long {
        log["realDuration"]?.jsonPrimitive?.longOrNull?.takeIf { it > 0 }?.let { return it }
        val start = runCatching { Instant.parse(log.str("startTime")) }.getOrNull() ?: return 0
        val end = runCatching { Instant.parse(log.str("endTime")) }.getOrNull() ?: return 0
        return (end.epochSecond - start.epochSecond).coerceAtLeast(0)
    }

    private fun finished(log: JsonObject) = log.str("status") == "finish"

    private fun focused(log: JsonObject) = finished(log) && log.str("category") !in setOf("睡觉", "浪费")

    private fun stats(account: Account, date: String): Map<String, Any?> {
        val tasks = tasksOn(account, date)
        val habits = account.habits.values.filter { it["status"] == "active" }
        return mapOf(
            "focusMinutes" to logsOn(account, date).filter(::focused).sumOf(::seconds) / 60,
            "targetFocusMinutes" to plan(account, date)["targetFocusMinutes"],
            "taskDone" to tasks.count { it["status"] == "done" },
            "taskTotal" to tasks.size,
            "habitDone" to habits.count { date in (it["checkins"] as List<*>) },
            "habitTotal" to habits.size,
            "reviewDone" to (date in account.reviews)
        )
    }

    private fun rangeDays(account: Account, query: Map<String, String>): List<String> {
        val start = runCatching { LocalDate.parse(query["start"]) }.getOrNull()
        val end = runCatching { LocalDate.parse(query["end"]) }.getOrNull()
        if (start == null || end == null || end.isBefore(start)) throw StubFailure(400, "start 与 end 需为 yyyy-MM-dd，且 end 不早于 start")
        return generateSequence(start) { it.plusDays(1) }.takeWhile { !it.isAfter(end) }.map(LocalDate::toString).toList()
    }

    private fun rangeDay(account: Account, date: String): Map<String, Any?> {
        val stats = stats(account, date)
        val review = account.reviews[date]
        return stats - "targetFocusMinutes" + mapOf(
            "date" to date,
            "plan" to mapOf("has" to (date in account.plans), "title" to plan(account, date)["title"], "targetFocusMinutes" to stats["targetFocusMinutes"]),
            "totalMinutes" to logsOn(account, date).filter(::finished).sumOf(::seconds) / 60,
            "mood" to (review?.get("mood") ?: ""),
            "energyLevel" to review?.get("energyLevel"),
            "tomorrowPriority" to (review?.get("tomorrowPriority") ?: "")
        )
    }

    private fun clock(value: String): String =
        runCatching { Instant.parse(value).atZone(ZoneId.systemDefault()).toLocalTime().toString().take(5) }.getOrDefault("--:--")

    private fun dayMarkdown(account: Account, date: String, obsidian: Boolean): String = buildString {
        val plan = plan(account, date)
        val stats = stats(account, date)
        if (obsidian) append("---\ndate: $date\nfocusMinutes: ${stats["focusMinutes"]}\ntags: [studytimer, daily]\n---\n\n")
        append("# $date 学习日志\n\n## 今日计划\n")
        append("- 标题：${plan["title"]}\n- 目标专注：${plan["targetFocusMinutes"]} 分钟\n")
        (plan["topPriorities"] as List<*>).forEach { append("- 核心任务：$it\n") }
        if ((plan["notes"] as String).isNotBlank()) append("- 备注：${plan["notes"]}\n")
        append("\n## 专注记录（共 ${stats["focusMinutes"]} 分钟）\n")
        logsOn(account, date).forEach { log ->
            append("- ${clock(log.str("startTime"))}-${clock(log.str("endTime"))} [${log.str("category")}] ${log.str("task")}（${log.str("status", "running")}，${seconds(log) / 60} 分钟）")
            log.str("actual").takeIf(String::isNotBlank)?.let { append("：$it") }
            append("\n")
        }
        append("\n## 任务\n")
        tasksOn(account, date).forEach { append("- [${if (it["status"] == "done") "x" else " "}] ${it["title"]}\n") }
        append("\n## 习惯\n")
        account.habits.values.filter { it["status"] == "active" }
            .forEach { append("- [${if (date in (it["checkins"] as List<*>)) "x" else " "}] ${it["name"]}\n") }
        append("\n## 复盘\n")
        val review = account.reviews[date]
        if (review == null) append("（未复盘）\n")
        else append("- 总结：${review["summary"]}\n- 心情：${review["mood"]}\n- 精力：${review["energyLevel"] ?: "-"}\n- 明日优先：${review["tomorrowPriority"]}\n")
    }

    private fun csv(vararg cells: Any?) = cells.joinToString(",") { cell ->
        val text = cell?.toString().orEmpty()
        if (text.any { it == ',' || it == '"' || it == '\n' }) "\"${text.replace("\"", "\"\"")}\"" else text
    } + "\n"

    private fun rangeFile(account: Account, name: String, days: List<String>): String = when (name) {
        "logs.csv" -> csv("date", "category", "task", "status", "startTime", "endTime", "durationMinutes") +
            days.flatMap { logsOn(account, it) }.joinToString("") {
                csv(it.str("date"), it.str("category"), it.str("task"), it.str("status", "running"), it.str("startTime"), it.str("endTime"), seconds(it) / 60)
            }
        "workbench.csv" -> csv("date", "planTitle", "targetFocusMinutes", "focusMinutes", "taskDone", "taskTotal", "habitDone", "habitTotal", "reviewDone", "mood", "energyLevel") +
            days.map { rangeDay(account, it) }.joinToString("") {
                @Suppress("UNCHECKED_CAST") val plan = it["plan"] as Map<String, Any?>
                csv(it["date"], plan["title"], plan["targetFocusMinutes"], it["focusMinutes"], it["taskDone"], it["taskTotal"], it["habitDone"], it["habitTotal"], it["reviewDone"], it["mood"], it["energyLevel"])
            }
        "report.md" -> {
            val rows = days.map { rangeDay(account, it) }
            buildString {
                append("# 存档报告 ${days.first()} ~ ${days.last()}\n\n")
                append("- 专注总计：${rows.sumOf { it["focusMinutes"] as Long }} 分钟\n")
                append("- 任务完成：${rows.sumOf { it["taskDone"] as Int }}/${rows.sumOf { it["taskTotal"] as Int }}\n")
                append("- 复盘天数：${rows.count { it["reviewDone"] == true }}/${rows.size}\n\n## 每日\n")
                rows.filter { (it["focusMinutes"] as Long) > 0 || (it["taskTotal"] as Int) > 0 || it["reviewDone"] == true }
                    .forEach { append("- ${it["date"]}：专注 ${it["focusMinutes"]} 分钟，任务 ${it["taskDone"]}/${it["taskTotal"]}，心情 ${it["mood"]}\n") }
            }
        }
        else -> throw StubFailure(404, "没有这种存档文件：$name")
    }

    /** A short keyword reading of the transcript that stands in for the AI parser. */
    private fun parseVoice(transcript: String): Any {
        val text = transcript.trim()
        val times = Regex("(\\d{1,2})[:：](\\d{2})").findAll(text).map { "${it.groupValues[1].padStart(2, '0')}:${it.groupValues[2]}" }.toList()
        val rules = listOf(
            "add_habit" to listOf("新增习惯", "添加习惯", "新建习惯"),
            "checkin_habit" to listOf("打卡"),
            "manual_entry" to listOf("补录"),
            "update_plan" to listOf("今日计划", "今天计划", "更新计划", "填写计划"),
            "start_focus" to listOf("开始专注", "开始计时", "专注"),
            "add_todo" to listOf("添加待办", "新增待办", "待办", "提醒我")
        )
        val (action, keyword) = rules.firstNotNullOfOrNull { (action, words) -> words.firstOrNull(text::contains)?.let { action to it } }
            ?: return mapOf("ok" to true, "transcript" to text, "command" to mapOf(
                "action" to "unknown",
                "clarification" to "没有听出要做什么，请说明是添加待办、新增习惯、打卡、开始专注、补录还是填写计划。"
            ))
        val category = listOf("学习", "固定", "睡觉", "浪费").firstOrNull(text::contains).orEmpty()
        val spoken = listOf(keyword, category).filter(String::isNotEmpty).fold(text) { rest, word -> rest.replace(word, " ") }
        val title = Regex("(\\d{1,2})[:：](\\d{2})").replace(spoken, " ")
            .replace(Regex("[，。,.！!？?]|从|到|今天|明天|现在|马上|一下"), " ")
            .trim().replace(Regex("\\s+"), " ")
        val date = if (text.contains("明天")) LocalDate.now().plusDays(1) else LocalDate.now()
        return mapOf("ok" to true, "transcript" to text, "command" to mapOf(
            "action" to action,
            "title" to title,
            "habitName" to if (action == "add_habit" || action == "checkin_habit") title else "",
            "category" to category,
            "date" to date.toString(),
            "startTime" to times.getOrElse(0) { "" },
            "endTime" to times.getOrElse(1) { "" },
            "startAtNow" to (action == "start_focus" && times.isEmpty()),
            "priority" to "medium",
            "note" to "",
            "clarification" to ""
        ))
    }

    private fun handle(exchange: HttpExchange) {
        val (status, contentType, bytes) = try {
            val path = exchange.requestURI.path
            if (path == APK_PATH) {
                Triple(200, "application/vnd.android.package-archive", APK_BYTES)
            } else {
                val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                    .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
                val raw = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
                val body = if (raw.isBlank()) JsonObject(emptyMap()) else runCatching { Json.parseToJsonElement(raw).jsonObject }
                    .getOrElse { throw StubFailure(400, "请求体不是 JSON 对象") }
                val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
                when (val answer = route(exchange.requestMethod, path, query, body, bearer)) {
                    is String -> Triple(200, if (path.endsWith(".csv")) "text/csv; charset=utf-8" else "text/markdown; charset=utf-8", answer.toByteArray())
                    else -> Triple(200, JSON_TYPE, toJson(answer).toString().toByteArray())
                }
            }
        } catch (failure: StubFailure) {
            Triple(failure.status, JSON_TYPE, toJson(mapOf("message" to failure.message)).toString().toByteArray())
        } catch (error: Exception) {
            Triple(500, JSON_TYPE, toJson(mapOf("message" to "服务器内部错误：${error.message}")).toString().toByteArray())
        }
        exchange.responseHeaders.set("Content-Type", contentType)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        private const val JSON_TYPE = "application/json; charset=utf-8"
        private const val APK_PATH = "/download/studytimer-1.0.2.apk"
        private val APK_BYTES = "stub apk 1.0.2".toByteArray()

        /** Starts on 127.0.0.1; port 0 takes any free port. */
        fun start(port: Int = 0): StudyTimerStubServer {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            val stub = StudyTimerStubServer(http)
            http.createContext("/") { stub.handle(it) }
            http.executor = Executors.newFixedThreadPool(4) { runnable -> Thread(runnable, "stub-backend").apply { isDaemon = true } }
            http.start()
            return stub
        }

        private fun JsonObject.str(key: String, default: String = ""): String =
            (this[key] as? JsonPrimitive)?.contentOrNull ?: default

        private fun toJson(value: Any?): JsonElement = when (value) {
            null -> JsonNull
            is JsonElement -> value
            is String -> JsonPrimitive(value)
            is Number -> JsonPrimitive(value)
            is Boolean -> JsonPrimitive(value)
            is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to toJson(it.value) })
            is Iterable<*> -> JsonArray(value.map(::toJson))
            else -> JsonPrimitive(value.toString())
        }
    }
}

/** Standalone start: `mvn -B -q test-compile exec:java` (see README); prints the URL to point the app at. */
fun main(args: Array<String>) {
    val stub = StudyTimerStubServer.start(args.firstOrNull()?.toIntOrNull() ?: 8787)
    println("StudyTimer backend stand-in listening on ${stub.url}")
    Thread.currentThread().join()
}
