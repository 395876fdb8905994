package commentary

/**
 * Tab selection for comments, likes and flips
 */
public enum class CommentTab {
  /**
   * Declaration order fixes the ordinals, so reordering changes each tab's ordinal.
   */
  COMMENTS,
  LIKES,
  FLIPS,
}
