package app.mentions

import flap.FlapService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import model.CustomFeedPage

class MentionsRepository(
    private val flapService: FlapService)
{

    // Searches profiles for the query and maps the items of the first result category to mention candidates
    suspend fun searchMentions(username: String): List<CustomFeedPage> =
        withContext(Dispatchers.IO) {
            // The username is sent as the query under the "profile" type. A missing body, no
            // categories, or a first category without items all end in an empty list.
            flapService.searchCategories(username, "profile")
                .let { response ->
                    if (response.isSuccessful)
                        // Unsuccessful responses become null, so they also give an empty list.
                        response else null
                }
                ?.body()
                ?.categories
                ?.firstOrNull()
                ?.items
                ?.map { item ->
                    CustomFeedPage(
                        displayName = item.displayName.orEmpty(),
                        handle = item.handle.orEmpty(),
                        imageUrl = item.imageUrl,
                        title = item.title.orEmpty(),
                        remoteid = item.remoteid,
                        description = item.description
                    )
                } ?: emptyList()
        }
}
