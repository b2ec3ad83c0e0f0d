package com.example.todoapp

import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

/**
 * Checks run in order, so text containing both "学习" and "睡觉" maps to "学习". Null, blank or
 * unmatched text also falls back to "学习", so the result is always one of four labels.
 */
fun normalizeCategory(category: String?): String {
    val raw = category?.trim().orEmpty()
    return when {
        raw.contains("学习") || raw.contains("核心") -> "学习"
        raw.contains("固定") -> "固定"
        raw.contains("睡觉") -> "睡觉"
        raw.contains("浪费") -> "浪费"
        else -> "学习"
    }
}

fun TodoSession.normalizedCategory(): TodoSession = copy(category = normalizeCategory(category))

fun TodoEntity.normalizedCategory(): TodoEntity = copy(category = normalizeCategory(category))

/**
 * Only "睡觉" records get extra fields; others come back with just the category normalized. Actual
 * start and end times win over planned ones. endDate and isCrossDay come from the parsed end time,
 * and isCrossDay falls back to the stored flag or false when either side fails to parse.
 */
fun TodoSession.withSleepMetadata(zoneId: ZoneId = ZoneId.systemDefault()): TodoSession {
    val normalized = normalizedCategory()
    if (normalized.category != "睡觉") return normalized
    val start = firstNonBlank(normalized.startTime, normalized.planStart)
    val end = firstNonBlank(normalized.endTime, normalized.planEnd)
    val startTime = parseLocalDateTime(start, zoneId)
    val endTime = parseLocalDateTime(end, zoneId)
    val anchorDate = inferSleepAnchorDate(
        category = normalized.category,
        explicitAnchorDate = normalized.sleepAnchorDate,
        dateText = normalized.date,
        startText = start,
        zoneId = zoneId
    )
    // A valid existing sleepAnchorDate is kept, because inferSleepAnchorDate checks it first. If
    // nothing yields a date, the field is set to null.
    return normalized.copy(
        endDate = endTime?.toLocalDate()?.toString() ?: normalized.endDate,
        isCrossDay = if (startTime != null && endTime != null) {
            startTime.toLocalDate() != endTime.toLocalDate()
        } else {
            normalized.isCrossDay ?: false
        },
        sleepAnchorDate = anchorDate?.toString()
    )
}

fun TodoEntity.withSleepMetadata(zoneId: ZoneId = ZoneId.systemDefault()): TodoEntity {
    val normalized = normalizedCategory()
    if (normalized.category != "睡觉") return normalized
    val start = firstNonBlank(normalized.startTime, normalized.planStart)
    val end = firstNonBlank(normalized.endTime, normalized.planEnd)
    val startTime = parseLocalDateTime(start, zoneId)
    val endTime = parseLocalDateTime(end, zoneId)
    val anchorDate = inferSleepAnchorDate(
        category = normalized.category,
        explicitAnchorDate = normalized.sleepAnchorDate,
        dateText = normalized.date,
        startText = start,
        zoneId = zoneId
    )
    return normalized.copy(
        endDate = endTime?.toLocalDate()?.toString() ?: normalized.endDate,
        isCrossDay = if (startTime != null && endTime != null) {
            startTime.toLocalDate() != endTime.toLocalDate()
        } else {
            normalized.isCrossDay
        },
        sleepAnchorDate = anchorDate?.toString()
    )
}

fun buildPlannedWindow(
    date: LocalDate,
    startHourText: String,
    startMinuteText: String,
    endHourText: String,
    endMinuteText: String,
    crossDayHint: Boolean = false
): Result<PlannedWindow> {
    // Each field is checked in order, and the first invalid one returns its own failure message.
    val startHour = parseHour(startHourText) ?: return Result.failure(IllegalArgumentException("开始小时必须是 00-23"))
    val startMinute = parseMinute(startMinuteText) ?: return Result.failure(IllegalArgumentException("开始分钟必须是 00-59"))
    val endHour = parseHour(endHourText) ?: return Result.failure(IllegalArgumentException("结束小时必须是 00-23"))
    val endMinute = parseMinute(endMinuteText) ?: return Result.failure(IllegalArgumentException("结束分钟必须是 00-59"))

    val startDateTime = LocalDateTime.of(date, LocalTime.of(startHour, startMinute))
    val rawEnd = LocalDateTime.of(date, LocalTime.of(endHour, endMinute))
    // An end earlier than the start is moved to the next day, so 23:00 to 07:00 on day D ends at
    // 07:00 on D+1. Equal times such as 09:00 to 09:00 stay a zero-length window. With
    // crossDayHint, 08:00 to 09:00 becomes a 25-hour window.
    val endDateTime = if (crossDayHint || rawEnd.isBefore(startDateTime)) rawEnd.plusDays(1) else rawEnd
    val crossesDay = endDateTime.toLocalDate() != startDateTime.toLocalDate()
    return Result.success(PlannedWindow(startDateTime, endDateTime, crossesDay))
}

/**
 * 正向计时的开放计划窗：从开始时刻起固定留出 [windowHours] 小时（默认 24 小时）。
 */
fun buildCountUpOpenPlanWindow(
    date: LocalDate,
    startHourText: String,
    startMinuteText: String,
    windowHours: Long = 24L
): Result<PlannedWindow> {
    val startHour = parseHour(startHourText) ?: return Result.failure(IllegalArgumentException("开始小时必须是 00-23"))
    val startMinute = parseMinute(startMinuteText) ?: return Result.failure(IllegalArgumentException("开始分钟必须是 00-59"))
    val startDateTime = LocalDateTime.of(date, LocalTime.of(startHour, startMinute))
    // The default of 24 hours falls inside the 20 to 28 hour range that isOpenStyleCountUpWindow
    // treats as an open count-up window.
    val endDateTime = startDateTime.plusHours(windowHours)
    return Result.success(PlannedWindow(startDateTime, endDateTime))
}

/**
 * Text is first read as a UTC instant ending in Z and shifted into zoneId. If that fails, it is
 * read as a local date-time without an offset. Anything else, and blank text, gives null.
 */
fun parseLocalDateTime(value: String?, zoneId: ZoneId = ZoneId.systemDefault()): LocalDateTime? {
    if (value.isNullOrBlank()) return null
    return runCatching { Instant.parse(value).atZone(zoneId).toLocalDateTime() }
        .getOrElse { runCatching { LocalDateTime.parse(value) }.getOrNull() }
}

fun parseInstant(value: String?): Instant? {
    if (value.isNullOrBlank()) return null
    return runCatching { Instant.parse(value) }.getOrNull()
}

fun parseCustomDurationMinutes(raw: String): Result<Int> {
    val trimmed = raw.trim()
    // The digit check rejects signs and spaces inside the number, so "+5" and "1 0" fail. A long
    // digit string such as "99999999999" passes it but fails toIntOrNull below.
    if (trimmed.isEmpty() || !trimmed.all { it.isDigit() }) {
        return Result.failure(IllegalArgumentException("自定义倒计时时长请输入 1～1440 的整数分钟"))
    }
    val minutes = trimmed.toIntOrNull()
    // 0 and 1441 are rejected; 1 and 1440 are accepted.
    if (minutes == null || minutes !in 1..1440) {
        return Result.failure(IllegalArgumentException("自定义倒计时时长请输入 1～1440 的整数分钟"))
    }
    return Result.success(minutes)
}

/**
 * 返回 [selectedDate] 当日已完成记录中可解析为 [Instant] 的最晚 [TodoEntity.endTime]；
 * 若 [selectedDate] 为 [now] 所在本地日，则忽略晚于 [now] 的结束时刻。
 */
fun findLatestCompletedEndForDate(
    logs: List<TodoEntity>,
    selectedDate: LocalDate,
    now: Instant = Instant.now(),
    zoneId: ZoneId = ZoneId.systemDefault()
): Instant? {
    return logs.asSequence()
        .filter { it.status != "pending" && it.status != "running" }
        .mapNotNull { parseInstant(it.endTime) }
        .filter { it.atZone(zoneId).toLocalDate() == selectedDate }
        .filter {
            selectedDate != now.atZone(zoneId).toLocalDate() || !it.isAfter(now)
        }
        .maxOrNull()
}

/** 仅当上一次剩余秒数仍高于阈值、当前剩余秒数跨过阈值且尚未归零时触发。 */
fun shouldFireCountdownPreReminder(
    previousRemainingSeconds: Long?,
    currentRemainingSeconds: Long,
    thresholdSeconds: Long,
    skipPreReminder: Boolean = false
): Boolean {
    // Example with threshold 300: previous 301 and current 299 fires. Previous 300 does not fire,
    // because the previous value must be strictly above the threshold. Current 0 does not fire,
    // leaving that tick to the end reminder. A null previous value, meaning the first tick, never
    // fires.
    if (skipPreReminder) return false
    if (previousRemainingSeconds == null) return false
    return previousRemainingSeconds > thresholdSeconds &&
        currentRemainingSeconds <= thresholdSeconds &&
        currentRemainingSeconds > 0L
}

/** 倒计时跑到 0 时触发（上一次仍有剩余、当前归零）。 */
fun shouldFireCountdownEndReminder(
    previousRemainingSeconds: Long?,
    currentRemainingSeconds: Long
): Boolean {
    if (previousRemainingSeconds == null) return false
    // Fires once per run, on the tick where remaining time first reaches zero or below.
    return previousRemainingSeconds > 0L && currentRemainingSeconds <= 0L
}

/**
 * 计划窗时长落在 20～28 小时之间时，视为正向计时的开放窗口。
 */
fun isOpenStyleCountUpWindow(planStart: String?, planEnd: String?): Boolean {
    val s = parseInstant(planStart) ?: return false
    val e = parseInstant(planEnd) ?: return false
    // toHours truncates, so 28h59m counts as 28 and is accepted, while 19h59m counts as 19 and is
    // rejected. A negative span is rejected.
    val hours = Duration.between(s, e).toHours()
    return hours in 20..28
}

/**
 * 根据显式计时模式（不区分大小写）、计划窗与目标结束时刻推断计时模式。
 */
fun resolveTimingMode(
    timingMode: String?,
    planStart: String?,
    planEnd: String?,
    targetEndTime: String?
): String {
    // An explicit countup always wins. An open-style window overrides even an explicit countdown.
    // After that, a parseable targetEndTime or planEnd implies countdown, and everything else
    // defaults to countup.
    val normalized = timingMode?.trim()?.lowercase()
    if (normalized == "countup") return "countup"
    if (isOpenStyleCountUpWindow(planStart, planEnd)) return "countup"
    if (normalized == "countdown") return "countdown"
    if (!targetEndTime.isNullOrBlank() && parseInstant(targetEndTime) != null) return "countdown"
    if (!planEnd.isNullOrBlank() && parseInstant(planEnd) != null) return "countdown"
    return "countup"
}

/** 仅平移日期分量并保留原先钟表时刻。 */
fun shiftIsoToDatePreserveClock(
    value: String?,
    targetDate: LocalDate,
    zoneId: ZoneId = ZoneId.systemDefault()
): String? {
    val dt = parseLocalDateTime(value, zoneId) ?: return null
    val t = dt.toLocalTime()
    val merged = LocalDateTime.of(targetDate, t)
    // The clock time is read in zoneId, re-zoned on the target date and returned as a UTC instant
    // string. Clock times that fall in a DST gap are adjusted by atZone.
    return merged.atZone(zoneId).toInstant().toString()
}

fun formatDisplayTime(value: String?, zoneId: ZoneId = ZoneId.systemDefault()): String {
    if (value.isNullOrBlank()) return "--:--"
    val local = parseLocalDateTime(value, zoneId)
    if (local != null) return formatLocalTime24(local.toLocalTime())
    // For unparseable text, the five characters after the first "T" are shown. If there is no "T",
    // the first five characters are shown.
    return value.substringAfter("T", value).take(5).ifBlank { "--:--" }
}

fun formatDisplayRange(start: String?, end: String?, zoneId: ZoneId = ZoneId.systemDefault()): String {
    val startTime = parseLocalDateTime(start, zoneId)
    val endTime = parseLocalDateTime(end, zoneId)
    if (startTime != null && endTime != null) {
        // Counts calendar days between the two local dates, not elapsed hours. For example, 23:00
        // to 07:00 the next day gives "23:00 - 次日 07:00", and two days later gives a "+2日 "
        // prefix. An end date before the start date gets no prefix.
        val dayDelta = Duration.between(startTime.toLocalDate().atStartOfDay(), endTime.toLocalDate().atStartOfDay()).toDays()
        val prefix = when {
            dayDelta <= 0L -> ""
            dayDelta == 1L -> "次日 "
            else -> "+${dayDelta}日 "
        }
        return "${formatLocalTime24(startTime.toLocalTime())} - ${prefix}${formatLocalTime24(endTime.toLocalTime())}"
    }
    return "${formatDisplayTime(start, zoneId)} - ${formatDisplayTime(end, zoneId)}"
}

private fun formatLocalTime24(time: LocalTime): String {
    val hh = time.hour.toString().padStart(2, '0')
    val mm = time.minute.toString().padStart(2, '0')
    return "$hh:$mm"
}

/**
 * A positive stored realDuration takes priority. Otherwise the result is the instant difference in
 * whole seconds, then the local date-time difference. Negative spans are clamped to 0, and
 * unparseable times give 0.
 */
fun calculateRecordDurationSeconds(log: TodoEntity): Long {
    if (log.realDuration > 0L) return log.realDuration
    val startInstant = parseInstant(log.startTime)
    val endInstant = parseInstant(log.endTime)
    if (startInstant != null && endInstant != null) return (endInstant.epochSecond - startInstant.epochSecond).coerceAtLeast(0L)
    val startTime = parseLocalDateTime(log.startTime)
    val endTime = parseLocalDateTime(log.endTime)
    return if (startTime != null && endTime != null) Duration.between(startTime, endTime).seconds.coerceAtLeast(0L) else 0L
}

fun inferSleepAnchorDate(log: TodoEntity, zoneId: ZoneId = ZoneId.systemDefault()): LocalDate? {
    return inferSleepAnchorDate(
        category = log.category,
        explicitAnchorDate = log.sleepAnchorDate,
        dateText = log.date,
        startText = firstNonBlank(log.startTime, log.planStart),
        zoneId = zoneId
    )
}

fun inferSleepAnchorDate(
    category: String?,
    explicitAnchorDate: String?,
    dateText: String?,
    startText: String?,
    zoneId: ZoneId = ZoneId.systemDefault()
): LocalDate? {
    // Only "睡觉" records get an anchor. A valid explicit date wins. Otherwise a start before noon
    // belongs to the previous night, so 01:30 on D anchors to D-1, while 12:00 or later anchors to
    // D. Without a start time, the record's own date is used.
    if (normalizeCategory(category) != "睡觉") return null
    runCatching { LocalDate.parse(explicitAnchorDate.orEmpty()) }.getOrNull()?.let { return it }
    parseLocalDateTime(startText, zoneId)?.let { dt ->
        return if (dt.toLocalTime().isBefore(LocalTime.NOON)) dt.toLocalDate().minusDays(1) else dt.toLocalDate()
    }
    return runCatching { LocalDate.parse(dateText.orEmpty()) }.getOrNull()
}

fun calculateSleepNights(
    logs: List<TodoEntity>,
    lastAnchorDate: LocalDate,
    days: Int = 7,
    zoneId: ZoneId = ZoneId.systemDefault()
): List<SleepNightSummary> {
    // With days = 7, the window is lastAnchorDate and the six days before it. With days = 0, the
    // result is an empty list.
    val window = (0 until days).map { lastAnchorDate.minusDays(it.toLong()) }.toSet()
    val rawSleepRecords = logs.asSequence()
        .filter { normalizeCategory(it.category) == "睡觉" }
        .filter { it.status != "pending" && it.status != "abort" }
        .mapNotNull { log ->
            val startText = firstNonBlank(log.startTime, log.planStart)
            val endText = firstNonBlank(log.endTime, log.planEnd)
            // Records without a parseable start are dropped. A missing end only leaves
            // endEpochMillis null.
            val startTime = parseLocalDateTime(startText, zoneId) ?: return@mapNotNull null
            val anchor = inferSleepAnchorDate(log, zoneId) ?: startTime.toLocalDate()
            if (anchor !in window) return@mapNotNull null
            val endTime = parseLocalDateTime(endText, zoneId)
            SleepRecordForNight(
                anchorDate = anchor,
                durationSeconds = calculateRecordDurationSeconds(log),
                startEpochMillis = startTime.atZone(zoneId).toInstant().toEpochMilli(),
                endEpochMillis = endTime?.atZone(zoneId)?.toInstant()?.toEpochMilli(),
                periodStart = startText,
                periodEnd = endText
            )
        }
        .filter { it.durationSeconds > 0L }
        .toList()
        .groupBy { it.anchorDate }

    // Output runs newest first, one entry per day. A night with no records gets an empty
    // SleepNightSummary.
    return (0 until days).map { offset ->
        val date = lastAnchorDate.minusDays(offset.toLong())
        val records = rawSleepRecords[date].orEmpty()
        if (records.isEmpty()) {
            SleepNightSummary(anchorDate = date)
        } else {
            // The main record is the longest one. Among equal durations, the descending start
            // order makes the earliest start the maximum.
            val main = records.maxWithOrNull(compareBy<SleepRecordForNight> { it.durationSeconds }.thenByDescending { it.startEpochMillis })
            SleepNightSummary(
                anchorDate = date,
                totalSeconds = records.sumOf { it.durationSeconds },
                mainStartText = main?.periodStart,
                mainEndText = main?.periodEnd,
                recordCount = records.size
            )
        }
    }
}

private fun firstNonBlank(vararg values: String?): String? = values.firstOrNull { !it.isNullOrBlank() }

fun stableLocalIdForCloudId(cloudId: String): Long {
    // Numeric IDs are used as they are, so a session whose id is a local numeric id maps back to
    // the same Long.
    cloudId.toLongOrNull()?.let { return it }
    val bytes = MessageDigest.getInstance("SHA-256").digest(cloudId.toByteArray(Charsets.UTF_8))
    var value = 0L
    for (index in 0 until Long.SIZE_BYTES) {
        // Packs the first eight digest bytes big-endian into a Long.
        value = (value shl Byte.SIZE_BITS) or ((bytes[index].toLong()) and 0xFF)
    }
    // Clearing the sign bit and negating below keeps hashed IDs at zero or below, apart from
    // numeric IDs that are themselves negative.
    val positive = value and Long.MAX_VALUE
    // Negating zero would give 0, so this case returns Long.MIN_VALUE to keep the result negative.
    if (positive == 0L) return Long.MIN_VALUE
    // 非数字 ID（如 UUID）：取 SHA-256 前 8 字节映射到负数空间。
    return -positive
}

fun TodoEntity.toSession(): TodoSession {
    // The timing mode is re-resolved here, and for countup the planned end, target end and time
    // delta are cleared, so count-up records never carry countdown fields.
    val timing = resolveTimingMode(timingMode, planStart, planEnd, targetEndTime)
    return TodoSession(
        id = cloudId?.takeIf { it.isNotBlank() } ?: id.toString(),
        date = date,
        category = normalizeCategory(category),
        task = task,
        expectation = expectation,
        note = note,
        timingMode = timing,
        planStart = planStart,
        planEnd = if (timing == "countup") "" else planEnd,
        startTime = startTime,
        endTime = endTime,
        endDate = endDate,
        isCrossDay = isCrossDay,
        sleepAnchorDate = sleepAnchorDate,
        targetEndTime = if (timing == "countup") null else targetEndTime,
        realDuration = realDuration,
        timeDelta = if (timing == "countup") 0L else timeDelta,
        status = status,
        metExpectation = metExpectation,
        abortReason = abortReason,
        actual = actualResult,
        gapCause = gapCause,
        nextStep = nextStep,
        isManual = isManual,
        runningNotes = runningNotes
    )
}

fun TodoSession.toEntity(isSynced: Boolean = true): TodoEntity {
    // Nulls become defaults: an empty string for date, task, planStart and planEnd; "running" for
    // status; 0 for durations; false for flags. The session id is stored as cloudId and also
    // hashed into the local id.
    val timing = resolveTimingMode(timingMode, planStart, planEnd, targetEndTime)
    return TodoEntity(
        id = stableLocalIdForCloudId(id),
        date = date ?: "",
        category = normalizeCategory(category),
        task = task ?: "",
        expectation = expectation,
        note = note,
        timingMode = timing,
        status = status ?: "running",
        planStart = planStart ?: "",
        planEnd = if (timing == "countup") "" else (planEnd ?: ""),
        startTime = startTime,
        endTime = endTime,
        endDate = endDate,
        isCrossDay = isCrossDay ?: false,
        sleepAnchorDate = sleepAnchorDate,
        targetEndTime = if (timing == "countup") null else targetEndTime,
        realDuration = realDuration ?: 0L,
        timeDelta = if (timing == "countup") 0L else (timeDelta ?: 0L),
        actualResult = actual,
        abortReason = abortReason,
        gapCause = gapCause,
        nextStep = nextStep,
        metExpectation = metExpectation ?: false,
        isManual = isManual ?: false,
        isSynced = isSynced,
        runningNotes = runningNotes,
        cloudId = id
    )
}

/**
 * Accepts "7" and "07" alike; text with spaces or non-digits gives null.
 */
private fun parseHour(value: String): Int? = value.toIntOrNull()?.takeIf { it in 0..23 }
private fun parseMinute(value: String): Int? = value.toIntOrNull()?.takeIf { it in 0..59 }
