/*
 * Asks the flap service for its recommended boards and, when the answer comes, fills a plain list
 * with their titles.
 */
package discover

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

/** Discover (GenericFragmentActivity's route 26, a sheet without a toolbar): the topics flap recommends, by title. */
class DiscoverGenericFragment : LifecycleFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = ListView(inflater.context)
        // The request runs on the IO scheduler and its result arrives on the main thread, and the
        // lifecycle binding ties the subscription to this fragment.
        FlipboardManager.instance.flapClient.getFlapService().recommendBoards()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(LifecycleBinder.bindFragmentLifecycle(this))
            .subscribe({ result ->
                list.adapter = ArrayAdapter(list.context, android.R.layout.simple_list_item_1, result.results.map { it.title })
            }, { FlipLog.main.error("discover: %s", it) })
        // The list is returned empty at once and gets its adapter later; a failed request is only
        // logged, so the list stays empty.
        return list
    }
}
