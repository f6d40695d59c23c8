/*
 * Holds the whole sign-in form as one immutable value: mode, step, typed fields, consent, and
 * busy, error and message flags. The default mode is the first entry of AppSignInModes.
 */
package ph.prinetix.shipmanpro.ui

import java.time.LocalDate

data class SignInState(
    val mode: SignInMode = AppSignInModes.first(),
    val step: SignInStep = SignInStep.Details,
    val email: String = "",
    val code: String = "",
    val invite: String = "",
    val username: String = "",
    val password: String = "",
    val newPassword: String = "",
    val confirmPassword: String = "",
    val day: String = "",
    val month: String = "",
    val year: String = "",
    val consent: Boolean = false,
    val consentVersion: String = "1",
    val busy: Boolean = false,
    val error: String? = null,
    val message: String? = null,
) {
    val birthDate: String?
        get() {
            val dayValue = day.toIntOrNull() ?: return null
            val monthValue = month.toIntOrNull() ?: return null
            val yearValue = year.toIntOrNull() ?: return null
            // Any field that is not an integer makes this null. An impossible date, such as day 31
            // of month 2, throws inside LocalDate.of and also gives null. Day "5", month "3", year
            // "1990" gives "1990-03-05".
            return runCatching { LocalDate.of(yearValue, monthValue, dayValue).toString() }.getOrNull()
        }
}
