/*
 * Topic header row that passes the fixed value 1 and the topic name to TopicBase.
 */
package flipboard.activities

class TopicHeaderItem(topicName: String) :
    TopicBase(1, topicName)
