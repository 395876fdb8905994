/*
 * Passes bloom filter reads and writes straight to a BloomFilterDao, keyed by deal ID for single
 * entries. Each method is a suspend call. When the DAO is null the call does nothing, and getters
 * return null, so callers cannot tell an empty database from a missing one.
 */
package dratetix

import com.selmemex.ats.database.BloomFilterDao
import com.selmemex.ats.model.BloomFilterData
import com.selmemex.ats.model.Identifier

/**
 * Bloom filter repository.
 *
 * @property databaseManager BloomFilterDao?
 */
class BloomFilterRepository(val databaseManager: BloomFilterDao?) {

    suspend fun getDrateTix(): List<BloomFilterData>? {
        return databaseManager?.getDrateTix()
    }

    suspend fun getIdentifiers(): List<Identifier>? {
        return databaseManager?.getIdentifiers()
    }

    suspend fun getBloomFilter(dealID: String): BloomFilterData? {
        return databaseManager?.getBloomFilter(dealID)
    }

    suspend fun insertBloomFilter(bloomFilterData: BloomFilterData) {
        databaseManager?.insertBloomFilter(bloomFilterData)
    }

    suspend fun deleteBloomFilter(dealID: String) {
        databaseManager?.deleteBloomFilter(dealID)
    }

    suspend fun deleteAllDrateTix() {
        databaseManager?.deleteAll()
    }

    /**
     * The id is matched by the DAO, which stores the internal path that downloadFile reports.
     */
    suspend fun updateFilePath(id: String, filePath: String) {
        databaseManager?.updateFilePath(id, filePath)
    }
}
