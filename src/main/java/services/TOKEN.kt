package services

/** The fediverse services whose accounts connect through an instance the user names. */
enum class TOKEN {
    mastodon,
    pixelfed,
}
