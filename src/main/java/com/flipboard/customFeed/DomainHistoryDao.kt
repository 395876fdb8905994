package com.flipboard.customFeed

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * The recent history lists the most visited domains first. Inserting a row with an existing key
 * replaces that row instead of failing.
 */
@Dao
interface DomainHistoryDao {

    @Query("SELECT * from webdomain_history WHERE domainSource = :sourceDomain")
    suspend fun getHistoryForDomain(sourceDomain: String) : List<WebdomainHistoryEntity?>?

    @Query("SELECT * from webdomain_history ORDER BY hit_count DESC LIMIT :limit")
    suspend fun getRecentHistory(limit: Int) : List<WebdomainHistoryEntity?>?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertHistory(historyEntity: WebdomainHistoryEntity) : Long

}
