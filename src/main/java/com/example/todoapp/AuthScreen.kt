package com.example.todoapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Log in or sign up. A successful log in stores the session and calls onAuthenticated; a sign up
 * shows the server's message and returns to log in.
 */
@Composable
fun AuthScreen(onAuthenticated: () -> Unit) {
    val scope = rememberCoroutineScope()
    var signUpMode by remember { mutableStateOf(false) }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    var failed by remember { mutableStateOf(false) }

    fun submit() {
        failed = true
        if (username.isBlank() || password.isBlank()) {
            message = "请输入用户名和密码"
            return
        }
        busy = true
        message = ""
        failed = false
        scope.launch {
            try {
                if (signUpMode) {
                    message = StudyTimerApi.signup(username.trim(), password).message ?: "注册成功，请登录"
                    signUpMode = false
                } else {
                    SessionManager.saveAuthSession(StudyTimerApi.login(username.trim(), password))
                    onAuthenticated()
                }
            } catch (error: Exception) {
                failed = true
                message = error.localizedMessage ?: "网络异常"
            } finally {
                busy = false
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("StudyTimer", fontSize = 28.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
        Text(if (signUpMode) "注册新账号" else "登录后同步你的计划与记录", color = Color.Gray)
        OutlinedTextField(
            value = username,
            onValueChange = { username = it },
            modifier = Modifier.fillMaxWidth().testTag(TestTags.AUTH_USERNAME_INPUT),
            label = { Text("用户名") },
            singleLine = true
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            modifier = Modifier.fillMaxWidth().testTag(TestTags.AUTH_PASSWORD_INPUT),
            label = { Text("密码") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
        )
        if (message.isNotBlank()) {
            Text(message, color = if (failed) MaterialTheme.colorScheme.error else Color(0xFF27AE60), fontSize = 13.sp)
        }
        Button(
            onClick = { submit() },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth().testTag(TestTags.AUTH_SUBMIT_BUTTON)
        ) {
            Text(if (busy) "请稍候..." else if (signUpMode) "注册" else "登录")
        }
        TextButton(
            onClick = {
                signUpMode = !signUpMode
                message = ""
            },
            modifier = Modifier.testTag(TestTags.AUTH_MODE_TOGGLE_BUTTON)
        ) {
            Text(if (signUpMode) "已有账号？去登录" else "没有账号？去注册")
        }
    }
}
