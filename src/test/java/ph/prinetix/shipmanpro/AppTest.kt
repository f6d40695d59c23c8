package ph.prinetix.shipmanpro

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ph.prinetix.shipmanpro.push.ShipManMessagingService

@RunWith(RobolectricTestRunner::class)
class AppTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { Stub.url }
    }

    @get:Rule val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Context>() as App

    @Before fun reset() { Stub.reset() }

    @Test fun launchWithoutSessionShowsSignIn() {
        launch()
        rule.waitForText("Send code")
        rule.onNodeWithText("E-mail address").assertExists()
    }

    @Test fun launchWithSavedSessionOpensPortal() {
        Stub.saveSession("jdelacruz", "Sailor2024")
        launch()
        rule.waitForText("Hello, Juan Dela Cruz")
    }

    @Test fun lapsedSessionReturnsToSignInWithReason() {
        Stub.saveSession("jdelacruz", "Sailor2024")
        launch()
        rule.onNodeWithText("Notices").performClick()
        rule.waitForText("Mark all read")
        Stub.reset() // the server forgets every session
        rule.onNodeWithText("Mark all read").performClick()
        rule.waitForText("Your session has ended. Please sign in again.")
        rule.onNodeWithText("Send code").assertExists()
        assertNull(app.container.profile.value)
    }

    @Test fun pushSendsTokenAndPostsNoticeThatOpensNotices() {
        val service = Robolectric.setupService(ShipManMessagingService::class.java)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val message = RemoteMessage(Bundle().apply { putString("screen", "notices") })
        // No one signed in: nothing is sent or shown.
        service.onNewToken("token-0")
        service.onMessageReceived(message)
        assertEquals(0, notifications.allNotifications.size)

        Stub.saveSession("jdelacruz", "Sailor2024")
        service.onNewToken("token-1")
        rule.waitUntil(10_000) {
            Stub.state()["pushTokens"]!!.jsonObject["1002"]?.jsonPrimitive?.content == "token-1"
        }
        assertEquals(1, Stub.state()["pushTokens"]!!.jsonObject.size)
        service.onMessageReceived(message)
        val posted = notifications.allNotifications.single()
        val intent = shadowOf(posted.contentIntent).savedIntent
        assertEquals("notices", intent.getStringExtra("screen"))
        ActivityScenario.launch<MainActivity>(intent)
        rule.waitForText("Mark all read")
    }
}
