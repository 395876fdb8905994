/*
 * Lists, by name, the followers of one user in a plain ListView. SuggestedUsersFragment subclasses
 * it and supplies its own arguments. onCreateView picks the user id and fetches the followers from
 * flap on an IO thread. It sets the adapter on the main thread, bound to the fragment's lifecycle,
 * and an error is only logged.
 */
package flipboard.gui.section

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import flipboard.activities.LifecycleFragment
import flipboard.service.FlipboardManager
import flipboard.util.FlipLog
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import rxutil.LifecycleBinder

/**
 * A user list (GenericFragmentActivity's route 4): the followers of the user named by the
 * "extra_user_id" argument (the signed-in user without one), by name.
 */
open class UserListFragment : LifecycleFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = ListView(inflater.context)
        // With no arguments or no "extra_user_id", the list is of the signed-in user's followers.
        val userId = arguments?.getString("extra_user_id") ?: FlipboardManager.instance.user.uid
        // Each row shows the item's authorDisplayName, or its title when the name is null.
        FlipboardManager.instance.flapClient.getFlapService().getFollowers(userId, null)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(LifecycleBinder.bindFragmentLifecycle(this))
            .subscribe({ result ->
                list.adapter = ArrayAdapter(list.context, android.R.layout.simple_list_item_1, result.items.map { it.authorDisplayName ?: it.title })
            }, { FlipLog.main.error("user list: %s", it) })
        // The list is returned empty at once and gets its adapter once the followers arrive.
        return list
    }
}
