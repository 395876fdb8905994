/*
 * Request carrying a section, its root topic id and an optional title.
 */
package flipboard.service

internal class SectionTopicRequest(
    user: User,
    val section: Section,
    val rootTopicId: String,
    val title: String?,
) : UserRequest(user)
