package mastodon

/** The steps of the Mastodon connect flow. */
enum class MastodonConnectScreen {
    ACCOUNT_CONFIRMATION,
    SIGN_UP_INFORMATION,
    ENTER_INSTANCE,
}
