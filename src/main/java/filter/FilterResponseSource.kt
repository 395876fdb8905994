package filter

import com.flipboard.networking.flap.data.FilterResponse

interface FilterResponseSource {
    /**
     * Nullable, so callers must handle an implementer returning no response.
     */
    val filterResponse: FilterResponse?
}
