/*
 * Room entity storing one row per domain string, which is the primary key, with a nullable hit
 * count; a private diff callback compares rows.
 */
package com.flipboard.customFeed

import androidx.recyclerview.widget.DiffUtil
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "webdomain_history")
data class WebdomainHistoryEntity(@PrimaryKey val domainSource:String, @ColumnInfo(name = "hit_count") val hitCount:Long?) {
    companion object {
        private val diffCallback = object : DiffUtil.ItemCallback<WebdomainHistoryEntity>() {
            // Compares by reference, so two equal rows loaded by separate queries still count as
            // different items.
            override fun areItemsTheSame(oldItem: WebdomainHistoryEntity, newItem: WebdomainHistoryEntity): Boolean =
                oldItem === newItem

            override fun areContentsTheSame(oldItem: WebdomainHistoryEntity, newItem: WebdomainHistoryEntity): Boolean =
                oldItem == newItem
        }
    }
}
