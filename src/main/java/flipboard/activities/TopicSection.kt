/*
 * Topic subclass fixed to type code 2, passing the name through.
 */
package flipboard.activities

class TopicSection(topicName: String?) : TopicBase(2, topicName)
