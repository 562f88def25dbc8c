package com.zalbenex.zalbenex.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.zalbenex.zalbenex.data.AppState

@Composable
fun BoardScreen(state: AppState, modifier: Modifier = Modifier) {
    Text("Board", modifier = modifier)
}
