/*
 * The reply to a create-magazine call, carrying the magazine that was made.
 */
package flipboard.createMagazine

import flipboard.model.Magazine
import flipboard.model.flapresponse.FlipboardBaseResponse

class CreateMagazineResponse : FlipboardBaseResponse() {
    /** The magazine made. */
    val magazine: Magazine? = null
}
