/*
 * Holds what the screens, the view models and push share: the Api, the signed-in profile (restored
 * from the saved session at launch), the reason a session ended on the server, and the ping that
 * tells the notices to reload.
 */
package ph.prinetix.shipmanpro

import android.content.Context
import android.os.Build
import java.io.File
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import ph.prinetix.shipmanpro.data.Api
import ph.prinetix.shipmanpro.data.Profile
import ph.prinetix.shipmanpro.push.Push

class Container(context: Context) {

    val api = Api(context.getSharedPreferences("session", Context.MODE_PRIVATE)) { reason ->
        signedOutLocally()
        signedOutReason.value = reason
    }

    private val _profile = MutableStateFlow(api.savedProfile())
    val profile: StateFlow<Profile?> = _profile

    /** Set when the server ends the session; SignInViewModel shows it and clears it. */
    val signedOutReason = MutableStateFlow<String?>(null)

    /** Pinged by push so the notices reload; tryEmit never waits for a collector. */
    val noticePing = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /** Where opened payslips and contracts are written; deleted on close and sign-out. */
    val payslipDir = File(context.cacheDir, "payslips")

    /** Called after api.save: shows the portal and reports the push token. */
    fun signedIn(profile: Profile) {
        _profile.value = profile
        Push.register(this)
    }

    fun signedOutLocally() {
        api.forget()
        _profile.value = null
        payslipDir.deleteRecursively()
    }

    /** What the sign-in bodies send as the device. */
    fun device(): String = "${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE})"
}
