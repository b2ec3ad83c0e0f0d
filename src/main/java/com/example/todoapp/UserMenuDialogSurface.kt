/*
 * Renders an account-deletion confirmation panel inside an animated-visibility scope: a warning
 * text, a masked password field and a confirm button. The caller owns both pieces of state. This
 * composable only writes the typed password into deletePassword and sets confirmDelete to true; it
 * does not check the password or delete anything itself.
 */
package com.example.todoapp

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun AnimatedVisibilityScope.UserMenuDialogSurface(
    deletePassword: MutableState<String>,
    confirmDelete: MutableState<Boolean>,
) {
    // Both elevations are zero, so the 1 dp border alone separates the panel from what lies behind
    // it.
    Surface(shape = RoundedCornerShape(10.dp), color = Color(0xFFFFF7F6), border = BorderStroke(1.dp, Color(0xFFF1B8B8)), tonalElevation = 0.dp, shadowElevation = 0.dp) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("注销后当前账号将无法继续登录，历史数据会保留为已注销状态用于售后核对。", color = Color.DarkGray, fontSize = 13.sp)
            // Each keystroke writes into the caller's deletePassword, which recomposes the panel
            // and re-checks the button's enabled condition; PasswordVisualTransformation masks
            // only what is displayed, and the stored value stays plain text.
            OutlinedTextField(value = deletePassword.value, onValueChange = { deletePassword.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("输入当前密码") }, singleLine = true, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
            // The button stays disabled while the password is empty or only whitespace, such as "
            // ". Clicking only sets confirmDelete to true and never resets it, so clearing it is
            // left to the caller.
            Button(onClick = { confirmDelete.value = true }, enabled = deletePassword.value.isNotBlank(), colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error), modifier = Modifier.fillMaxWidth()) { Text("确认注销") }
        }
    }
}
