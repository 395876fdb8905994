package flipboard.activities

/** What brought the user to the login screen: an action type (1: more from a topic, 2: collect and share) and its topic. */
class BriefingAction(val actionType: Int, val topicName: String?)
