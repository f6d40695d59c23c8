/*
 * Backs the seafarer portal screens by keeping one StateFlow per data section and filling it from
 * GET calls on the container's API, decoding each JSON reply with the API's own serializer. Each
 * section moves from Loading to Ready or Failed, and refresh resets all of them before reloading
 * in one coroutine, with refreshDetails then reloading profile and change requests. Actions such
 * as change requests, password change and sign-out use their own busy and error flows, so one
 * form's failure does not disturb another. PDFs are downloaded to a file under the container's
 * payslip directory and exposed through pdf until closePayslip clears both.
 */
package ph.prinetix.shipmanpro.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.builtins.ListSerializer
import ph.prinetix.shipmanpro.Container
import ph.prinetix.shipmanpro.data.ApiException
import ph.prinetix.shipmanpro.data.ChangeBody
import ph.prinetix.shipmanpro.data.ChangeOwnPasswordBody
import ph.prinetix.shipmanpro.data.MarkReadBody
import ph.prinetix.shipmanpro.data.SeafarerAllottee
import ph.prinetix.shipmanpro.data.SeafarerChangeRequest
import ph.prinetix.shipmanpro.data.SeafarerContract
import ph.prinetix.shipmanpro.data.SeafarerDocument
import ph.prinetix.shipmanpro.data.SeafarerHome
import ph.prinetix.shipmanpro.data.SeafarerNotices
import ph.prinetix.shipmanpro.data.SeafarerPayslip
import ph.prinetix.shipmanpro.data.SeafarerProfile

/**
 * View model of the seafarer portal: loads its data and runs its actions.
 */
class SeafarerViewModel(private val container: Container) : ViewModel() {

    /**
     * Every section starts as Loading, so screens show progress before the first reply; only the
     * private flows are written, and the public ones expose them read-only.
     */
    private val _home = MutableStateFlow<Load<SeafarerHome>>(Load.Loading)
    val home: StateFlow<Load<SeafarerHome>> = _home

    private val _docs = MutableStateFlow<Load<List<SeafarerDocument>>>(Load.Loading)
    val docs: StateFlow<Load<List<SeafarerDocument>>> = _docs

    private val _payslips = MutableStateFlow<Load<List<SeafarerPayslip>>>(Load.Loading)
    val payslips: StateFlow<Load<List<SeafarerPayslip>>> = _payslips

    private val _allottees = MutableStateFlow<Load<List<SeafarerAllottee>>>(Load.Loading)
    val allottees: StateFlow<Load<List<SeafarerAllottee>>> = _allottees

    private val _notices = MutableStateFlow<Load<SeafarerNotices>>(Load.Loading)
    val notices: StateFlow<Load<SeafarerNotices>> = _notices

    private val _contracts = MutableStateFlow<Load<List<SeafarerContract>>>(Load.Loading)
    val contracts: StateFlow<Load<List<SeafarerContract>>> = _contracts

    private val _profile = MutableStateFlow<Load<SeafarerProfile>>(Load.Loading)
    val profile: StateFlow<Load<SeafarerProfile>> = _profile

    private val _requests = MutableStateFlow<Load<List<SeafarerChangeRequest>>>(Load.Loading)
    val requests: StateFlow<Load<List<SeafarerChangeRequest>>> = _requests

    /**
     * True from the start of submitChange until its request ends either way; submitChange returns
     * at once while it is true, so a double tap sends one request.
     */
    private val _changeBusy = MutableStateFlow(false)
    val changeBusy: StateFlow<Boolean> = _changeBusy

    // Error of the last change-request submit or withdrawal.
    private val _changeError = MutableStateFlow<String?>(null)
    val changeError: StateFlow<String?> = _changeError

    /**
     * Non-null while a payslip or contract PDF is loading or open. Backed by a
     * file in the container's payslip directory.
     */
    private val _pdf = MutableStateFlow<Load<File>?>(null)
    val pdf: StateFlow<Load<File>?> = _pdf

    // The download behind pdf, cancelled when the viewer closes or another PDF opens.
    private var pdfJob: Job? = null

    /** Busy and error state of sign-out and account deletion. */
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    private val _passwordBusy = MutableStateFlow(false)
    val passwordBusy: StateFlow<Boolean> = _passwordBusy

    private val _passwordError = MutableStateFlow<String?>(null)
    val passwordError: StateFlow<String?> = _passwordError

    init {
        // Loads once; after that notices are re-pulled whenever the
        // container's notice ping fires.
        refresh()
        // collect never returns while the view model lives, so this coroutine stays alive until
        // viewModelScope is cancelled; each ping starts a separate refreshNotices.
        viewModelScope.launch {
            container.noticePing.collect { refreshNotices() }
        }
    }

    /**
     * Unlike refresh, this does not reset notices to Loading first, so the current list stays on
     * screen while the new one is fetched.
     */
    fun refreshNotices() {
        viewModelScope.launch {
            try {
                val api = container.api
                val raw = api.call("GET", "/api/v1/seafarer/notices", null)
                _notices.value = Load.Ready(api.decode(SeafarerNotices.serializer(), raw))
            } catch (e: ApiException) {
                // A failed background reload keeps already shown notices: if notices are Ready and
                // the call throws, the value is left as is; only a Loading or Failed value becomes
                // Failed.
                if (_notices.value !is Load.Ready) _notices.value = Load.Failed(e.message)
            }
        }
    }

    fun markRead(ids: List<Long>?) {
        viewModelScope.launch {
            try {
                val api = container.api
                val body = api.json.encodeToString(
                    MarkReadBody.serializer(), MarkReadBody(ids),
                )
                // Notices are reloaded only after the server accepts the POST; a failure skips the
                // reload and is swallowed below.
                api.call("POST", "/api/v1/seafarer/notices/read", body)
                refreshNotices()
            } catch (_: ApiException) {
                // Ignored; the notices simply stay unread.
            }
        }
    }

    /**
     * All eight sections are set to Loading synchronously before any request, so the UI drops
     * stale data at once even though the replies come later.
     */
    fun refresh() {
        _home.value = Load.Loading
        _docs.value = Load.Loading
        _payslips.value = Load.Loading
        _allottees.value = Load.Loading
        _notices.value = Load.Loading
        _contracts.value = Load.Loading
        _profile.value = Load.Loading
        _requests.value = Load.Loading
        // The six GETs run one after another in this coroutine, each in its own try, so one failed
        // endpoint marks only its own section Failed and the rest still load.
        viewModelScope.launch {
            try {
                val api = container.api
                val raw = api.call("GET", "/api/v1/seafarer/home", null)
                _home.value = Load.Ready(api.decode(SeafarerHome.serializer(), raw))
            } catch (e: ApiException) {
                _home.value = Load.Failed(e.message)
            }
            try {
                val api = container.api
                val raw = api.call("GET", "/api/v1/seafarer/documents", null)
                _docs.value = Load.Ready(
                    api.decode(ListSerializer(SeafarerDocument.serializer()), raw),
                )
            } catch (e: ApiException) {
                _docs.value = Load.Failed(e.message)
            }
            try {
                val api = container.api
                val raw = api.call("GET", "/api/v1/seafarer/payslips", null)
                _payslips.value = Load.Ready(
                    api.decode(ListSerializer(SeafarerPayslip.serializer()), raw),
                )
            } catch (e: ApiException) {
                _payslips.value = Load.Failed(e.message)
            }
            try {
                val api = container.api
                val raw = api.call("GET", "/api/v1/seafarer/allottees", null)
                _allottees.value = Load.Ready(
                    api.decode(ListSerializer(SeafarerAllottee.serializer()), raw),
                )
            } catch (e: ApiException) {
                _allottees.value = Load.Failed(e.message)
            }
            try {
                val api = container.api
                val raw = api.call("GET", "/api/v1/seafarer/notices", null)
                _notices.value = Load.Ready(api.decode(SeafarerNotices.serializer(), raw))
            } catch (e: ApiException) {
                _notices.value = Load.Failed(e.message)
            }
            try {
                val api = container.api
                val raw = api.call("GET", "/api/v1/seafarer/contracts", null)
                _contracts.value = Load.Ready(
                    api.decode(ListSerializer(SeafarerContract.serializer()), raw),
                )
            } catch (e: ApiException) {
                _contracts.value = Load.Failed(e.message)
            }
            // Profile and change requests are loaded by refreshDetails in a second coroutine,
            // started only after the six calls above have finished; until then those two stay
            // Loading.
            refreshDetails()
        }
    }

    /** Downloads a payslip's PDF into [pdf]. */
    fun openPayslip(id: Int) = openPdf("/api/v1/seafarer/payslips/$id/pdf")

    /** Same, for one of the seafarer's contract documents. */
    fun openContract(serviceId: Int, key: String) = openPdf("/api/v1/seafarer/contracts/$serviceId/$key/pdf")

    /**
     * Also used after a change request is submitted or withdrawn; it does not reset profile or
     * requests to Loading, so the old values stay shown until the replies replace them.
     */
    fun refreshDetails() {
        viewModelScope.launch {
            try {
                val api = container.api
                val raw = api.call("GET", "/api/v1/seafarer/profile", null)
                _profile.value = Load.Ready(api.decode(SeafarerProfile.serializer(), raw))
            } catch (e: ApiException) {
                _profile.value = Load.Failed(e.message)
            }
            try {
                val api = container.api
                val raw = api.call("GET", "/api/v1/seafarer/change-requests", null)
                _requests.value = Load.Ready(
                    api.decode(ListSerializer(SeafarerChangeRequest.serializer()), raw),
                )
            } catch (e: ApiException) {
                _requests.value = Load.Failed(e.message)
            }
        }
    }

    /**
     * Sends one field change as a request; on success done runs and the request list is reloaded,
     * on failure the message goes to changeError and done is skipped.
     */
    fun submitChange(field: String, value: String, done: () -> Unit) {
        if (_changeBusy.value) return
        _changeBusy.value = true
        _changeError.value = null
        viewModelScope.launch {
            try {
                val api = container.api
                val body = api.json.encodeToString(
                    ChangeBody.serializer(), ChangeBody(field, value),
                )
                api.call("POST", "/api/v1/seafarer/change-requests", body)
                // refreshDetails launches its own coroutine and is not awaited, so done runs right
                // after the POST succeeds, before the reloaded list arrives.
                refreshDetails()
                done()
            } catch (e: ApiException) {
                // Kept for the form to show; done() is not called.
                _changeError.value = e.message
            } finally {
                // Runs after success and failure alike, so the form is unlocked either way.
                _changeBusy.value = false
            }
        }
    }

    fun clearChangeError() { _changeError.value = null }

    /**
     * Has no busy guard, and its failure is written to the same changeError that submitChange uses
     * and clears.
     */
    fun withdrawChange(id: Int) {
        viewModelScope.launch {
            try {
                container.api.delete("/api/v1/seafarer/change-requests/$id")
                refreshDetails()
            } catch (e: ApiException) {
                _changeError.value = e.message
            }
        }
    }

    private fun openPdf(path: String) {
        // Set before the download so the viewer appears with progress at once; a second open while
        // one is loading cancels it and restarts from Loading.
        _pdf.value = Load.Loading
        pdfJob?.cancel()
        pdfJob = viewModelScope.launch {
            try {
                // The download runs on the calling dispatcher, and only the directory creation and
                // file write are moved to Dispatchers.IO.
                val bytes = container.api.getBytes(path)
                // Fixed name; closePayslip() deletes the whole directory.
                val file = withContext(Dispatchers.IO) {
                    // Needed on every open because closePayslip deletes the whole directory.
                    container.payslipDir.mkdirs()
                    // Payslips and contracts share this one file name, so each open overwrites the
                    // previous PDF.
                    File(container.payslipDir, "payslip.pdf").apply { writeBytes(bytes) }
                }
                _pdf.value = Load.Ready(file)
            } catch (e: ApiException) {
                _pdf.value = Load.Failed(e.message)
            }
        }
    }

    /** Closes the PDF and deletes its on-disk copy. */
    fun closePayslip() {
        // Setting pdf to null closes the viewer before the file is removed; the deletion runs on
        // the calling thread.
        _pdf.value = null
        pdfJob?.cancel()
        container.payslipDir.deleteRecursively()
    }

    /** The signed-in account's username, or null when it is missing, an
     * e-mail address or a generated `crew-` one. */
    val username: String?
        get() {
            val name = container.profile.value?.username ?: return null
            return name.takeIf { '@' !in it && !it.startsWith("crew-") }
        }

    fun clearPasswordError() { _passwordError.value = null }

    /** Changes the seafarer's own password; [done] runs on success. */
    fun changePassword(current: String, new: String, done: () -> Unit) {
        // Same guard pattern as submitChange: a second call while one is in flight is ignored, and
        // the error from the last attempt is cleared before the new one.
        if (_passwordBusy.value) return
        _passwordBusy.value = true
        _passwordError.value = null
        viewModelScope.launch {
            try {
                val api = container.api
                val body = api.json.encodeToString(
                    ChangeOwnPasswordBody.serializer(),
                    ChangeOwnPasswordBody(current, new),
                )
                api.call("PUT", "/api/v1/me/password", body)
                // Reached only when the PUT succeeds; on failure the message is kept in
                // passwordError, and finally unlocks the form in both cases.
                done()
            } catch (e: ApiException) {
                _passwordError.value = e.message
            } finally {
                _passwordBusy.value = false
            }
        }
    }

    /** Signs out on the server, then locally. */
    fun signOut() = leave { container.api.postNoBody("/api/v1/auth/logout") }

    /** Deletes the account on the server, then signs out locally. */
    fun deleteAccount() = leave { container.api.delete("/api/v1/me") }

    /**
     * Runs [serverCall], then clears the local session.
     */
    private fun leave(serverCall: suspend () -> Unit) {
        // Shared by sign-out and account deletion, so a second tap on either while one is running
        // is ignored.
        if (_busy.value) return
        _busy.value = true
        viewModelScope.launch {
            try {
                serverCall()
            } catch (e: ApiException) {
                // Status 0 (no response) and 401 still sign out locally; any
                // other failure is shown and the session is kept.
                if (e.status != 0 && e.status != 401) {
                    _error.value = e.message
                    _busy.value = false
                    return@launch
                }
            }
            // Reached after a successful server call or an ignored 0/401 failure; busy stays true
            // until local sign-out has run.
            container.signedOutLocally()
            _busy.value = false
        }
    }
}
