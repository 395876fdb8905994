/*
 * Holds link-click properties read from JSON with kotlinx.serialization, where each text field
 * defaults to null and the clicked flag defaults to false.
 */
package com.flipboard.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When from_user_id is missing, userFromId is built from userFromSectionId by removing every
 * "flipboard/user%2F"; for example "flipboard/user%2F42" gives "42".
 */
@Serializable
class BranchProperties(
    @SerialName("remote_id") val remoteId: String? = null,
    @SerialName("section_title") val sectionTitle: String? = null,
    @SerialName("from_user") val userFromSectionId: String? = null,
    @SerialName("from_user_id") val userFromId: String? = userFromSectionId?.replace("flipboard/user%2F", ""),
    @SerialName("from_user_name") val userName: String? = null,
    @SerialName("from_user_image") val userImageUrl: String? = null,
    @SerialName("+clicked_branch_link") val clickedBranchLink: Boolean = false,
    @SerialName("~referring_link") val referringLink: String? = null
)
