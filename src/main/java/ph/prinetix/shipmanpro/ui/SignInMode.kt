/*
 * Names the doors into the app: an e-mailed code, a seafarer username and password, an invite
 * code, and the staff sign-in. AppSignInModes lists the ones the sign-in screen offers.
 */
package ph.prinetix.shipmanpro.ui

/** The way a user signs in; SignInViewModel.submit posts a different body for each. */
enum class SignInMode { Seafarer, Password, Invite, Staff }
