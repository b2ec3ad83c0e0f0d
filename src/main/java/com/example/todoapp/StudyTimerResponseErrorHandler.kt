/*
 * Converts Ktor client-error and server-error response exceptions into StudyTimerApiException
 * carrying the status code; any other cause returns without throwing.
 */
package com.example.todoapp

import io.ktor.client.call.body
import io.ktor.client.plugins.CallRequestExceptionHandler
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException

/** 将 HTTP 错误响应统一转换为 StudyTimerApiException。 */
internal val StudyTimerResponseErrorHandler: CallRequestExceptionHandler = handler@{ cause, _ ->
    val response = when (cause) {
        is ClientRequestException -> cause.response
        is ServerResponseException -> cause.response
        else -> return@handler
    }
    val statusCode = response.status.value
    var failureMessage: String? = null
    // Message order is a fixed busy message for retryable codes, then the body's message if it
    // parses as ApiMessageResponse, then the exception's message, then a generic one with the
    // code.
    if (StudyTimerApi.retryableHttpCodes.contains(statusCode)) {
        failureMessage = "服务器连接繁忙，请稍后重试（$statusCode）"
    }
    val apiResponse = runCatching {
        response.call.body<ApiMessageResponse>()
    }.getOrNull()
    throw StudyTimerApiException(
        failureMessage
            ?: apiResponse?.message
            ?: cause.message
            ?: "请求失败（$statusCode）",
        statusCode,
    )
}
