/*
 * A flap answer that adds nothing to the base success and error fields.
 */
package flipboard.model.flapresponse

class UnreadNotificationsResponse : FlipboardBaseResponse()
