package comments

/** What the comment being typed does: comment on the item, or reply to one of its comments. */
enum class CommentAction { COMMENT, REPLY_TO_COMMENT }
