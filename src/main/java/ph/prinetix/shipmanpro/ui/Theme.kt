/*
 * Builds the app's Material 3 look from a light and a dark color scheme and one set of rounded
 * shapes, which ShipManTheme hands to MaterialTheme around its content. Primary's when tests
 * BuildConfig.APP_KIND, "seafarer" in this build, which matches neither named branch, so the else
 * color is used.
 * Only the light scheme takes Primary; the dark scheme sets its own primary.
 */
package ph.prinetix.shipmanpro.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ph.prinetix.shipmanpro.BuildConfig

/**
 * These are public, so code outside this file can use them. Navy is the light scheme's secondary
 * and its text on primary containers. Teal is the tertiary in both schemes.
 */
val Navy = Color(0xFF0B2447)
val Teal = Color(0xFF2DD4BF)

// Primary color chosen by the app profile
private val Primary = Color(
    when (BuildConfig.APP_KIND) {
        "principal" -> 0xFF0E9AA7
        "office" -> 0xFF5B5BD6
        else -> 0xFF1B84FF
    },
)

private val Light =
    lightColorScheme(
        primary = Primary,
        onPrimary = Color.White,
        primaryContainer = Color(0xFFE3EFFF),
        onPrimaryContainer = Navy,
        secondary = Navy,
        tertiary = Teal,
        background = Color(0xFFF4F6FA),
        onBackground = Color(0xFF111827),
        surface = Color.White,
        onSurface = Color(0xFF111827),
        surfaceVariant = Color(0xFFEAEFF7),
        onSurfaceVariant = Color(0xFF4B5568),
        outline = Color(0xFFD5DCE8),
        outlineVariant = Color(0xFFE4E9F2),
    )

private val Dark =
    darkColorScheme(
        primary = Color(0xFF5AA8FF),
        onPrimary = Color(0xFF00203F),
        primaryContainer = Color(0xFF12335F),
        onPrimaryContainer = Color(0xFFD6E8FF),
        secondary = Color(0xFF9DB7E3),
        tertiary = Teal,
        background = Color(0xFF070D1A),
        onBackground = Color(0xFFE8EDF7),
        surface = Color(0xFF0F1830),
        onSurface = Color(0xFFE8EDF7),
        surfaceVariant = Color(0xFF16213D),
        onSurfaceVariant = Color(0xFFA9B6D0),
        outline = Color(0xFF2A3858),
        outlineVariant = Color(0xFF1E2A47),
    )

/**
 * These radii reach every component that takes its shape from MaterialTheme.shapes small, medium
 * or large.
 */
private val AppShapes = Shapes(
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(18.dp),
    large = RoundedCornerShape(24.dp),
)

@Composable
fun ShipManTheme(content: @Composable () -> Unit) {
    // isSystemInDarkTheme is read during composition, so a change in the system mode selects the
    // other scheme when this recomposes.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) Dark else Light,
        shapes = AppShapes,
        content = content,
    )
}
