/*
 * Applies MaterialTheme with its default colors, typography and shapes around the given content.
 */
package jp.lg.tokyo.aimatching.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun AimatchingTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
