/*
 * The server's request bodies and replies, as the view models and Push send and read them.
 */
package ph.prinetix.shipmanpro.data

import kotlinx.serialization.Serializable

@Serializable
data class AppConfig(val consentVersion: String, val enabled: Boolean)

@Serializable
data class PushTokenBody(val token: String)

@Serializable
data class CodeBody(val email: String)

@Serializable
data class InviteBody(
    val invite: String,
    val birthDate: String,
    val consent: Boolean,
    val consentVersion: String,
    val device: String,
)

@Serializable
data class VerifyBody(
    val email: String,
    val code: String,
    val birthDate: String,
    val consent: Boolean,
    val consentVersion: String,
    val device: String,
)

@Serializable
data class SignInBody(val username: String, val password: String, val device: String)

@Serializable
data class SeafarerSignInBody(
    val username: String,
    val password: String,
    val consent: Boolean,
    val consentVersion: String,
    val device: String,
)

@Serializable
data class SeafarerChangePasswordBody(
    val username: String,
    val password: String,
    val newPassword: String,
    val consent: Boolean,
    val consentVersion: String,
    val device: String,
)

@Serializable
data class Profile(val subjectId: Int, val username: String? = null)

@Serializable
data class TokenResponse(val accessToken: String, val profile: Profile)

@Serializable
data class ChangeBody(val field: String, val value: String)

@Serializable
data class ChangeOwnPasswordBody(val currentPassword: String, val newPassword: String)

/** ids null marks every notice read. */
@Serializable
data class MarkReadBody(val ids: List<Long>?)

@Serializable
data class SeafarerHome(
    val name: String,
    val rank: String,
    val vessel: String? = null,
    val status: String,
    val nextJoining: String? = null,
    val documentsExpiring: Int,
    val unreadNotices: Int,
)

/** status is "valid", "soon" or "expired", worked out by the server from expires. */
@Serializable
data class SeafarerDocument(
    val id: Int,
    val name: String,
    val number: String? = null,
    val expires: String? = null,
    val status: String,
)

@Serializable
data class SeafarerPayslip(
    val id: Int,
    val month: Int,
    val year: Int,
    val vessel: String,
    val rank: String,
    val allottees: Int,
)

@Serializable
data class SeafarerAllottee(
    val id: Int,
    val name: String,
    val relationship: String? = null,
    val bank: String? = null,
    val accountEnding: String = "",
    val monthlyAmount: Double? = null,
    val currency: String? = null,
    val isDefault: Boolean = false,
)

@Serializable
data class SeafarerNotices(val unread: Int, val items: List<SeafarerNotice>)

@Serializable
data class SeafarerNotice(
    val id: Long,
    val kind: String,
    val title: String,
    val body: String,
    val createdUtc: String,
    val read: Boolean,
)

/** documents maps each document's key (for its PDF) to its title. */
@Serializable
data class SeafarerContract(
    val serviceId: Int,
    val vessel: String,
    val rank: String,
    val signOn: String,
    val signOff: String? = null,
    val documents: Map<String, String>,
)

@Serializable
data class SeafarerProfile(
    val name: String,
    val rank: String,
    val crewNo: String,
    val birthDate: String? = null,
    val nationality: String? = null,
    val passportEnding: String? = null,
    val seamanBookEnding: String? = null,
    val address: String? = null,
    val mobile: String? = null,
    val telephone: String? = null,
    val email: String? = null,
)

@Serializable
data class SeafarerChangeRequest(
    val requestId: Int,
    val field: String,
    val label: String,
    val newValue: String,
    val status: String,
    val createdUtc: String,
    val decisionNote: String? = null,
)
