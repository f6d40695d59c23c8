/*
 * Starts Firebase Cloud Messaging and reports this device's push token to the server, but only
 * while a profile is loaded. start runs first on launch to set up the default Firebase app.
 * register then asks Firebase for the current token and passes it to send. send is also called by
 * the messaging service when the token changes, and it does the PUT on a background scope. Each
 * step returns early when push is off or there is no profile.
 */
package ph.prinetix.shipmanpro.push

import android.content.Context
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import ph.prinetix.shipmanpro.App
import ph.prinetix.shipmanpro.BuildConfig
import ph.prinetix.shipmanpro.Container
import ph.prinetix.shipmanpro.data.ApiException
import ph.prinetix.shipmanpro.data.PushTokenBody

/**
 * Firebase Cloud Messaging.
 *
 * Firebase only starts when the build has a Firebase key; a build
 * without one skips it and still runs.
 */
object Push {

    private const val TAG = "Push"
    /**
     * SupervisorJob keeps one failed send from cancelling the scope, so later sends still run, and
     * the IO dispatcher keeps the network call off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** True if the build has a Firebase key and app id. */
    val enabled: Boolean
        get() = BuildConfig.FIREBASE_API_KEY.isNotBlank() && BuildConfig.FIREBASE_APP_ID.isNotBlank()

    /** Starts Firebase. Safe to call on every launch. */
    fun start(context: Context) {
        if (!enabled) {
            Log.i(TAG, "No Firebase key in this build: push is off")
            return
        }
        // A default app is set up only when none exists yet, because initializing a second default
        // app throws; this is what lets start run on every launch.
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(
                context,
                FirebaseOptions.Builder()
                    .setProjectId("shipman-pro")
                    .setGcmSenderId(BuildConfig.FIREBASE_SENDER_ID)
                    .setApplicationId(BuildConfig.FIREBASE_APP_ID)
                    .setApiKey(BuildConfig.FIREBASE_API_KEY)
                    .build()
            )
        }
        FirebaseMessaging.getInstance().isAutoInitEnabled = true
    }

    /** Fetches this device's push token and hands it to the server. */
    fun register(container: Container) {
        if (!enabled || container.profile.value == null) return
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { send(container, it) }
            .addOnFailureListener { Log.w(TAG, "No push token: ${it.message}") }
    }

    /** Sends a token to the server; a failure is only logged. */
    fun send(container: Container, token: String) {
        // The profile is checked again here because onNewToken calls send directly, without going
        // through register.
        if (container.profile.value == null) return
        scope.launch {
            try {
                val api = container.api
                val body = api.json.encodeToString(PushTokenBody(token))
                api.call("PUT", "/api/v1/me/push-token", body)
            } catch (e: ApiException) {
                Log.w(TAG, "The server did not take the push token: ${e.message}")
            }
        }
    }

    /** The app's container, reached from any context. */
    fun container(context: Context): Container =
        (context.applicationContext as App).container
}
