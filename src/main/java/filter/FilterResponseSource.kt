/*
 * Abstracts any object that can supply a FilterResponse on demand.
 */
package filter

import com.flipboard.networking.flap.data.FilterResponse

interface FilterResponseSource {
    fun getFilterResponse(): FilterResponse
}
