/*
 * Shows the seafarer's own record and lets them ask crewing to change one of four contact fields,
 * with the requests they have already sent listed below. MyDetailsScreen collects the profile and
 * request loads from the view model and builds a per-field map of pending requests that each
 * contact row uses. Tapping a row that has no pending change stores that field in `editing`, which
 * opens ChangeDialog over the screen. The dialog reads busy and error state from the view model
 * and sends the trimmed value through submitChange. Request rows send withdrawals straight to
 * withdrawChange by request id.
 */
package ph.prinetix.shipmanpro.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import ph.prinetix.shipmanpro.R
import ph.prinetix.shipmanpro.data.SeafarerChangeRequest
import ph.prinetix.shipmanpro.data.SeafarerProfile

/**
 * The contact fields offered for change, in display order. Each entry's first value is the key
 * matched against the profile properties and the pending requests, and it is also the key sent to
 * submitChange. It must agree with the `when` blocks in MyDetailsScreen.
 */
private val EditableFields = listOf(
    Editable("address", "Home address", R.drawable.ic_fa_location_dot_regular, KeyboardType.Text, multiline = true),
    Editable("mobile", "Mobile number", R.drawable.ic_fa_mobile_regular, KeyboardType.Phone),
    Editable("telephone", "Telephone number", R.drawable.ic_fa_phone_regular, KeyboardType.Phone),
    Editable("email", "Email address", R.drawable.ic_fa_envelope_regular, KeyboardType.Email),
)

// The seafarer's own details. Contact fields are changed only through a request
// to crewing; the user's requests are listed below.
@Composable
fun MyDetailsScreen(vm: SeafarerViewModel, onBack: () -> Unit) {
    // The system back gesture goes through the same onBack as the on-screen Back button.
    BackHandler(onBack = onBack)
    val profileLoad by vm.profile.collectAsState()
    val requestsLoad by vm.requests.collectAsState()
    // Holds the field whose change dialog is open, or null when none is open. It lives here,
    // outside the dialog, so closing the dialog only needs to set it back to null.
    var editing by remember { mutableStateOf<Editable?>(null) }
    // Requests count as empty unless their load is Ready. So while they are loading or have
    // failed, no field counts as pending and every contact row stays tappable.
    val requests = (requestsLoad as? Load.Ready)?.value.orEmpty()
    // Only requests whose status is exactly "Pending" count. associateBy keeps the last request
    // for each key, so if two pending requests both name "mobile", the later one in the list is
    // the one shown under that row.
    val pendingByField = requests.filter { it.status == "Pending" }.associateBy { it.field }

    Column(
        modifier = Modifier.fillMaxSize().statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TextButton(onClick = onBack, modifier = Modifier.padding(start = 8.dp)) {
            Fa(
                res = R.drawable.ic_fa_arrow_left_solid,
                size = 18.dp,
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.width(8.dp))
            Text(text = "Back", fontWeight = FontWeight.Medium)
        }

        // Only the profile load decides whether the list is shown. Its retry calls refreshDetails,
        // and the request list rides along whatever state requestsLoad is in.
        LoadBox(load = profileLoad, retry = vm::refreshDetails) { profile ->
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item {
                    Text(
                        text = "My details",
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.ExtraBold,
                        style = MaterialTheme.typography.headlineSmall,
                    )
                    Text(
                        text = "One record, kept in Prinetix CFS - the same one crewing views. Changing anything sends a request to Crewing below, which checks it before it is filed.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                item { ProfileHeader(profile) }
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Any key other than address, mobile or telephone falls through to email.
                        // A new entry in EditableFields therefore needs its own branch here and in
                        // the matching lookup for the dialog below.
                        EditableFields.forEach { f ->
                            val value = when (f.field) {
                                "address" -> profile.address
                                "mobile" -> profile.mobile
                                "telephone" -> profile.telephone
                                else -> profile.email
                            }
                            // Passing the pending request, if there is one, both locks the row
                            // against editing and shows the value that is waiting.
                            ContactRow(
                                f = f,
                                value = value,
                                pending = pendingByField[f.field],
                                onEdit = { editing = f },
                            )
                        }
                    }
                }
                item { IdentityDocuments(profile) }

                // The request heading and rows appear only when at least one request exists. Rows
                // are addressed by index with no stable key.
                if (requests.isNotEmpty()) {
                    item { Section("My requests to crewing") }
                    items(requests.size) { i ->
                        val r = requests[i]
                        // The list changes only when vm.requests emits again; nothing here removes
                        // the row locally.
                        RequestRow(r = r, onWithdraw = { vm.withdrawChange(r.requestId) })
                    }
                }
            }
        }
    }

    // The dialog sits outside the Column, so it shows whenever `editing` is set, whatever state
    // the profile load is in.
    editing?.let { f ->
        val profile = (profileLoad as? Load.Ready)?.value
        // `current` is null when the profile is not Ready, and the dialog then shows "nothing" as
        // the value on file.
        val current = profile?.let {
            when (f.field) {
                "address" -> it.address
                "mobile" -> it.mobile
                "telephone" -> it.telephone
                else -> it.email
            }
        }
        ChangeDialog(vm = vm, f = f, current = current, onClose = { editing = null })
    }
}

/**
 * Null or blank becomes "-", anything else gets a prefix: for example, "1234" becomes "ending
 * 1234".
 */
private fun ending(v: String?): String = if (v.isNullOrBlank()) "-" else "ending $v"

/** The seafarer's name, rank and crew number over the personal facts crewing holds. */
@Composable
private fun ProfileHeader(profile: SeafarerProfile) {
    PremiumCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                FaBadge(icon = R.drawable.ic_fa_user_regular, tint = MaterialTheme.colorScheme.primary, size = 44.dp)
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = profile.name,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    Text(
                        text = "${profile.rank}  -  Crew no. ${profile.crewNo}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Column(modifier = Modifier.weight(1f)) {
                    Fact("Birth date", profile.birthDate?.let(::showDate).orEmpty())
                }
                Column(modifier = Modifier.weight(1f)) {
                    Fact("Nationality", profile.nationality.orEmpty())
                }
            }
        }
    }
}

/** The identity documents on file, shown only by their last characters. */
@Composable
private fun IdentityDocuments(profile: SeafarerProfile) {
    PremiumCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Section("Identity documents")
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Column(modifier = Modifier.weight(1f)) {
                    Fact("Passport", ending(profile.passportEnding))
                }
                Column(modifier = Modifier.weight(1f)) {
                    Fact("Seaman's book", ending(profile.seamanBookEnding))
                }
            }
            Text(
                text = "Crewing keeps these on file. Ask crewing if one needs updating.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun Section(title: String) {
    Text(
        text = title,
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
    )
}

@Composable
private fun Fact(label: String, value: String) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        // A blank value displays as "-" so the label never stands alone.
        Text(text = value.ifBlank { "-" }, style = MaterialTheme.typography.bodyLarge)
    }
}

@Composable
private fun ContactRow(
    f: Editable,
    value: String?,
    pending: SeafarerChangeRequest?,
    onEdit: () -> Unit,
) {
    // The row is tappable only when no change to this field is pending. The pen icon below follows
    // the same condition, so its absence marks the row as locked.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(enabled = pending == null, onClick = onEdit),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        FaBadge(icon = f.icon, tint = MaterialTheme.colorScheme.primary, size = 36.dp)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = f.label,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
            // Null and blank values both read as "Not on file".
            Text(
                text = value?.ifBlank { null } ?: "Not on file",
                style = MaterialTheme.typography.bodyLarge,
            )
            // A pending change is shown under the value on file until crewing decides.
            if (pending != null) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Fa(
                        res = R.drawable.ic_fa_clock_regular,
                        size = 14.dp,
                        tint = Status.Soon,
                    )
                    Text(
                        text = "Waiting for crewing: ${pending.newValue}",
                        color = Status.Soon,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        if (pending == null) {
            Fa(
                res = R.drawable.ic_fa_pen_regular,
                size = 16.dp,
                tint = MaterialTheme.colorScheme.primary,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
    }
}

// A request the user sent, and what crewing decided about it -- or what is waiting.
@Composable
private fun RequestRow(r: SeafarerChangeRequest, onWithdraw: () -> Unit) {
    // Status is matched by exact, case-sensitive string. Any status other than the three known
    // ones gets the neutral colour and the same cross icon as "Declined".
    val (tint, icon) = when (r.status) {
        "Approved" -> Status.Valid to R.drawable.ic_fa_circle_check_solid
        "Pending" -> Status.Soon to R.drawable.ic_fa_clock_regular
        "Declined" -> Status.Expired to R.drawable.ic_fa_xmark_solid
        else -> MaterialTheme.colorScheme.onSurfaceVariant to R.drawable.ic_fa_xmark_solid
    }
    PremiumCard(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            FaBadge(icon = icon, tint = tint, size = 36.dp)
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "${r.label}: ${r.newValue}",
                    style = MaterialTheme.typography.bodyLarge,
                )
                // Shows the raw status text next to the creation date, tinted to match the badge.
                Text(
                    text = "${r.status}  -  ${showDate(r.createdUtc)}",
                    color = tint,
                    style = MaterialTheme.typography.bodySmall,
                )
                // A decision note from crewing is shown only when it is present and not blank.
                r.decisionNote?.takeIf { it.isNotBlank() }?.let {
                    Text(text = it, style = MaterialTheme.typography.bodySmall)
                }
                // Only requests still pending can be withdrawn, which matches the rows that
                // pendingByField locks.
                if (r.status == "Pending") {
                    TextButton(
                        onClick = onWithdraw,
                        contentPadding = PaddingValues(0.dp),
                    ) { Text("Withdraw request") }
                }
            }
        }
    }
}

@Composable
private fun ChangeDialog(
    vm: SeafarerViewModel,
    f: Editable,
    current: String?,
    onClose: () -> Unit,
) {
    // The text starts empty rather than holding the value on file. The dialog leaves composition
    // when `editing` goes back to null, so every time it opens the field is blank again.
    var value by remember { mutableStateOf("") }
    val busy by vm.changeBusy.collectAsState()
    val error by vm.changeError.collectAsState()

    // The error is cleared before closing because it lives in the view model. Without this, a
    // failure from one attempt would reappear the next time any dialog opens.
    fun close() {
        vm.clearChangeError()
        onClose()
    }

    // While busy, tapping outside and pressing back are ignored, and both buttons are disabled.
    // Send passes value.trim() to submitChange with close as its callback, so on that path the
    // dialog closes only when the view model calls back. Until then it stays open to show busy or
    // error state.
    AlertDialog(
        onDismissRequest = { if (!busy) close() },
        title = { Text("Change ${f.label.lowercase()}") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "Now on file: ${current?.ifBlank { null } ?: "nothing"}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Every keystroke clears the view model's error, so a stale message disappears as
                // soon as the user edits the text.
                OutlinedTextField(
                    value = value,
                    onValueChange = {
                        value = it
                        vm.clearChangeError()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(f.label) },
                    singleLine = !f.multiline,
                    minLines = if (f.multiline) 2 else 1,
                    keyboardOptions = KeyboardOptions(keyboardType = f.keyboard),
                    shape = MaterialTheme.shapes.medium,
                )
                Text(
                    text = "Crewing will check this before it is saved.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // The error text appears only while the view model reports one; a new keystroke or
                // a close removes it.
                error?.let {
                    Text(
                        text = it,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !busy,
                onClick = { vm.submitChange(f.field, value.trim()) { close() } },
            ) { Text("Send") }
        },
        dismissButton = {
            TextButton(onClick = { close() }, enabled = !busy) {
                Text("Cancel")
            }
        },
    )
}
