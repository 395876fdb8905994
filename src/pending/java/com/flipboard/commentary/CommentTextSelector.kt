package com.flipboard.commentary

import com.flipboard.data.models.Commentary

/**
 * Key selector for like rows.
 */
internal object CommentTextSelector : (Commentary) -> Any {
    /**
     * Every Commentary needs a non-null id; a null id throws NullPointerException.
     */
    override fun invoke(it: Commentary): Any = it.id!!
}
