package ph.prinetix.shipmanpro

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ph.prinetix.shipmanpro.data.Api
import ph.prinetix.shipmanpro.data.ApiException
import ph.prinetix.shipmanpro.data.passwordProblem

@RunWith(RobolectricTestRunner::class)
class DataTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { Stub.url }
    }

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before fun reset() { Stub.reset() }

    @Test fun errorReplyBecomesApiExceptionWithServerCodeAndMessage() {
        val api = (context as App).container.api
        val e = assertThrows(ApiException::class.java) {
            runBlocking {
                api.call("POST", "/api/v1/auth/seafarer/sign-in",
                    """{"username":"jdelacruz","password":"wrong","consent":true,"consentVersion":"3","device":"t"}""")
            }
        }
        assertEquals(401, e.status)
        assertEquals("invalid_credentials", e.code)
        assertEquals("The username or password is wrong.", e.message)
        // A 401 without a session is a failed sign-in, not a lapsed session.
        assertNull((context as App).container.signedOutReason.value)
    }

    @Test fun noServerIsStatusZero() {
        val saved = System.getProperty("shipman.api")
        System.setProperty("shipman.api", "http://127.0.0.1:1")
        val api = try {
            Api(context.getSharedPreferences("none", Context.MODE_PRIVATE)) {}
        } finally {
            System.setProperty("shipman.api", saved)
        }
        val e = assertThrows(ApiException::class.java) { runBlocking { api.getBytes("/api/v1/config") } }
        assertEquals(0, e.status)
    }

    @Test fun passwordRule() {
        assertNull(passwordProblem("abcDEF12", "jdelacruz"))
        assertEquals("Use at least 8 characters.", passwordProblem("aB1", ""))
        assertEquals("Add a lower-case letter.", passwordProblem("ABCDEF12", ""))
        assertEquals("Add an upper-case letter.", passwordProblem("abcdef12", ""))
        assertEquals("Add a digit.", passwordProblem("abcDEFgh", ""))
        assertEquals("Do not use your username in the password.", passwordProblem("xJdelaCruz9", "jdelacruz"))
    }
}
