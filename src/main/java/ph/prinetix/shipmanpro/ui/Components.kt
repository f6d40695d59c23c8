/*
 * The pieces the portal screens share: the Load state of a data section and LoadBox that shows
 * it, the PremiumCard surface, the Font Awesome icon helpers Fa and FaBadge, the Editable
 * description of a contact field, and showDate for day labels.
 */
package ph.prinetix.shipmanpro.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/** A data section on its way from the server: loading, loaded, or failed with a message. */
sealed interface Load<out T> {
    data object Loading : Load<Nothing>
    data class Ready<T>(val value: T) : Load<T>
    data class Failed(val message: String) : Load<Nothing>
}

/** Shows a spinner while [load] is loading, its message and a retry button when it failed, and [content] once ready. */
@Composable
fun <T> LoadBox(load: Load<T>, retry: () -> Unit, content: @Composable (T) -> Unit) {
    when (load) {
        Load.Loading ->
            Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        is Load.Failed ->
            Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(load.message, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
                    Button(onClick = retry) { Text("Try again") }
                }
            }
        is Load.Ready -> content(load.value)
    }
}

/** The app's card: the surface color, the theme's medium shape and a hairline outline. */
@Composable
fun PremiumCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Card(
        modifier = modifier,
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) { content() }
}

/** A Font Awesome drawable [res] drawn as a decorative icon of [size] in [tint]. */
@Composable
fun Fa(res: Int, modifier: Modifier = Modifier, size: Dp = 18.dp, tint: Color = LocalContentColor.current) {
    Icon(painterResource(res), contentDescription = null, modifier = modifier.size(size), tint = tint)
}

/** [icon] in [tint] on a circle of [size] washed with the same tint. */
@Composable
fun FaBadge(icon: Int, tint: Color, size: Dp) {
    Box(
        Modifier.size(size).background(tint.copy(alpha = 0.14f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Fa(icon, size = size * 0.45f, tint = tint)
    }
}

/** A contact field the seafarer may ask to change: its request key, label, icon and keyboard. */
data class Editable(
    val field: String,
    val label: String,
    val icon: Int,
    val keyboard: KeyboardType,
    val multiline: Boolean = false,
)

private val DayLabel = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH)
private val Manila = ZoneId.of("Asia/Manila")

/**
 * "2026-12-17" becomes "17 Dec 2026". A date-time is read as UTC when it has no offset and shown
 * as its day in Asia/Manila; anything unparseable comes back as its first 10 characters.
 */
fun showDate(utc: String): String {
    val s = utc.trim()
    val day = runCatching { LocalDate.parse(s) }.getOrNull()
        ?: runCatching { OffsetDateTime.parse(s).atZoneSameInstant(Manila).toLocalDate() }.getOrNull()
        ?: runCatching {
            LocalDateTime.parse(s).atOffset(ZoneOffset.UTC).atZoneSameInstant(Manila).toLocalDate()
        }.getOrNull()
    return day?.format(DayLabel) ?: utc.take(10)
}
