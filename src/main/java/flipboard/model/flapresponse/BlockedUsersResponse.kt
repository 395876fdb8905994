/*
 * A flap answer with nothing beyond the base success and error fields.
 */
package flipboard.model.flapresponse

class BlockedUsersResponse : FlipboardBaseResponse()
