package flipboard.model

import json.JsonUtil

/** One service of services.json; as a row of the accounts list it shows its name and icon. */
class ConfigService : ContentDrawerListItemBase() {
    @JvmField
    var id: String = ""
    var name: String? = null
    /** The comment input starts with the item's share text (its title and link). */
    var defaultShareTextEnabled: Boolean = false
    /** A like on the service can be taken back. */
    var canUnlike: Boolean = true
    /** The words the app shows for the service's like and share: "Liked", "Shared", "Share". */
    var likeAlertTitlePastTense: String? = null
    var shareAlertTitlePastTense: String? = null
    var shareButtonTitle: String? = null

    fun pastTenseLikeAlertTitle(): String? = likeAlertTitlePastTense

    fun pastTenseShareAlertTitle(): String? = shareAlertTitlePastTense

    fun primaryShareButtonTitle(): String? = shareButtonTitle
    /** The content domains whose items belong to this service. */
    var contentDomainURLs: List<String>? = null
    /** The lowest app version the service supports; null for all. */
    var minAndroidVersion: String? = null

    /** Whether the accounts list offers to connect it. */
    @JvmField
    var showSignIn: Boolean = false

    /** "native" for a username and password form in the app; otherwise the service's web login page. */
    var authenticationMode: String? = null
    /** The flap path a native login posts to; null for the general service login. */
    var authenticationEndPoint: String? = null
    /** The form field the username goes in ("username" when null). */
    var authenticationUserNameKey: String? = null

    /** The web login page's size on tablets, in dp (0: as wide or high as its content). */
    var loginPageTabletPortraitWidth: Int = 0
    var loginPageTabletPortraitHeight: Int = 0
    var loginPageTabletLandscapeWidth: Int = 0
    var loginPageTabletLandscapeHeight: Int = 0

    override fun getTitle(): String? = name

    /** A copy to dress as a row of its own (icon, second line) without changing this one. */
    fun copy(): ConfigService = JsonUtil.getGson().let { it.fromJson(it.toJson(this), ConfigService::class.java) }
}
