/*
 * Records a visited domain in the history repository from an activity, fetching the repository
 * through a Hilt entry point on the application.
 */
package com.flipboard.customFeed

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.launch

class WebdomainHelper {

    interface RepositoryProvider {
        fun getRepository(): WebdomainRepository
    }

    companion object {

        fun addEvent(activity: AppCompatActivity, sourceDomain: String?) {
            // A null domain does nothing. Otherwise the write runs in the activity's lifecycle
            // scope, so it is cancelled if the activity is destroyed first.
            sourceDomain?.let { domain ->
                activity.lifecycleScope.launch {
                    val hiltEntryPoint = EntryPointAccessors.fromApplication(activity.applicationContext, RepositoryProvider::class.java)
                    val repo = hiltEntryPoint.getRepository()
                    repo.addDomain(domain)
                }
            }
        }
    }
}
