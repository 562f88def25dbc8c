package com.zalbenex.zalbenex.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** One bottom-bar tab: its Korean label and icon. */
data class RootTab(val label: String, val icon: ImageVector)
