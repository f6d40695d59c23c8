/*
 * Names the stages of the sign-in flow that SignInState.step tracks.
 */
package ph.prinetix.shipmanpro.ui

enum class SignInStep {
    Details,
    Code,
    NewPassword,
}
