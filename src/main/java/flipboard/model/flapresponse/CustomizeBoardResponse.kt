/*
 * A flap answer carrying only the base success and error fields.
 */
package flipboard.model.flapresponse

class CustomizeBoardResponse : FlipboardBaseResponse()
