/*
 * The Application: holds the one Container, starts push and creates the "notices" channel that
 * ShipManMessagingService posts to.
 */
package ph.prinetix.shipmanpro

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import ph.prinetix.shipmanpro.push.Push

class App : Application() {

    lateinit var container: Container
        private set

    override fun onCreate() {
        super.onCreate()
        container = Container(this)
        Push.start(this)
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("notices", "Notices", NotificationManager.IMPORTANCE_DEFAULT)
        )
    }
}
