/*
 * A flap answer with no fields of its own beyond success and error.
 */
package flipboard.model.flapresponse

class NearbyLocationResponse : FlipboardBaseResponse()
