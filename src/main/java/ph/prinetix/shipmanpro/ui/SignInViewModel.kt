/*
 * Runs the sign-in screen: one SignInState sits in a StateFlow that the UI reads, and it changes
 * through edit, mode and back, or through requests run by the private launch helper. Each of the
 * four modes posts its own body. A successful response is decoded to TokenResponse and passed to
 * finish, which stores the tokens, wipes the secrets and tells the container. Seafarer mode needs
 * requestCode first to reach the Code step. Password mode may be turned to the NewPassword step,
 * after which changeTemporaryPassword completes the sign-in.
 */
package ph.prinetix.shipmanpro.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ph.prinetix.shipmanpro.Container
import ph.prinetix.shipmanpro.data.ApiException
import ph.prinetix.shipmanpro.data.AppConfig
import ph.prinetix.shipmanpro.data.CodeBody
import ph.prinetix.shipmanpro.data.InviteBody
import ph.prinetix.shipmanpro.data.SeafarerChangePasswordBody
import ph.prinetix.shipmanpro.data.SeafarerSignInBody
import ph.prinetix.shipmanpro.data.SignInBody
import ph.prinetix.shipmanpro.data.TokenResponse
import ph.prinetix.shipmanpro.data.VerifyBody
import ph.prinetix.shipmanpro.data.passwordProblem

class SignInViewModel(private val container: Container) : ViewModel() {

    /**
     * All changes go through update, so the two init coroutines and the request coroutines each
     * apply their copy atomically rather than overwriting one another.
     */
    private val _state = MutableStateFlow(SignInState())
    val state: StateFlow<SignInState> = _state

    init {
        // When the session ends elsewhere the container leaves a reason; show it
        // instead of dropping you at a blank form that looks as if the sign-out
        // was your doing.
        viewModelScope.launch {
            container.signedOutReason.collect { reason ->
                if (reason == null) return@collect
                // busy is cleared as well, since the session may end while a request is still
                // running.
                _state.update { it.copy(busy = false, error = reason) }
                // Consume it, so a later ordinary sign-out is not misreported
                // as the session having lapsed.
                container.signedOutReason.value = null
            }
        }
        // Fetch the consent version the server currently expects, and say so
        // if the mobile app is switched off.
        viewModelScope.launch {
            // runCatching swallows every failure, network or decoding alike, so the state keeps
            // its default consentVersion and no error is shown for a failed config fetch.
            runCatching {
                val api = container.api
                api.json.decodeFromString(AppConfig.serializer(), api.call("GET", "/api/v1/config", null))
            }.onSuccess { config ->
                _state.update {
                    it.copy(
                        consentVersion = config.consentVersion,
                        error = if (config.enabled) it.error
                                else "The mobile app is switched off for now.",
                    )
                }
            }
        }
    }

    /**
     * Applies the caller's change and then always clears error, so typing into any field dismisses
     * the last message, including the switched-off notice.
     */
    fun edit(change: (SignInState) -> SignInState) =
        _state.update { change(it).copy(error = null) }

    fun mode(mode: SignInMode) = _state.update {
        it.copy(
            mode = mode,
            // Starting again means a fresh form: neither the step nor a typed
            // code or password from one door may be carried into the other.
            step = SignInStep.Details,
            error = null,
            message = null,
            code = "", password = "", newPassword = "", confirmPassword = "",
        )
    }

    /**
     * Returns to Details but keeps mode, username, email, invite and birthDate; only codes and
     * passwords are cleared.
     */
    fun back() = _state.update {
        it.copy(step = SignInStep.Details, code = "", password = "", newPassword = "", confirmPassword = "", error = null, message = null)
    }

    /**
     * The reason a new password cannot be used, or null if it can.
     *
     * null also covers a new password that is not typed yet. The confirmation
     * is only compared once something has been typed into it.
     */
    fun newPasswordProblem(s: SignInState): String? = when {
        // Staying silent on an empty field keeps the screen from complaining before typing starts.
        s.newPassword.isEmpty() -> null
        // The checks run in order and the first failure wins: strength first, then reuse of the
        // temporary password, then the confirmation.
        passwordProblem(s.newPassword, s.username) != null -> passwordProblem(s.newPassword, s.username)
        s.newPassword == s.password -> "Choose a password different from the temporary one."
        // An empty confirmation passes here, and changeTemporaryPassword rejects that case
        // separately.
        s.confirmPassword.isNotEmpty() && s.confirmPassword != s.newPassword ->
            "The two new passwords are not the same."
        else -> null
    }

    /**
     * Replace the temporary password with the one the crew will use.
     *
     * The username and the current password are sent along with the new one.
     * The checks in here repeat what [newPasswordProblem] already shows on the
     * screen.
     */
    fun changeTemporaryPassword() = launch {
        val s = _state.value
        newPasswordProblem(s)?.let {
            // Thrown as ApiException so that launch turns it into state.error, and no request goes
            // out.
            throw ApiException(0, "weak_password", it)
        }
        // The confirmation must match even when it was left empty.
        if (s.confirmPassword != s.newPassword) {
            // For example, newPassword "abcDEF12" with confirmPassword "" passes
            // newPasswordProblem but is stopped here.
            throw ApiException(0, "mismatch", "The two new passwords are not the same.")
        }
        // The server answers with tokens, so the crew member ends up signed in without a second
        // sign-in request.
        val tokens: TokenResponse = container.api.call(
            "POST", "/api/v1/auth/seafarer/change-password",
            container.api.json.encodeToString(
                SeafarerChangePasswordBody.serializer(),
                SeafarerChangePasswordBody(
                    s.username.trim(), s.password, s.newPassword,
                    s.consent, s.consentVersion, container.device(),
                )
            )
        ).let { container.api.decode(TokenResponse.serializer(), it) }

        finish(tokens)
    }

    fun requestCode() = launch {
        val s = _state.value
        // If this call throws, launch shows the error and the step stays Details; only a completed
        // call moves on to Code.
        container.api.call(
            "POST", "/api/v1/auth/seafarer/code",
            container.api.json.encodeToString(CodeBody.serializer(), CodeBody(s.email.trim()))
        )
        // Deliberately not confirmed or denied: saying whether the address
        // belongs to a crew member is enumeration.
        _state.update { it.copy(step = SignInStep.Code, message = "If this address is on file, a code is on its way. It works for 10 minutes.") }
    }

    fun submit() = launch {
        val s = _state.value
        // Staff and password sign-ins do not ask for the birth date; the other
        // doors need it.
        val birthDate = when (s.mode) {
            // The empty value is never sent in these modes, because SignInBody and
            // SeafarerSignInBody take no birth date.
            SignInMode.Staff, SignInMode.Password -> ""
            else -> s.birthDate
                ?: throw ApiException(0, "bad_date", "Enter your birth date as day, month and year.")
        }
        // Each branch yields the raw response text, which is decoded once after the when.
        val tokens: TokenResponse = when (s.mode) {
            SignInMode.Invite -> container.api.call(
                "POST", "/api/v1/auth/seafarer/invite",
                container.api.json.encodeToString(
                    InviteBody.serializer(),
                    InviteBody(s.invite.trim(), birthDate, s.consent, s.consentVersion, container.device()),
                ),
            )
            SignInMode.Seafarer -> container.api.call(
                "POST", "/api/v1/auth/seafarer/verify",
                container.api.json.encodeToString(
                    VerifyBody.serializer(),
                    VerifyBody(s.email.trim(), s.code.trim(), birthDate, s.consent, s.consentVersion, container.device()),
                ),
            )
            SignInMode.Staff -> container.api.call(
                "POST", "/api/v1/auth/sign-in",
                container.api.json.encodeToString(
                    SignInBody.serializer(),
                    SignInBody(s.username.trim(), s.password, container.device()),
                ),
            )
            SignInMode.Password -> try {
                container.api.call(
                    "POST", "/api/v1/auth/seafarer/sign-in",
                    container.api.json.encodeToString(
                        SeafarerSignInBody.serializer(),
                        SeafarerSignInBody(
                            s.username.trim(), s.password, s.consent,
                            s.consentVersion, container.device(),
                        ),
                    ),
                )
            } catch (e: ApiException) {
                // The temporary password was accepted but must be replaced:
                // ask for the new one instead of reporting a failure.
                if (e.code == "password_change_required") {
                    _state.update { it.copy(step = SignInStep.NewPassword, message = e.message) }
                    // Returning from the block skips decoding and finish, so no tokens are saved.
                    // s.password stays filled, and changeTemporaryPassword later sends it as the
                    // current password.
                    return@launch
                }
                throw e
            }
        }.let { container.api.decode(TokenResponse.serializer(), it) }

        finish(tokens)
    }

    /**
     * The tokens are saved before the container is told of the sign-in, and the codes and
     * passwords are wiped from state in between.
     */
    private fun finish(tokens: TokenResponse) {
        container.api.save(tokens)
        // The step is reset to Details, so a later sign-out lands on the first form and not on the
        // code or new-password step.
        _state.update { it.copy(password = "", newPassword = "", confirmPassword = "", code = "", message = null, step = SignInStep.Details) }
        container.signedIn(tokens.profile)
    }

    /**
     * Run a request with a spinner and with errors shown rather than lost.
     *
     * A second press while a request is running is ignored, so the first one
     * is never thrown away.
     */
    private fun launch(block: suspend () -> Unit) {
        // Returns without starting anything while busy. The caller gets Unit either way, so a
        // dropped press makes no sound.
        if (_state.value.busy) return
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                block()
            } catch (e: ApiException) {
                // Only ApiException is caught. Any other exception leaves the coroutine after
                // finally has cleared busy.
                _state.update { it.copy(error = e.message) }
            } finally {
                // Reached on every outcome, so the button is never left disabled.
                _state.update { it.copy(busy = false) }
            }
        }
    }
}
