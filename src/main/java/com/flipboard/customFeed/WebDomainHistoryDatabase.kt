/*
 * Room database for the webdomain_history entity, built once per process from the app context on
 * the first getInstance call.
 */
package com.flipboard.customFeed

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import flipboard.service.FlipboardManager

@Database(entities = [WebdomainHistoryEntity::class], version = 1, exportSchema = false)
abstract class WebDomainHistoryDatabase : RoomDatabase() {

    abstract fun getHistoryDao(): DomainHistoryDao

    companion object {

        /**
         * lazy is synchronized by default, so concurrent first calls still build only one
         * database.
         */
        private val lazyInstance: Lazy<WebDomainHistoryDatabase> = lazy {
            Room.databaseBuilder(FlipboardManager.instance.context, WebDomainHistoryDatabase::class.java, "web_domain_database")
                .build()
        }

        fun getInstance(): WebDomainHistoryDatabase {
            return lazyInstance.value
        }
    }

}
