/*
 * A flap answer listing magazines, such as the user's own and contributed ones.
 */
package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

class MagazineListResult : FlipboardBaseResponse() {
    val magazines: List<Magazine> = emptyList()
}
