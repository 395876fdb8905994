// Part of the identity SDK stand-in (see LRAtsManager): the SDK's database of the deals' bloom
// filters and the user's identifiers, with the calls that dratetix/BloomFilterRepository makes, on
// a plain SQLite database.
package com.selmemex.ats.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.selmemex.ats.model.BloomFilterData
import com.selmemex.ats.model.Identifier

/**
 * Keeps the SDK's deal bloom-filter file records and the user's hashed identifiers in two SQLite
 * tables. Inserting a deal that has an existing dealId replaces its row, and an identifier whose
 * type and hash are already stored is ignored. Reads fetch every matching row through filters and
 * rows, and give an empty list when nothing matches.
 */
class BloomFilterDao(context: Context) : SQLiteOpenHelper(context, "selmemex_ats.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE bloom_filters (dealId TEXT PRIMARY KEY, dealName TEXT, filePath TEXT NOT NULL)")
        db.execSQL("CREATE TABLE identifiers (type TEXT NOT NULL, hash TEXT NOT NULL, PRIMARY KEY (type, hash))")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    suspend fun getDrateTix(): List<BloomFilterData> = filters(null, null)

    suspend fun getBloomFilter(dealID: String): BloomFilterData? = filters("dealId = ?", arrayOf(dealID)).firstOrNull()

    suspend fun insertBloomFilter(bloomFilterData: BloomFilterData) {
        writableDatabase.insertWithOnConflict("bloom_filters", null, ContentValues().apply {
            put("dealId", bloomFilterData.dealId)
            put("dealName", bloomFilterData.dealName)
            put("filePath", bloomFilterData.filePath)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    suspend fun deleteBloomFilter(dealID: String) {
        writableDatabase.delete("bloom_filters", "dealId = ?", arrayOf(dealID))
    }

    suspend fun deleteAll() {
        writableDatabase.delete("bloom_filters", null, null)
    }

    suspend fun updateFilePath(id: String, filePath: String) {
        writableDatabase.update("bloom_filters", ContentValues().apply { put("filePath", filePath) }, "dealId = ?", arrayOf(id))
    }

    suspend fun getIdentifiers(): List<Identifier> =
        readableDatabase.query("identifiers", null, null, null, null, null, null).use { rows(it) { Identifier(it.getString(0), it.getString(1)) } }

    fun insertIdentifier(identifier: Identifier) {
        writableDatabase.insertWithOnConflict("identifiers", null, ContentValues().apply {
            put("type", identifier.type)
            put("hash", identifier.hash)
        }, SQLiteDatabase.CONFLICT_IGNORE)
    }

    fun deleteIdentifiers() {
        writableDatabase.delete("identifiers", null, null)
    }

    private fun filters(selection: String?, args: Array<String>?): List<BloomFilterData> =
        readableDatabase.query("bloom_filters", arrayOf("dealId", "dealName", "filePath"), selection, args, null, null, null)
            .use { rows(it) { BloomFilterData(it.getString(0), it.getString(1), it.getString(2)) } }

    private fun <T> rows(cursor: Cursor, read: (Cursor) -> T): List<T> =
        generateSequence { if (cursor.moveToNext()) read(cursor) else null }.toList()
}
