/*
 * Wraps content in MaterialTheme and picks one of two fixed colour schemes by the darkTheme flag,
 * which defaults to the system dark-mode setting.
 */
package ru.cydenix.monitor.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val LightColors = lightColorScheme(
	primary = Orange,
	onPrimary = Color.White,
	primaryContainer = OrangeLight,
	secondary = OrangeDark,
	background = Grey100,
	surface = Color.White,
)

/**
 * The dark scheme sets no surface colour, so Material3's dark default surface is used.
 */
private val DarkColors = darkColorScheme(
	primary = OrangeLight,
	onPrimary = Grey900,
	primaryContainer = OrangeDark,
	secondary = Orange,
	background = Grey900,
)

/**
 * Passing darkTheme explicitly forces either scheme whatever the system setting is.
 */
@Composable
fun CydenixTheme(
	darkTheme: Boolean = isSystemInDarkTheme(),
	content: @Composable () -> Unit,
) {
	MaterialTheme(
		colorScheme = if (darkTheme) DarkColors else LightColors,
		typography = appTypography,
		content = content,
	)
}
