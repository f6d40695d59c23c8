/*
 * Builds the seafarer notices tab: a header row, then either an empty-state message or a scrolling
 * list of notice cards. NoticesTab collects the view model's notice load state and renders inside
 * LoadBox, which also receives refresh as a callback. Each NoticeRow reports taps back so
 * NoticesTab can call markRead with that notice's id. whenText converts each stored creation time
 * into a Manila-local label.
 */
package ph.prinetix.shipmanpro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import ph.prinetix.shipmanpro.R
import ph.prinetix.shipmanpro.data.SeafarerNotice

/** Render a stored UTC instant in Asia/Manila; falls back to the first 10 characters if it can't be parsed. */
private val Stamp = DateTimeFormatter.ofPattern("d MMM yyyy, h:mm a")

private fun whenText(utc: String): String {
    // Taken before parsing so the catch path has a value; strings shorter than ten characters come
    // back whole.
    val raw = utc.take(10)
    return runCatching {
        // A value with neither a trailing Z nor a plus sign gets Z appended, so a bare 02:30
        // stored time parses as 02:30Z and formats as 10:30 AM in Manila, which is UTC+8.
        val iso = if (utc.endsWith("Z") || utc.contains('+')) utc else "${utc}Z"   // treat bare stored times as UTC
        OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.of("Asia/Manila")).format(Stamp)
    }.getOrDefault(raw)
}

/** The notice feed; tapping a notice marks it read. */
@Composable
fun NoticesTab(vm: SeafarerViewModel) {
    // collectAsState recomposes this tab whenever the view model emits a new load state.
    val load by vm.notices.collectAsState()
    LoadBox(load, vm::refresh) { n ->
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().statusBarsPadding().padding(start = 16.dp, end = 8.dp, top = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Notices", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall,
                    modifier = Modifier.weight(1f))
                // Shown only while n.unread is positive; it calls markRead with null rather than
                // with an id.
                if (n.unread > 0) TextButton(onClick = { vm.markRead(null) }) { Text("Mark all read") }
            }

            // An empty list shows explanatory text in place of the list, so the list is never
            // rendered with zero items.
            if (n.items.isEmpty()) {
                Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                    Text("No notices yet. Joining dates, payslips, expiring documents and messages from crewing appear here.")
                }
            } else {
                LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Keying by id keeps each row's composition attached to its notice when the
                    // list changes; Compose rejects duplicate keys, so ids must be unique.
                    items(n.items, key = { it.id }) { item -> NoticeRow(item) { vm.markRead(listOf(item.id)) } }
                }
            }
        }
    }
}

@Composable
private fun NoticeRow(n: SeafarerNotice, onTap: () -> Unit) {
    // Any kind outside joining, payslip and document falls through to the envelope icon with the
    // primary color.
    val (icon, color) = when (n.kind) {
        "joining" -> R.drawable.ic_fa_ship_solid to MaterialTheme.colorScheme.primary
        "payslip" -> R.drawable.ic_fa_wallet_regular to Status.Valid
        "document" -> R.drawable.ic_fa_file_lines_regular to Status.Soon
        else -> R.drawable.ic_fa_envelope_regular to MaterialTheme.colorScheme.primary
    }
    PremiumCard(Modifier.fillMaxWidth().clickable(onClick = onTap)) {
        Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
            Box(contentAlignment = Alignment.TopStart) {
                FaBadge(icon, color, 44.dp)
                // The dot is drawn over the badge's top-end corner only while the notice is
                // unread.
                if (!n.read) Box(
                    Modifier.align(Alignment.TopEnd).size(12.dp).background(Status.Expired, CircleShape)
                )
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // The title is also bold only while unread, giving a second unread cue next to the
                // dot.
                Text(n.title, fontWeight = if (n.read) FontWeight.Normal else FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium)
                Text(n.body, style = MaterialTheme.typography.bodyMedium)
                // Passes the raw createdUtc string; whenText handles unparseable values.
                Text(whenText(n.createdUtc), style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
