/*
 * Renders the Pay tab, which switches between a payslip list and an allottee list using two filter
 * chips, and shows an in-app PDF viewer in place of the tab while the view model exposes an open
 * payslip. Each list and the open PDF come from SeafarerViewModel state flows that are collected
 * as Compose state. Tapping a payslip row calls vm.openPayslip, and the viewer's back button and
 * the system back gesture both call vm.closePayslip. SecureScreen sets FLAG_SECURE on the window
 * for as long as it stays in composition. PdfPages opens one PdfDoc per file, closes it when
 * leaving composition, and renders pages only as they scroll into view.
 */
package ph.prinetix.shipmanpro.ui

import android.app.Activity
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.io.File
import java.time.Month
import java.time.format.TextStyle
import java.util.Locale
import ph.prinetix.shipmanpro.R
import ph.prinetix.shipmanpro.data.SeafarerAllottee
import ph.prinetix.shipmanpro.data.SeafarerPayslip

/** Keeps this window off screenshots/recents while the screen is shown. */
@Composable
fun SecureScreen() {
    val ctx = LocalContext.current
    // If the composition's context is not an Activity itself, for example a wrapping context, this
    // returns before the effect and the flag is never set.
    val activity = (ctx as? Activity) ?: return
    // Keyed on Unit, so the flag is set once when this enters composition and cleared only by
    // onDispose when it leaves.
    DisposableEffect(Unit) {
        activity.window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        onDispose { activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) }
    }
}

/**
 * Locale.ENGLISH fixes the names regardless of device locale, so 3 gives "March"; Month.of throws
 * outside 1..12, so 13 falls back to "Month 13".
 */
private fun monthName(m: Int): String = try {
    Month.of(m).getDisplayName(TextStyle.FULL, Locale.ENGLISH)
} catch (_: Throwable) {
    "Month $m"
}

/** Pay tab — Payslips + Allottees. Payslip opening uses an in-app PDF viewer. */
@Composable
fun PayTab(vm: SeafarerViewModel) {
    // Called before the early return so the window stays secure while the PDF viewer is shown as
    // well.
    SecureScreen()
    val pdf by vm.pdf.collectAsState()
    // While a payslip is open, the in-app viewer replaces the Pay tab content.
    if (pdf != null) {
        PdfViewer(vm, backLabel = "Back to payslips")
        return
    }
    // 0 selects Payslips and 1 selects Allottees; rememberSaveable keeps the choice across
    // configuration changes.
    var section by rememberSaveable { mutableIntStateOf(0) }
    Column(Modifier.fillMaxSize()) {
        Text(
            "Pay",
            modifier = Modifier.statusBarsPadding().padding(start = 16.dp, top = 16.dp, end = 16.dp),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold
        )
        Row(
            Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            FilterChip(
                selected = section == 0,
                onClick = { section = 0 },
                label = { Text("Payslips") }
            )
            FilterChip(
                selected = section == 1,
                onClick = { section = 1 },
                label = { Text("Allottees") }
            )
        }
        // Any value other than 0 falls through to Allottees.
        if (section == 0) Payslips(vm) else Allottees(vm)
    }
}

@Composable
private fun Payslips(vm: SeafarerViewModel) {
    val slips by vm.payslips.collectAsState()
    // LoadBox is handed the payslip state and vm::refresh, and the content lambda receives the
    // unwrapped list.
    LoadBox(slips, vm::refresh) { list ->
        if (list.isEmpty()) {
            Box(
                Modifier.fillMaxSize().padding(24.dp),
                contentAlignment = Alignment.Center
            ) {
                Text("No payslips yet. They appear here after each payroll month is closed.")
            }
        } else {
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Keying by id keeps row identity stable when the list refreshes; LazyColumn
                // requires the keys to be unique, so two payslips with the same id would throw.
                items(list, key = { it.id }) { p ->
                    PayslipRow(p) { vm.openPayslip(p.id) }
                }
            }
        }
    }
}

@Composable
private fun PayslipRow(p: SeafarerPayslip, onOpen: () -> Unit) {
    PremiumCard(Modifier.fillMaxWidth().clickable { onOpen() }) {
        Row(
            Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            FaBadge(R.drawable.ic_fa_file_pdf_regular, Status.Expired, size = 44.dp)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                Text(
                    "${monthName(p.month)} ${p.year}",
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    "${p.vessel}  -  ${p.rank}",
                    style = MaterialTheme.typography.bodyMedium
                )
                // Singular only for exactly one: 1 gives "1 allottee", while 0 gives "0 allottees"
                // and 3 gives "3 allottees".
                val allot = if (p.allottees == 1) "1 allottee" else "${p.allottees} allottees"
                Text(
                    allot,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // The left chevron rotated 180 degrees serves as a right-pointing open indicator.
            Fa(
                R.drawable.ic_fa_chevron_left_solid,
                Modifier.graphicsLayer(rotationZ = 180f),
                size = 14.dp,
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/** In-app PDF viewer with a back button that closes the open payslip. */
@Composable
fun PdfViewer(vm: SeafarerViewModel, backLabel: String) {
    val pdf by vm.pdf.collectAsState()
    // While the viewer is composed, system back closes the payslip instead of leaving the screen.
    BackHandler { vm.closePayslip() }
    Column(Modifier.fillMaxSize()) {
        TextButton(
            onClick = { vm.closePayslip() },
            modifier = Modifier.statusBarsPadding().padding(start = 8.dp)
        ) {
            Fa(R.drawable.ic_fa_chevron_left_solid, size = 14.dp)
            Spacer(Modifier.size(8.dp))
            Text(backLabel)
        }
        val state = pdf
        // null is handled together with Loading, so a missing value shows the spinner and the when
        // covers every case.
        when (state) {
            null, Load.Loading ->
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            is Load.Failed ->
                Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                    Text(state.message, color = MaterialTheme.colorScheme.error)
                }
            is Load.Ready -> PdfPages(state.value)
        }
    }
}

@Composable
private fun PdfPages(file: File) {
    // remember(file) opens a new PdfDoc only when the file changes, and DisposableEffect(doc)
    // closes the previous one on that change or when the viewer leaves composition.
    val doc = remember(file) { PdfDoc(file) }
    DisposableEffect(doc) { onDispose { doc.close() } }
    // The render width is floored at 720 px. A view that has not been laid out yet reports 0 and
    // renders at 720, while a 1080 px view renders at 1080.
    val widthPx = LocalView.current.width.coerceAtLeast(720)
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The page list holds the indexes 0 until pageCount, so the item index and idx are the
        // same and the first parameter is ignored. Lazy composition means only pages near the
        // viewport are rendered.
        itemsIndexed(List(doc.pageCount) { it }) { _, idx ->
            val bitmap by produceState<ImageBitmap?>(null, idx, widthPx) {
                value = doc.page(idx, widthPx)?.asImageBitmap()
            }
            Box(
                Modifier.fillMaxWidth().background(Color.White),
                contentAlignment = Alignment.Center
            ) {
                val img = bitmap
                if (img != null) {
                    Image(
                        bitmap = img,
                        null,
                        Modifier.fillMaxWidth(),
                        contentScale = ContentScale.FillWidth
                    )
                } else {
                    Text(
                        "Page ${idx + 1}",
                        Modifier.padding(24.dp),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}

@Composable
private fun Allottees(vm: SeafarerViewModel) {
    val list by vm.allottees.collectAsState()
    LoadBox(list, vm::refresh) { data ->
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // An empty list is shown as a single item inside the LazyColumn, not as a centered box
            // as in Payslips.
            if (data.isEmpty()) {
                item { Text("No allottees on file.") }
            } else {
                items(data, key = { it.id }) { AllotteeCard(it) }
            }
        }
    }
}

@Composable
private fun AllotteeCard(a: SeafarerAllottee) {
    PremiumCard(Modifier.fillMaxWidth()) {
        Row(
            Modifier.padding(16.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            FaBadge(R.drawable.ic_fa_users_regular, MaterialTheme.colorScheme.primary, size = 44.dp)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    "${a.name}${if (a.isDefault) "  (main)" else ""}",
                    style = MaterialTheme.typography.titleMedium
                )
                // The relationship is hidden when it is null, blank, or "Unknown" in any letter
                // case.
                val rel = a.relationship?.takeIf {
                    it.isNotBlank() && !it.equals("Unknown", ignoreCase = true)
                }
                if (rel != null) {
                    Text(rel, style = MaterialTheme.typography.bodyMedium)
                }
                // Missing parts are dropped before joining. Only accountEnding "1234" gives
                // "account ending 1234", both parts give "bank  -  account ending 1234", and
                // neither gives an empty string, which omits the line.
                val bankLine = listOfNotNull(
                    a.bank?.takeIf { it.isNotBlank() },
                    if (a.accountEnding.isNotEmpty()) "account ending ${a.accountEnding}" else null
                ).joinToString("  -  ")
                if (bankLine.isNotEmpty()) {
                    Text(bankLine, style = MaterialTheme.typography.bodySmall)
                }
                val monthly = a.monthlyAmount
                if (monthly != null) {
                    // String.format uses the default locale, so 12500.5 becomes "12,500.50" under
                    // an English locale.
                    val amt = "%,.2f".format(monthly)
                    Text(
                        "Monthly allotment: $amt ${a.currency ?: ""}".trim(),
                        color = MaterialTheme.colorScheme.primary
                    )
                }
            }
        }
    }
}
