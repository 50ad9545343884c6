/*
 * Defines the app's colour palette, a dark and a light Material 3 colour scheme, and a typography
 * with a monospace display style. KelvinTheme picks a scheme from its darkTheme flag and hands it,
 * with the shared typography, to MaterialTheme, so content composed inside reads these values from
 * MaterialTheme.
 */
package uk.co.beltebex.kelvin.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * PlateOlive is the secondary colour in both schemes, so secondary elements look the same in light
 * and dark mode.
 */
val PlateOlive = Color(0xFF5F6B4A)
val PlateDark = Color(0xFF1E2118)
val Brass = Color(0xFF957E5C)        // primary accent in the dark scheme
val ChannelA = Color(0xFF4CC3FF)
val ChannelB = Color(0xFFFFAB2E)
val HeatOrange = Color(0xFFE8622A)
val FaultRed = Color(0xFFFF5A4D)

private val DarkColors = darkColorScheme(
    primary = Brass,
    onPrimary = Color(0xFF1A1B14),
    secondary = PlateOlive,
    background = Color(0xFF0E1110),
    onBackground = Color(0xFFE8EAE8),
    surface = Color(0xFF151916),
    onSurface = Color(0xFFE8EAE8),
    surfaceVariant = Color(0xFF1D221E),
    onSurfaceVariant = Color(0xFF9AA39C),
    error = FaultRed,
)

/**
 * Only five roles are set here, so the on-colours and surface variants keep the lightColorScheme
 * defaults, whereas the dark scheme sets them explicitly.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF6B5B3E),
    secondary = PlateOlive,
    background = Color(0xFFF6F5F0),
    surface = Color(0xFFFFFFFF),
    error = Color(0xFFB3261E),
)

// Default typography with monospace numerals for the large display style.
val ReadoutTypography: Typography = Typography().let { base ->
    base.copy(
        displayLarge = base.displayLarge.copy(
            fontFamily = FontFamily.Monospace,
            fontWeight = FontWeight.Medium,
            fontSize = 64.sp,
        ),
    )
}

/** Large monospace readout style. */
val ReadoutStyle = TextStyle(
    fontFamily = FontFamily.Monospace,
    fontWeight = FontWeight.Medium,
    fontSize = 56.sp,
)

/**
 * darkTheme follows the system setting unless the caller passes a value, which forces either
 * scheme.
 */
@Composable
fun KelvinTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        typography = ReadoutTypography,
        content = content,
    )
}
