/*
 * Lists the sign-in modes in order; SignInState takes the first one as its default mode.
 */
package ph.prinetix.shipmanpro.ui

val AppSignInModes = listOf(SignInMode.Seafarer, SignInMode.Password, SignInMode.Invite)
