package app.mentions

import com.flipboard.networking.NetworkResult
import com.flipboard.networking.flap.FlapService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mentions.Mention

class MentionsRepository(
    private val flapService: FlapService)
{

    // Searches profiles for the query and maps the items of the first result category to mention candidates
    suspend fun searchMentions(username: String): List<Mention> =
        withContext(Dispatchers.IO) {
            // The username is sent as the query under the "profile" type. A failed search, no
            // categories, or a first category without items all end in an empty list.
            flapService.searchCategories(username, type = "profile")
                .let { response ->
                    // Failed responses become null, so they also give an empty list.
                    (response as? NetworkResult.NetworkSuccess)?.data
                }
                ?.categories
                ?.firstOrNull()
                ?.searchResultItems
                ?.mapNotNull { item ->
                    item.remoteid?.let { remoteid ->
                        Mention(
                            displayName = item.title.orEmpty(),
                            handle = item.username,
                            imageUrl = item.imageURL,
                            remoteId = remoteid,
                        )
                    }
                } ?: emptyList()
        }
}
