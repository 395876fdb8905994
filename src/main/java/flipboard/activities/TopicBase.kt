/*
 * Sealed base pairing a numeric type code with an optional topic name.
 */
package flipboard.activities

sealed class TopicBase(val type: Int, val topicName: String?)
