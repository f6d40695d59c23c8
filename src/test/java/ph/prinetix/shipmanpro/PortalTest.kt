package ph.prinetix.shipmanpro

import android.content.Context
import android.view.WindowManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ph.prinetix.shipmanpro.ui.PdfDoc
import ph.prinetix.shipmanpro.ui.SeafarerViewModel

@RunWith(RobolectricTestRunner::class)
class PortalTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { Stub.url }
    }

    @get:Rule val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Context>() as App
    private val pdf get() = File(app.container.payslipDir, "payslip.pdf")
    private lateinit var scenario: ActivityScenario<MainActivity>

    /** Juan Dela Cruz signed in, on the stub's seed changed by [over]. */
    private fun open(over: String = "{}") {
        Stub.reset(over)
        Stub.saveSession("jdelacruz", "Sailor2024")
        scenario = launch()
    }

    private fun read() = Stub.state()["read"]!!.jsonObject["1002"]!!.jsonArray.map { it.jsonPrimitive.content }

    private fun secure(): Boolean {
        var flags = 0
        scenario.onActivity { flags = it.window.attributes.flags }
        return flags and WindowManager.LayoutParams.FLAG_SECURE != 0
    }

    @Test fun homeShowsSummary() {
        open()
        rule.waitForText("Hello, Juan Dela Cruz")
        rule.onNodeWithText("MV Luzon Trader").assertExists()
        rule.onNodeWithText("2 documents need attention").assertExists()
        rule.onNodeWithText("2 unread notices").assertExists()
    }

    @Test fun documentsShowStatusAndContractOpensInViewer() {
        open()
        rule.tap("Documents")
        rule.waitForText("Yellow fever card")
        rule.onNodeWithText("Valid until", substring = true).assertExists()
        rule.onNodeWithText("Expires", substring = true).assertExists()
        rule.onNodeWithText("Expired", substring = true).assertExists()
        rule.tap("POEA contract")
        rule.waitForText("Back to documents")
        rule.waitUntil(10_000) { rule.waitForIdle(); pdf.exists() }
        assertEquals(2, PdfDoc(pdf).pageCount)
        rule.tap("Back to documents")
        rule.waitForText("Yellow fever card")
        assertFalse(pdf.exists())
    }

    @Test fun payslipOpensSecurelyAndBackDeletesIt() {
        open()
        rule.tap("Pay")
        rule.waitForText("November 2026")
        assertTrue(secure())
        rule.tap("November 2026")
        rule.waitForText("Back to payslips")
        rule.waitUntil(10_000) { rule.waitForIdle(); pdf.exists() }
        assertEquals(1, PdfDoc(pdf).pageCount)
        assertTrue(String(pdf.readBytes(), Charsets.ISO_8859_1).contains("Payslip - November 2026"))
        rule.tap("Back to payslips")
        rule.waitForText("November 2026")
        assertFalse(pdf.exists())
        // Closed while it still downloads, the payslip stays closed.
        scenario.onActivity {
            val model = ViewModelProvider(it)["seafarer-1002", SeafarerViewModel::class.java]
            model.openPayslip(103)
            model.closePayslip()
        }
        repeat(3) { Thread.sleep(200); rule.waitForIdle() }
        rule.onNodeWithText("Back to payslips").assertDoesNotExist()
        assertFalse(pdf.exists())
        rule.tap("Allottees")
        rule.waitForText("Rosa Dela Cruz  (main)")
        rule.onNodeWithText("Pedro Dela Cruz").assertExists()
        rule.tap("Home")
        rule.waitForText("Hello, Juan Dela Cruz")
        assertFalse(secure())
    }

    @Test fun noticesTurnReadAndReloadOnPing() {
        open()
        rule.tap("Notices")
        rule.waitForText("Mark all read")
        rule.tap("November payslip")
        rule.waitUntil(10_000) { "505" in read() }
        assertEquals(listOf("505", "507"), read())
        // Lets the reload that follows the tap land before the next one starts.
        Thread.sleep(500)
        rule.waitForIdle()
        rule.tap("Mark all read")
        rule.waitUntil(10_000) { rule.onAllNodesGone("Mark all read") }
        assertEquals(listOf("505", "506", "507"), read())
        // The server forgets what was read; a push ping reloads the list.
        Stub.reset("""{"tokens":${Stub.state()["tokens"]}}""")
        app.container.noticePing.tryEmit(Unit)
        rule.waitForText("Mark all read")
    }

    @Test fun changeRequestsAreSentRefusedAndWithdrawn() {
        open()
        rule.tap("Account")
        rule.tap("My details")
        rule.waitForText("Crew no. C-1002", substring = true)
        rule.reveal("ending 1157")
        rule.onNodeWithText("ending 1157").assertExists()
        rule.tap("Mobile number")
        rule.type("Mobile number", "call me")
        rule.onNodeWithText("Send").performClick()
        rule.waitForText("That is not a valid phone number.")
        rule.type("Mobile number", "+63 917 555 0101")
        rule.onNodeWithText("Send").performClick()
        rule.waitForText("Waiting for crewing: +63 917 555 0101")
        rule.onNodeWithText("Change mobile number").assertDoesNotExist()
        rule.tap("Withdraw request")
        rule.waitUntil(10_000) { "+63 917 555 0101" !in Stub.state()["requests"].toString() }
        rule.onNodeWithText("Waiting for crewing: +63 917 555 0101").assertDoesNotExist()
        rule.tap("Back")
        rule.waitForText("Signed in as jdelacruz")
    }

    @Test fun passwordChangeShowsServerMessageThenSucceeds() {
        open()
        rule.tap("Account")
        rule.type("Current password", "Wrong2024x")
        rule.type("New password", "short")
        rule.onNodeWithText("Use at least 8 characters.").assertExists()
        rule.type("New password", "Harbor2025x")
        rule.tap("Change password")
        rule.waitForText("Your current password is wrong.")
        rule.type("Current password", "Sailor2024")
        rule.tap("Change password")
        rule.waitForText("Your password was changed.")
    }

    @Test fun signOutReturnsToSignIn() {
        open()
        rule.tap("Account")
        rule.tap("Sign out")
        rule.waitForText("Send code")
        assertEquals(0, Stub.state()["tokens"]!!.jsonObject.size)
    }

    @Test fun deleteAccountAfterConfirmReturnsToSignIn() {
        open()
        rule.tap("Account")
        rule.tap("Delete account")
        rule.onNodeWithText("Delete").performClick()
        rule.waitForText("Send code")
        assertTrue(Stub.state()["seafarers"]!!.jsonArray.none { it.jsonObject["username"]?.jsonPrimitive?.content == "jdelacruz" })
    }

    @Test fun refusedDeletionIsShownAndKeepsSession() {
        open("""{"fail":["/api/v1/me"]}""")
        rule.tap("Account")
        rule.tap("Delete account")
        rule.onNodeWithText("Delete").performClick()
        rule.waitForText("The server could not load this. Try again.")
        assertNotNull(app.container.profile.value)
    }

    @Test fun failedSectionShowsMessageAndRetryLoadsIt() {
        // A reply without the crew member's rank cannot be read, and fails its section.
        Stub.reset()
        open("""{"seafarers":${Stub.state()["seafarers"].toString().replace("\"Second Officer\"", "null")}}""")
        rule.waitForText("The server's reply could not be read.")
        Stub.reset("""{"tokens":${Stub.state()["tokens"]},"fail":["/api/v1/seafarer/home"]}""")
        rule.tap("Try again")
        rule.waitForText("The server could not load this. Try again.")
        rule.tap("Try again")
        rule.waitForText("Hello, Juan Dela Cruz")
    }
}
