/*
 * Wraps composable content in MaterialTheme with one fixed light colour scheme, so the app never
 * picks a dark scheme.
 */
package cn.daltelix.hengjian.android.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Fixed light colour scheme; dynamic colour is not used.
private val HengjianLightColorScheme = lightColorScheme(
    primary = Color(0xFF2563EB),
    onPrimary = Color.White,
    secondary = Color(0xFF0F766E),
    onSecondary = Color.White,
    tertiary = Color(0xFF7C3AED),
    onTertiary = Color.White,
    background = Color(0xFFF7FAFF),
    onBackground = Color(0xFF10233F),
    surface = Color.White,
    onSurface = Color(0xFF10233F),
)

@Composable
fun HengjianTheme(content: @Composable () -> Unit) {
    // Only colorScheme is overridden, so typography and shapes keep the MaterialTheme defaults.
    MaterialTheme(
        colorScheme = HengjianLightColorScheme,
        content = content,
    )
}
