package com.flipboard.commentary

import com.flipboard.data.models.Commentary

/**
 * Extracts the ID from a commentary item.
 */
internal object CommentaryIdSelector : (Commentary) -> Any {
    override fun invoke(commentary: Commentary): Any {
        // Throws NullPointerException when the commentary has no id.
        return commentary.getId()!!
    }
}
