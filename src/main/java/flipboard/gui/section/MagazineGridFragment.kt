/*
 * Shows, two to a row, the titles of the magazines made by an owner whose id is read from the
 * section id argument. newInstance packs that id into the fragment's arguments, and onCreateView
 * reads it back. onCreateView then asks flap for the magazines on an IO thread and sets the grid's
 * adapter on the main thread, bound to the fragment's lifecycle. A failed request is only logged,
 * so the grid stays empty.
 */
package flipboard.gui.section

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.GridView
import flipboard.activities.LifecycleFragment
import flipboard.service.FlipboardManager
import flipboard.util.FlipLog
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import rxutil.LifecycleBinder

/**
 * The magazines of a profile (GenericFragmentActivity's route 10): the magazines that the owner of
 * the section (a user id, or a profile section id ending in it) made, two titles a row.
 */
class MagazineGridFragment : LifecycleFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val grid = GridView(inflater.context).apply { numColumns = 2 }
        // Keeps the text after the last slash, so "profile/123" gives "123" and "123" stays "123";
        // a missing argument gives an empty id.
        val ownerId = requireArguments().getString(EXTRA_SECTION_ID).orEmpty().substringAfterLast('/')
        FlipboardManager.instance.flapClient.getFlapService().getMagazines(ownerId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(LifecycleBinder.bindFragmentLifecycle(this))
            .subscribe({ result ->
                grid.adapter = ArrayAdapter(grid.context, android.R.layout.simple_list_item_1, result.magazines.map { it.title })
            }, { FlipLog.main.error("magazine grid: %s", it) })
        // The grid is returned empty at once and is filled only when the response arrives.
        return grid
    }

    companion object {
        private const val EXTRA_SECTION_ID = "extra_section_id"

        @JvmStatic
        fun newInstance(sectionId: String?, navFrom: String?) = MagazineGridFragment().apply {
            arguments = Bundle().apply {
                putString(EXTRA_SECTION_ID, sectionId)
                putString("extra_nav_from", navFrom)
            }
        }
    }
}
