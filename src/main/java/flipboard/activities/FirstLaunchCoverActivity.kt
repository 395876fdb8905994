package flipboard.activities

import android.content.Intent
import android.os.Bundle
import com.flipboard.branch.BranchProvider
import flipboard.gui.FirstLaunchCoverView
import onboarding.FirstLaunchService
import rxutil.LoggingSingleObserver
import util.CollectionUtil

/**
 * The first launch's cover; its button moves on to the category picker (past the picker's own
 * cover) once the first-launch config is in. It starts the deep-link session of a launch that did not come from a link.
 */
class FirstLaunchCoverActivity : FirstLaunchCoverActivityBase() {
    lateinit var branch: BranchProvider

    override fun getScreenName() = "firstlaunch_cover"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!branch.isInitialized()) branch.initSession(this) {}
        setContentView(FirstLaunchCoverView(this).apply { continueButton.setOnClickListener { moveOn() } })
    }

    private fun moveOn() {
        CollectionUtil.observeOnMain(FirstLaunchService.whenLoaded()).compose(lifecycleBinder.bindToLifecycle())
            .subscribe(object : LoggingSingleObserver<Any>() {
                override fun onNext(t: Any) {
                    startActivity(Intent(this@FirstLaunchCoverActivity, FirstLaunchCategoryPickerActivity::class.java)
                        .putExtra("flipboard_nav_from", navFrom)
                        .putExtra("extra_first_launch_start_page", 1)
                        .putExtra("subscribe_to_play_store_referral", prefs.contains("key_playstore_flipit_redirect")))
                    finish()
                }
            })
    }
}
