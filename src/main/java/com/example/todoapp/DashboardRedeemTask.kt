/*
 * Redeems a membership code for a signed-in user. It marks membership work as busy during the call
 * and, on success, stores the returned membership in both the session and the UI state. It shows
 * the result text as a toast whether or not the redemption worked.
 */
package com.example.todoapp

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class DashboardRedeemTask(
    private val token: String,
    private val code: String,
    private val context: Context,
    private val membershipBusy: MutableState<Boolean>,
    private val membership: MutableState<StudyTimerMembership?>,
    private val licenseCode: MutableState<String>,
    private val memberStatusText: MutableState<String>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        membershipBusy.value = true
        try {
            val response = StudyTimerApi.redeemCard(token, code)
            // A response with no membership counts as a failure, carrying the server message or a
            // fixed default, so it goes to the catch branch.
            val updated = response.membership ?: throw StudyTimerApiException(response.message ?: "卡密不存在")
            SessionManager.updateMembership(updated)
            membership.value = updated
            licenseCode.value = ""
            memberStatusText.value = "兑换成功，会员已开通"
            Toast.makeText(context, memberStatusText.value, Toast.LENGTH_SHORT).show()
        } catch (error: Exception) {
            memberStatusText.value = "兑换失败：${error.localizedMessage ?: "网络异常"}"
            Toast.makeText(context, memberStatusText.value, Toast.LENGTH_SHORT).show()
        } finally {
            // Runs after both success and failure, so the busy flag is always reset.
            membershipBusy.value = false
        }
    }
}
