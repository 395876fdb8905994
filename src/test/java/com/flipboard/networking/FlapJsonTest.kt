/*
 * Checks kotlinx.serialization decoding of flap board and search results, and that a filter built
 * in code equals the filter decoded from JSON and survives a round trip. The Json instance ignores
 * unknown keys, which lets the board's "extra" field decode without error.
 */
package com.flipboard.networking

import com.flipboard.networking.flap.data.FilterExpression
import com.flipboard.networking.flap.data.FilterOperator
import com.flipboard.networking.flap.data.FilterResponse
import com.flipboard.networking.flap.data.SearchItemResult
import com.flipboard.networking.flap.data.SectionResult
import com.flipboard.networking.flap.data.SubSectionLinkType
import filter.LogicOperator
import filter.MatchMode
import filter.RankingKey
import filter.SectionKind
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FlapJsonTest {
    private val json = Json { ignoreUnknownKeys = true }

    @Test
    fun decodesBoardWithSubsectionsAndFilter() {
        val board = json.decodeFromString<SectionResult>(
            """{"remoteid":"board/1","title":"Mine","private":true,"ranking":"view_time","extra":1,
               "subsections":[{"remoteid":"s1","type":"topic","linkType":"excluded"},{"remoteid":"s2","type":"topic"},
                              {"remoteid":"s3","type":"topic","linkType":"brandNew"}],
               "filter":{"type":"AND","expressions":[{"type":"sections","function":"ANY","arguments":["s2"]}]}}"""
        )
        assertEquals(true, board.private)
        // "view_time" maps to VIEW_TIME, and a null ranking falls back to PERSONALIZED.
        assertEquals(RankingKey.VIEW_TIME, RankingKey.fromResponseValue(board.ranking))
        assertEquals(RankingKey.PERSONALIZED, RankingKey.fromResponseValue(null))
        // A subsection with no linkType reads as SOURCE, and an unrecognised value such as
        // "brandNew" reads as UNKNOWN instead of failing the decode.
        assertEquals(
            listOf(SubSectionLinkType.EXCLUDED, SubSectionLinkType.SOURCE, SubSectionLinkType.UNKNOWN),
            board.subsections.map { it.subSectionLinkType }
        )
        // An AND operator over one ANY expression on section "s2" must give the same
        // FilterResponse that the board's "filter" JSON decodes to.
        val built = FilterOperator(
            LogicOperator.AND,
            listOf(FilterExpression(SectionKind.SECTIONS, MatchMode.ANY, listOf("s2")))
        ).getFilterResponse()
        assertEquals(board.filter, built)
        // Encoding and then decoding must give back an equal value.
        assertEquals(built, json.decodeFromString<FilterResponse>(json.encodeToString(FilterResponse.serializer(), built)))
    }

    @Test
    fun authorNameDependsOnFeedType() {
        // feedType selects the author field: "magazine" uses magazineAuthor, "profile" uses
        // username, and other types such as "topic" give null.
        val result = SearchItemResult(feedType = "magazine", magazineAuthor = "Ann", username = "bob")
        assertEquals("Ann", result.getAuthorName())
        assertEquals("bob", result.copy(feedType = "profile").getAuthorName())
        assertNull(result.copy(feedType = "topic").getAuthorName())
    }
}
