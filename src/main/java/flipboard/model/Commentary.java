package flipboard.model;

import java.util.List;

/** One comment on an item, or a contributor row of a magazine, as the flap server sends it. */
public class Commentary {
    public String id;
    public String type;
    public String text;
    public String service;
    public String userid;
    public String authorUsername;
    public String authorDisplayName;
    public String authorImage;
    public List<FeedSectionLink> sectionLinks;
    /** The comment this one answers, for a reply. */
    public String parentCommentId;
    /** Up votes less down votes. */
    public int votes;

    /** A vote on a comment, sent by name. */
    public enum CommentVote { up, down }
}
