package ph.prinetix.shipmanpro

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { Stub.url }
    }

    @get:Rule val rule = createEmptyComposeRule()

    @Before fun start() {
        Stub.reset()
        launch()
    }

    private fun birthDate(day: String, month: String, year: String) {
        rule.type("Day", day)
        rule.type("Month", month)
        rule.type("Year", year)
    }

    private fun requestCode(email: String) {
        rule.type("E-mail address", email)
        rule.tap("Send code")
        rule.waitForText("If this address is on file", substring = true)
    }

    private fun sentCode() = Stub.state()["outbox"]!!.jsonArray.last().jsonObject["code"]!!.jsonPrimitive.content

    private fun agreeAndSignIn() {
        rule.tap("I agree to the privacy notice (version 3).")
        rule.tap("Sign in")
    }

    @Test fun emailCodeSignsIn() {
        requestCode("maria.santos@example.com")
        val code = sentCode()
        rule.type("Code", code)
        birthDate("12", "4", "1988")
        agreeAndSignIn()
        rule.waitForText("Hello, Maria Santos")
    }

    @Test fun usernameAndPasswordSignsIn() {
        rule.tap("Username")
        rule.type("Username", "jdelacruz")
        rule.type("Password", "Sailor2024")
        agreeAndSignIn()
        rule.waitForText("Hello, Juan Dela Cruz")
    }

    @Test fun temporaryPasswordIsReplacedThenSignsIn() {
        rule.tap("Username")
        rule.type("Username", "rbautista")
        rule.type("Password", "Temp-4411")
        agreeAndSignIn()
        rule.waitForText("Your password is temporary. Choose a new one to continue.")
        rule.type("New password", "short1A")
        rule.onNodeWithText("Use at least 8 characters.").assertExists()
        rule.type("New password", "Harbor2025x")
        rule.type("Confirm new password", "Harbor2025y")
        rule.onNodeWithText("The two new passwords are not the same.").assertExists()
        rule.type("Confirm new password", "")
        rule.tap("Save and sign in")
        rule.waitForText("The two new passwords are not the same.")
        rule.type("Confirm new password", "Harbor2025x")
        rule.tap("Save and sign in")
        rule.waitForText("Hello, Ramon Bautista")
    }

    @Test fun inviteSignsIn() {
        // A reply whose profile cannot be read is shown as an error, and the door can be tried again.
        Stub.reset("""{"seafarers":${Stub.state()["seafarers"].toString().replace("\"crew-1004\"", "1004")}}""")
        rule.tap("Invite code")
        rule.type("Invite code", "INV-4827")
        birthDate("30", "9", "1995")
        agreeAndSignIn()
        rule.waitForText("The server's reply could not be read.")
        Stub.reset()
        rule.tap("Sign in")
        rule.waitForText("Hello, Liza Reyes")
    }

    @Test fun wrongCodeShowsServerMessageAndBackReturnsToFirstStep() {
        requestCode("maria.santos@example.com")
        val code = sentCode()
        rule.type("Code", ((code.toInt() + 1) % 1_000_000).toString().padStart(6, '0'))
        birthDate("12", "4", "1988")
        agreeAndSignIn()
        rule.waitForText("That code is wrong or has expired.")
        rule.tap("Back")
        rule.waitForText("Send code")
        rule.onNodeWithText("maria.santos@example.com").assertExists()
    }

    @Test fun incompleteBirthDateIsRefusedBeforeSending() {
        rule.tap("Invite code")
        rule.type("Invite code", "INV-4827")
        birthDate("30", "", "1995")
        rule.tap("Sign in")
        rule.waitForText("Enter your birth date as day, month and year.")
        // A switch of door starts a fresh form with no message left over.
        rule.tap("E-mail code")
        rule.onNodeWithText("Enter your birth date as day, month and year.").assertDoesNotExist()
    }
}

@RunWith(RobolectricTestRunner::class)
class SwitchedOffTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { Stub.url }
    }

    @get:Rule val rule = createEmptyComposeRule()

    @Test fun configNoticeAndConsentVersionShow() {
        Stub.reset("""{"config":{"consentVersion":"4","enabled":false}}""")
        launch()
        rule.waitForText("The mobile app is switched off for now.")
        rule.tap("Username")
        rule.onNodeWithText("I agree to the privacy notice (version 4).").assertExists()
    }
}
