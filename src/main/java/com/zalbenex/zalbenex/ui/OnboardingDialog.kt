package com.zalbenex.zalbenex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.zalbenex.zalbenex.ui.theme.AppPalette

/** First-run introduction; its only button calls onFinish. */
@Composable
fun OnboardingDialog(onFinish: () -> Unit) {
    AlertDialog(
        onDismissRequest = {},
        containerColor = AppPalette.surface,
        title = { Text("노인돌봄e에 오신 것을 환영해요") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("대상자별 구강관리 일정을 등록하고 오늘 할 일을 확인해요.", color = AppPalette.primaryText)
                Text("관리 후 기록을 남기면 다음 관리 제안과 우선 관리 대상을 알려드려요.", color = AppPalette.primaryText)
                Text("교육자료와 게시판에서 관리 방법과 교육일정을 볼 수 있어요.", color = AppPalette.secondaryText)
            }
        },
        confirmButton = {
            Button(
                onClick = onFinish,
                colors = ButtonDefaults.buttonColors(containerColor = AppPalette.accent)
            ) { Text("시작하기") }
        }
    )
}
