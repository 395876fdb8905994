package flipboard.model

/** An ad placed in a feed by the ad server. */
class Ad
