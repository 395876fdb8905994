package flipboard.service

import flipboard.model.ContentDrawerListItem
import flipboard.model.UserService

/**
 * One of the user's accounts: "flipboard" for the user's own, or a connected service's. As a row
 * of the accounts list it shows its name, its "@" handle and its picture.
 */
class Account(
    val service: String,
    val email: String?,
    val name: String? = null,
    val isEmailVerified: Boolean = false,
    val screenName: String? = null,
    val id: String? = null,
    val profileImage: String? = null,
    val bio: String? = null,
) : ContentDrawerListItem {
    constructor(service: UserService) : this(service.service, service.email, service.name, false, service.screenname, service.userid,
        service.profileImage, service.description)

    fun getUsername(): String? = screenName

    override fun getTitle(): String? = name ?: screenName

    override fun getDescription(): String? = screenName?.let { "@$it" }

    override fun getIcon(): String? = profileImage
}
