/*
 * Handles Firebase callbacks. A new token goes straight to Push.send. An incoming message is
 * dropped when no profile is loaded; otherwise it pings the inbox to reload and posts a notice
 * that opens MainActivity with the message's screen value as an extra.
 */
package ph.prinetix.shipmanpro.push

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import ph.prinetix.shipmanpro.MainActivity
import ph.prinetix.shipmanpro.R

/**
 * Receives the push tokens and shows the notices. Only shown if
 * there is a session: a phone without a profile says nothing.
 */
class ShipManMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        Push.send(Push.container(this), token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val container = Push.container(this)
        if (container.profile.value == null) return

        // Tells the inbox to reload.
        container.noticePing.tryEmit(Unit)

        val intent = Intent(this, MainActivity::class.java)
            .putExtra("screen", message.data["screen"])
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // The request code follows the screen value, so a newer message's screen extra does not
        // replace the one in older notices still showing.
        val pending = PendingIntent.getActivity(
            this, message.data["screen"].hashCode(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notification = Notification.Builder(this, "notices")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(message.notification?.title ?: "ShipMan Pro")
            .setContentText(message.notification?.body ?: "You have a new notice.")
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()

        // The current time, cut down to an Int, gives each notice its own id, so a new one does
        // not replace an earlier one.
        getSystemService(NotificationManager::class.java)
            .notify(System.currentTimeMillis().toInt(), notification)
    }
}
