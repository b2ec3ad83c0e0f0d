/*
 * Sends each request up to maxNetworkAttempts times with a User-Agent header, sleeping by a
 * backoff table between tries. An IOException or a retryable status starts another try until the
 * last one, when the response is returned or the error is rethrown.
 */
package com.example.todoapp

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

/** 按退避间隔重试网络请求：IO 错误与可重试的 HTTP 状态码都会触发重试。 */
internal class StudyTimerRetryInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val baseRequest = original.newBuilder()
            .header("User-Agent", "StudyTimer-Android/1.5.2")
            .build()
        var lastException: IOException? = null
        repeat(StudyTimerApi.maxNetworkAttempts) { attempt ->
            if (attempt > 0) {
                // The table is indexed by attempt, and its last entry covers higher attempts;
                // entry 0 is never used because the first try does not wait.
                val delayMs = StudyTimerApi.retryBackoffMillis.getOrElse(attempt) {
                    StudyTimerApi.retryBackoffMillis.last()
                }
                if (delayMs > 0) Thread.sleep(delayMs)
                StudyTimerApi.connectionPool.evictAll()
            }
            val request = StudyTimerApi.requestForAttempt(baseRequest, attempt)
            val isLastAttempt = attempt == StudyTimerApi.maxNetworkAttempts - 1
            try {
                val response = chain.proceed(request)
                if (isLastAttempt || !StudyTimerApi.retryableHttpCodes.contains(response.code)) {
                    return response
                }
                // Closed so the discarded response releases its connection before the next try.
                response.close()
            } catch (error: IOException) {
                lastException = error
                if (isLastAttempt) throw error
            }
        }
        throw lastException ?: IOException("StudyTimer 网络请求失败")
    }
}
