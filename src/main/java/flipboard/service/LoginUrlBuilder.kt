package flipboard.service

import android.net.Uri

/** The pages of flap that the service login's web view opens: a service's login, or its subscription. */
object LoginUrlBuilder {
    /** The login page of [serviceId]; a fediverse service's at the instance [host]. */
    fun buildLoginUrl(mapper: FirstPartyUrlMapper, serviceId: String?, host: String?): String =
        mapper.map(Uri.parse("v1/flipboard/serviceLogin/{uid}").buildUpon().appendQueryParameter("service", serviceId)
            .apply { if (host != null) appendQueryParameter("host", host) }.build().toString())

    fun buildSubscribeUrl(mapper: FirstPartyUrlMapper, serviceId: String?): String =
        mapper.map(Uri.parse("v1/flipboard/serviceLogin/{uid}").buildUpon().appendQueryParameter("service", serviceId)
            .appendQueryParameter("subscribe", "true").build().toString())
}

/**
 * A path of the app's own server as the URL a web view opens: on the flap base URL, the {uid}
 * segment filled and the ids that the API client adds to its requests.
 */
object FirstPartyUrlMapper {
    fun map(path: String): String {
        val manager = FlipboardManager.instance
        return Uri.parse(ServerUrls.getFlapBaseUrl() + path.replace("{uid}", manager.user.uid)).buildUpon()
            .appendQueryParameter("userid", manager.user.uid)
            .appendQueryParameter("udid", manager.udid)
            .appendQueryParameter("tuuid", manager.tuuid)
            .build().toString()
    }
}
