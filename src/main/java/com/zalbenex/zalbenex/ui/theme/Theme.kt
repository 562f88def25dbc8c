/*
 * Builds a fixed light colour palette and maps it onto a Material 3 light colour scheme, so
 * composables inside ZalbeNexTheme read these colours through MaterialTheme.colorScheme instead of
 * referring to AppPalette directly.
 */
package com.zalbenex.zalbenex.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The app's light, calm colours; text colours stay readable on background and surface. */
object AppPalette {
    val background = Color(0xFFF4F7FB)
    /**
     * White is both the surface colour and the onPrimary text colour, so text on accent-coloured
     * buttons is drawn in white.
     */
    val surface = Color(0xFFFFFFFF)
    val softBlue = Color(0xFFDCE8F8)
    val softGray = Color(0xFFECEFF3)
    val accent = Color(0xFF4A86D8)
    val accentDeep = Color(0xFF1F4E8C)
    val primaryText = Color(0xFF1F2933)
    val secondaryText = Color(0xFF5B6675)
    val coral = Color(0xFFD9534F)
}

@Composable
fun ZalbeNexTheme(content: @Composable () -> Unit) {
    // There is only a light scheme, so the dark system setting does not change colours; scheme
    // slots not passed here keep the library's light defaults.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = AppPalette.accent,
            onPrimary = AppPalette.surface,
            primaryContainer = AppPalette.softBlue,
            onPrimaryContainer = AppPalette.accentDeep,
            secondary = AppPalette.accentDeep,
            background = AppPalette.background,
            onBackground = AppPalette.primaryText,
            surface = AppPalette.surface,
            onSurface = AppPalette.primaryText,
            surfaceVariant = AppPalette.softGray,
            onSurfaceVariant = AppPalette.secondaryText,
            error = AppPalette.coral
        ),
        content = content
    )
}
