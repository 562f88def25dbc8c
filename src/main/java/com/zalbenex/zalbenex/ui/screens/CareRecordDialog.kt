package com.zalbenex.zalbenex.ui.screens

import androidx.compose.runtime.Composable
import com.zalbenex.zalbenex.data.AppState
import com.zalbenex.zalbenex.data.CareTask

@Composable
fun CareRecordDialog(state: AppState, task: CareTask, onDismiss: () -> Unit) {
}
