/*
 * A flap answer that adds no fields to the base success and error.
 */
package flipboard.model.flapresponse

class ContentGuideResponse : FlipboardBaseResponse()
