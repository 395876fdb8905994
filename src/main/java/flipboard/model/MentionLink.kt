package flipboard.model

import json.JsonUtil

/**
 * A user named in a comment: the profile section [remoteid] shown as "@[username]". It goes to the
 * server as one form field each, as its JSON (Retrofit sends a field's toString()).
 */
class MentionLink(val remoteid: String?, val username: String) {
    override fun toString(): String = JsonUtil.toJson(this)
}
