/*
 * Records and reads domain history through the shared database's DAO: addDomain bumps a per-domain
 * count, and the getters read recent history, one filtered by query and mute-immune list.
 */
package com.flipboard.customFeed

import flipboard.service.config

class WebdomainRepository {
    private val database: WebDomainHistoryDatabase = WebDomainHistoryDatabase.getInstance()

    suspend fun addDomain(domainSource: String){
        with(database.getHistoryDao()) {
            // A missing row or a null hitCount starts the count at 1; otherwise a count of 4 is
            // stored as 5.
            val existingHit = getHistoryForDomain(domainSource)?.firstOrNull()

            insertHistory(WebdomainHistoryEntity(domainSource = domainSource, hitCount =
            existingHit?.hitCount?.plus(1) ?: 1))
        }
    }

    // Searches the 150 most recent domains, skipping mute-immune ones
    suspend fun getClosestDomains(query:String, limit:Int):List<String> {
        // The limit is applied after filtering, so fewer results come back when few of the 150
        // match, and contains is case-sensitive.
        return database.getHistoryDao().getRecentHistory(limit = 150).orEmpty().filterNotNull()
            .filter { historyEntity -> historyEntity.domainSource.contains(query) &&
                !config.muteImmuneDomainList.contains(
                    historyEntity.domainSource) }
            .take(limit).map { it.domainSource }
    }

    suspend fun getDomainRecommendations(limit:Int):List<String> {
        // Here there is no query or mute-immune filtering, and limit goes straight to the DAO.
        return database.getHistoryDao().getRecentHistory(limit = limit).orEmpty().filterNotNull()
            .map { it.domainSource }
    }
}
