package adquery

/** How a feed asks for its ads: the Ad Manager ad unit its direct requests go to, when it has one. */
class AdQueryConfig(val adUnitId: String? = null)
