package com.zalbenex.zalbenex.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalbenex.zalbenex.data.AppState
import com.zalbenex.zalbenex.data.CareCooperation
import com.zalbenex.zalbenex.data.CareIssue
import com.zalbenex.zalbenex.data.CareMood
import com.zalbenex.zalbenex.data.CareTask
import com.zalbenex.zalbenex.ui.theme.AppPalette

/**
 * Records or changes the care record of one task. REFUSAL is not offered: saveRecord derives it
 * from an uncooperative choice.
 */
@Composable
fun CareRecordDialog(state: AppState, task: CareTask, onDismiss: () -> Unit) {
    val existing = remember(task.id) { state.recordFor(task.id) }
    var issues by remember { mutableStateOf(existing?.issues.orEmpty().toSet()) }
    var moods by remember { mutableStateOf(existing?.moods.orEmpty().toSet()) }
    var cooperations by remember { mutableStateOf(existing?.cooperations.orEmpty().toSet()) }
    var memo by remember { mutableStateOf(existing?.memo.orEmpty()) }

    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = AppPalette.surface,
        title = { Text("${task.recipientName} · ${task.title}") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                OptionChips("관리 중 확인사항", CareIssue.entries.filter { it != CareIssue.REFUSAL }, { it in issues }, { it.label }) { issues = issues.toggled(it) }
                OptionChips("기분", CareMood.entries, { it in moods }, { "${it.emoji} ${it.label}" }) { moods = moods.toggled(it) }
                OptionChips("협조 정도", CareCooperation.entries, { it in cooperations }, { it.label }) { cooperations = cooperations.toggled(it) }
                OutlinedTextField(
                    value = memo,
                    onValueChange = { memo = it },
                    label = { Text("메모") },
                    modifier = Modifier.fillMaxWidth()
                )
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    state.saveRecord(task, issues.toList(), moods.toList(), cooperations.toList(), memo)
                    onDismiss()
                },
                colors = ButtonDefaults.buttonColors(containerColor = AppPalette.accent)
            ) { Text("저장") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("취소", color = AppPalette.secondaryText) } }
    )
}

internal fun <T> Set<T>.toggled(item: T): Set<T> = if (item in this) this - item else this + item

/** A titled row of filter chips; the title is left out when null. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun <T> OptionChips(title: String?, options: List<T>, isSelected: (T) -> Boolean, label: (T) -> String, onClick: (T) -> Unit) {
    if (title != null) Text(title, fontWeight = FontWeight.Bold, color = AppPalette.primaryText)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { option ->
            FilterChip(
                selected = isSelected(option),
                onClick = { onClick(option) },
                label = { Text(label(option)) },
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = AppPalette.softBlue,
                    selectedLabelColor = AppPalette.accentDeep
                )
            )
        }
    }
}
