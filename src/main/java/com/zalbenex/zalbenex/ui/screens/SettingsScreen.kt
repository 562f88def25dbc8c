package com.zalbenex.zalbenex.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.zalbenex.zalbenex.auth.BiometricAuth
import com.zalbenex.zalbenex.data.AppState
import com.zalbenex.zalbenex.ui.PatternLockPad
import com.zalbenex.zalbenex.ui.theme.AppPalette

private val textScales = listOf("보통" to 1.0f, "크게" to 1.15f, "아주 크게" to 1.3f)

/** 설정: screen lock, text size, notifications and deleting all care data. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(state: AppState, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    var lockMessage by remember { mutableStateOf("") }
    var dialog by remember { mutableStateOf("") }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text("설정", style = MaterialTheme.typography.headlineMedium, color = AppPalette.primaryText)

        SettingsCard("화면 잠금") {
            val current = when {
                state.appLockEnabled -> "PIN"
                state.patternEnabled -> "패턴"
                state.biometricEnabled -> "생체인증"
                else -> "사용 안 함"
            }
            Text("지금 사용 중: $current", color = AppPalette.secondaryText)
            OptionChips(null, listOf("PIN", "패턴", "생체인증", "사용 안 함"), { it == current }, { it }) { option ->
                lockMessage = ""
                when (option) {
                    "PIN", "패턴" -> dialog = option
                    "생체인증" -> {
                        val activity = context as? FragmentActivity
                        if (activity != null && BiometricAuth.isAvailable(activity)) state.useBiometricLock()
                        else lockMessage = "이 기기에는 사용할 수 있는 생체인증이 없어요."
                    }
                    else -> state.disableLocks()
                }
            }
            if (lockMessage.isNotBlank()) Text(lockMessage, color = AppPalette.coral, fontSize = 13.sp)
        }

        SettingsCard("글자 크기") {
            OptionChips(null, textScales, { state.textScale == it.second }, { it.first }) { state.updateTextScale(it.second) }
        }

        SettingsCard("알림") {
            SwitchRow("전체 알림", state.allNotifications, true) {
                state.allNotifications = it
                state.saveSettings()
                if (it && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                ) permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
            val enabled = state.allNotifications
            SwitchRow("오늘 일정 알림", state.todayNotifications, enabled) { state.todayNotifications = it; state.saveSettings() }
            SwitchRow("새 교육자료 알림", state.educationNotifications, enabled) { state.educationNotifications = it; state.saveSettings() }
            SwitchRow("새 공지사항 알림", state.noticeNotifications, enabled) { state.noticeNotifications = it; state.saveSettings() }
            SwitchRow("새 교육일정 알림", state.scheduleNotifications, enabled) { state.scheduleNotifications = it; state.saveSettings() }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = enabled && state.todayNotifications) { dialog = "시간" }
                    .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text("오늘 일정 알림 시간", color = AppPalette.primaryText)
                Text(
                    "%02d:%02d".format(state.todayNotificationHour, state.todayNotificationMinute),
                    color = AppPalette.accentDeep,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        SettingsCard("데이터") {
            Text("대상자, 일정, 관리 기록을 모두 지워요. 되돌릴 수 없어요.", color = AppPalette.secondaryText, fontSize = 13.sp)
            Button(
                onClick = { dialog = "삭제" },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(17.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AppPalette.coral)
            ) { Text("모든 관리 기록 삭제") }
        }
    }

    val close = { dialog = "" }
    when (dialog) {
        "PIN" -> PinDialog(onDismiss = close) { state.usePinLock(it); close() }
        "패턴" -> PatternDialog(onDismiss = close) { state.usePatternLock(it); close() }
        "시간" -> {
            val picker = rememberTimePickerState(state.todayNotificationHour, state.todayNotificationMinute, is24Hour = true)
            SettingsDialog(
                title = "오늘 일정 알림 시간",
                confirmLabel = "확인",
                onConfirm = { state.updateTodayNotificationTime(picker.hour, picker.minute); close() },
                onDismiss = close
            ) { TimePicker(state = picker) }
        }
        "삭제" -> SettingsDialog(
            title = "모든 관리 기록을 삭제할까요?",
            confirmLabel = "삭제",
            onConfirm = { state.deleteAllCareData(); close() },
            onDismiss = close
        ) { Text("대상자, 일정, 관리 기록이 모두 지워져요.", color = AppPalette.primaryText) }
    }
}

@Composable
private fun PinDialog(onDismiss: () -> Unit, onSave: (String) -> Unit) {
    var pin by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    SettingsDialog(
        title = "PIN 설정",
        confirmLabel = "저장",
        onConfirm = { if (pin.length == 4) onSave(pin) else message = "PIN은 숫자 4자리로 정해 주세요." },
        onDismiss = onDismiss
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = pin,
                onValueChange = { value -> if (value.length <= 4 && value.all { it.isDigit() }) pin = value },
                label = { Text("새 PIN 4자리") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                singleLine = true
            )
            if (message.isNotBlank()) Text(message, color = AppPalette.coral, fontSize = 13.sp)
        }
    }
}

@Composable
private fun PatternDialog(onDismiss: () -> Unit, onSave: (String) -> Unit) {
    var message by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = AppPalette.surface,
        title = { Text("패턴 설정") },
        text = {
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("점 4개 이상을 이어 그려 주세요.", color = AppPalette.secondaryText)
                PatternLockPad(modifier = Modifier.width(220.dp)) { code ->
                    if (code.length >= 4) onSave(code) else message = "점을 4개 이상 이어 주세요."
                }
                if (message.isNotBlank()) Text(message, color = AppPalette.coral, fontSize = 13.sp)
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("취소", color = AppPalette.secondaryText) } }
    )
}

@Composable
private fun SettingsDialog(
    title: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    content: @Composable () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = AppPalette.surface,
        title = { Text(title) },
        text = content,
        confirmButton = {
            Button(
                onClick = onConfirm,
                colors = ButtonDefaults.buttonColors(containerColor = AppPalette.accent)
            ) { Text(confirmLabel) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("취소", color = AppPalette.secondaryText) } }
    )
}

@Composable
private fun SettingsCard(title: String, content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = AppPalette.surface
    ) {
        Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = AppPalette.primaryText)
            content()
        }
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, enabled = enabled, role = Role.Switch, onValueChange = onChange),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = if (enabled) AppPalette.primaryText else AppPalette.secondaryText)
        Switch(checked = checked, onCheckedChange = null, enabled = enabled)
    }
}
