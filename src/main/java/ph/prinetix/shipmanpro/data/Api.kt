/*
 * The REST client of the app: one JSON call per request over HttpURLConnection, run on the IO
 * dispatcher, with the saved session's token on every request. The base address is
 * BuildConfig.API_BASE_URL unless the system property "shipman.api" points it elsewhere (the stub
 * server in tests and tries). An error reply becomes an ApiException with the server's code and
 * message; no answer at all becomes one with status 0. A 401 to a request sent with a token ends
 * the session through onSessionEnded.
 */
package ph.prinetix.shipmanpro.data

import android.content.SharedPreferences
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import ph.prinetix.shipmanpro.BuildConfig

/**
 * A failed call: [status] is the HTTP status (0 when no answer came or it could not be read), [code]
 * the server's code.
 */
class ApiException(val status: Int, val code: String?, override val message: String) : Exception(message)

@Serializable
private data class ErrorReply(val code: String? = null, val message: String? = null)

class Api(private val prefs: SharedPreferences, private val onSessionEnded: (String) -> Unit) {

    val json = Json { ignoreUnknownKeys = true }

    private val base = (System.getProperty("shipman.api") ?: BuildConfig.API_BASE_URL).trimEnd('/')

    /** Stores the tokens and the profile, so the session outlives the process. */
    fun save(tokens: TokenResponse) {
        prefs.edit()
            .putString("token", tokens.accessToken)
            .putString("profile", json.encodeToString(Profile.serializer(), tokens.profile))
            .apply()
    }

    /** The profile of the saved session, or null when there is none. */
    fun savedProfile(): Profile? =
        prefs.getString("profile", null)?.let { json.decodeFromString(Profile.serializer(), it) }

    fun forget() = prefs.edit().clear().apply()

    /** Decodes a reply; one that does not have the expected shape fails as an ApiException. */
    fun <T> decode(strategy: DeserializationStrategy<T>, raw: String): T = try {
        json.decodeFromString(strategy, raw)
    } catch (e: SerializationException) {
        throw ApiException(0, "bad_reply", "The server's reply could not be read.")
    }

    suspend fun call(method: String, path: String, body: String?): String =
        String(send(method, path, body), Charsets.UTF_8)

    suspend fun getBytes(path: String): ByteArray = send("GET", path, null)

    suspend fun delete(path: String) {
        send("DELETE", path, null)
    }

    suspend fun postNoBody(path: String) {
        send("POST", path, null)
    }

    private suspend fun send(method: String, path: String, body: String?): ByteArray =
        withContext(Dispatchers.IO) {
            val token = prefs.getString("token", null)
            val status: Int
            val reply: ByteArray
            try {
                val conn = URL(base + path).openConnection() as HttpURLConnection
                conn.requestMethod = method
                conn.connectTimeout = 15_000
                conn.readTimeout = 30_000
                conn.setRequestProperty("Accept", "application/json")
                if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    conn.outputStream.use { it.write(body.toByteArray()) }
                }
                status = conn.responseCode
                reply = (if (status < 400) conn.inputStream else conn.errorStream)
                    ?.use { it.readBytes() } ?: ByteArray(0)
                conn.disconnect()
            } catch (e: IOException) {
                throw ApiException(0, null, "No connection to the server. Check your internet and try again.")
            }
            if (status < 400) return@withContext reply
            val error = runCatching {
                json.decodeFromString(ErrorReply.serializer(), String(reply, Charsets.UTF_8))
            }.getOrNull()
            if (status == 401 && token != null) {
                onSessionEnded("Your session has ended. Please sign in again.")
            }
            throw ApiException(status, error?.code, error?.message ?: "The server answered $status.")
        }
}

/**
 * The reason [password] cannot be used, or null: at least 8 characters with a lower-case letter,
 * an upper-case letter and a digit, and not containing the username. "abcDEF12" passes.
 */
fun passwordProblem(password: String, username: String): String? = when {
    password.length < 8 -> "Use at least 8 characters."
    password.none { it.isLowerCase() } -> "Add a lower-case letter."
    password.none { it.isUpperCase() } -> "Add an upper-case letter."
    password.none { it.isDigit() } -> "Add a digit."
    username.isNotBlank() && password.contains(username.trim(), ignoreCase = true) ->
        "Do not use your username in the password."
    else -> null
}
