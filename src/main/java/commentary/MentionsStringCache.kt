package commentary

import androidx.collection.LruCache
import mentions.MentionsString

/**
 * A single shared instance, so every caller reads and writes the same entries.
 */
public object MentionsStringCache {
  private val mentionsCache: LruCache<String, MentionsString> = LruCache(10)

  public fun removeMentions(id: String) {
    mentionsCache.remove(id)
  }

  /**
   * Returns the cached mentions string object, or a new default one
   * when nothing is cached for the id
   *
   * @param id key of the cached object
   */
  public fun getMentions(id: String): MentionsString {
    // A miss returns a new default object without storing it; call putMentions to keep it.
    return mentionsCache.get(id) ?: MentionsString()
  }

  /**
   * Caches a mentions string object
   *
   * @param id key to store the object under
   * @param mentionsString mentions string object to store
   */
  public fun putMentions(id: String, mentionsString: MentionsString) {
    mentionsCache.put(id, mentionsString)
  }
}
