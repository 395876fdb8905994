package flipboard.gui

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import ads.reporting.MagazineActions
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.ItemLinkOpener
import flipboard.model.FeedSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SocialClient
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.core.Observable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import rxutil.LoggingSingleObserver
import ui.createmagazine.CreateMagazinePresenter

/**
 * The state of the magazine info sheet ([MagazineInfoDialog]): the magazine's title, owner and
 * contributors as flap lists them, what the user may do (own it, follow it, leave it), and the
 * actions behind the sheet's buttons.
 */
class MagazineInfoViewModel : ViewModel() {
    /** The top bar's button: the owner's badge, follow or unfollow; none while loading. */
    enum class MagazineActionState { None, Owner, Follow, Unfollow }

    /** The button above the contributors: invite (owner), leave (a contributor), accept an invite; none for others. */
    enum class ContributorAction { None, Verify, InviteOthers, Leave }

    val title = MutableStateFlow("")
    /** The magazine's cover image, shown beside the title. */
    val subtitle = MutableStateFlow<String?>(null)
    val description = MutableStateFlow("")
    val contributors = MutableStateFlow<List<Commentary>>(emptyList())
    val actionState = MutableStateFlow(MagazineActionState.None)
    val contributorAction = MutableStateFlow(ContributorAction.None)
    val owner = MutableStateFlow<Commentary?>(null)
    val isFollowing = MutableStateFlow(false)
    /** The user's own row among the contributors, named first in the header. */
    val selectedCommentary = MutableStateFlow<Commentary?>(null)
    val contributorToRemove = MutableStateFlow<Commentary?>(null)

    private val notifications = mutableStateOf(false)
    val notificationsEnabled: State<Boolean> = notifications

    private val confirmLeave = mutableStateOf(false)
    val confirmLeaveVisible: Boolean get() = confirmLeave.value
    private val confirmRemoveContributor = mutableStateOf(false)
    val confirmRemoveContributorVisible: Boolean get() = confirmRemoveContributor.value

    /** Opens a profile of the sheet the way a link of an item opens. */
    val sectionLinkHandler = SectionLinkHandler()

    private var section: Section? = null
    /** The flap rows of the contributors, by the id of their row in [contributors]. */
    private val flapRows = mutableMapOf<String, flipboard.model.Commentary>()

    fun init(section: Section) {
        this.section = section
        title.value = section.title.orEmpty()
        subtitle.value = section.imageUrl
        description.value = section.description.orEmpty()
        isFollowing.value = section.isFollowing
        owner.value = section.meta.profileSectionLink?.toOwner()
        load(section)
    }

    /** Asks flap for the user's own magazines and the magazine's contributors, then sets what the user may do. */
    private fun load(section: Section) {
        FlipboardManager.instance.user.loadMagazines()
            .flatMap { section.loadContributors() }
            .onErrorResumeNext { _: Throwable -> Observable.just(section.contributors.orEmpty()) }
            .subscribe(object : LoggingSingleObserver<List<flipboard.model.Commentary>>() {
                override fun onNext(t: List<flipboard.model.Commentary>) = showContributors(section, t)
            })
    }

    private fun showContributors(section: Section, rows: List<flipboard.model.Commentary>) {
        val uid = FlipboardManager.instance.user.uid
        flapRows.clear()
        contributors.value = rows.map { row -> row.toCommentary().also { flapRows[it.id] = row } }
        selectedCommentary.value = contributors.value.firstOrNull { it.authorId == uid }
        val isOwner = section.isEditable()
        if (owner.value == null && isOwner) {
            // The user's own magazine: the user is its owner.
            val user = FlipboardManager.instance.user
            val name = user.getMagazine(section.getRemoteId())?.authorDisplayName ?: user.getAccount("flipboard")?.name
            owner.value = Commentary(uid, "owner", null, name, null, uid, null, 0, null)
        }
        actionState.value = when {
            isOwner -> MagazineActionState.Owner
            isFollowing.value -> MagazineActionState.Unfollow
            else -> MagazineActionState.Follow
        }
        contributorAction.value = when {
            isOwner -> ContributorAction.InviteOthers
            selectedCommentary.value != null -> ContributorAction.Leave
            else -> ContributorAction.None
        }
    }

    fun follow(section: Section) = setFollowing(section, true)

    fun unfollow(section: Section) = setFollowing(section, false)

    private fun setFollowing(section: Section, follow: Boolean) {
        FlipboardManager.instance.user.followSection(section, follow, false, "magazine_view")
        isFollowing.value = follow
        actionState.value = if (follow) MagazineActionState.Unfollow else MagazineActionState.Follow
    }

    /** Opens the magazine editor; its result comes back to [launcher]. */
    fun editMagazine(activity: FlipboardActivity, section: Section, launcher: ActivityResultLauncher<Intent>) {
        val magazine = FlipboardManager.instance.user.getMagazine(section.getRemoteId()) ?: return
        launcher.launch(CreateMagazinePresenter.createEditIntent(activity, section, magazine, UsageEvent.MethodEventData.magazine_view, "magazine_view"))
    }

    fun shareMagazine(activity: FlipboardActivity, section: Section) = MagazineActions.shareSection(activity, section, null, "magazine_view")

    /** An invitation to contribute is the magazine's share link, as the contributors list sends it. */
    fun inviteOthers(activity: FlipboardActivity, section: Section) = shareMagazine(activity, section)

    /** Asks flap again whether the user contributes to the magazine now. */
    fun verify(activity: FlipboardActivity, section: Section) = load(section)

    fun setNotificationsEnabled(enabled: Boolean) {
        notifications.value = enabled
    }

    fun setConfirmLeaveVisible(visible: Boolean) {
        confirmLeave.value = visible
    }

    fun setConfirmRemoveContributorVisible(visible: Boolean) {
        confirmRemoveContributor.value = visible
    }

    /** The user takes themself off the magazine's contributors. */
    fun confirmLeaveMagazine(section: Section) {
        setConfirmLeaveVisible(false)
        val me = selectedCommentary.value ?: return
        removeContributor(section, me)
    }

    /** Back from the magazine editor with the magazine saved: the sheet shows its new title and description. */
    fun leaveMagazine() {
        val magazine = section?.let { FlipboardManager.instance.user.getMagazine(it.getRemoteId()) } ?: return
        title.value = magazine.title
        description.value = magazine.description.orEmpty()
    }

    /** Takes [contributor] off the magazine on flap; the sheet drops the row once flap agrees. */
    fun removeContributor(section: Section, contributor: Commentary?) {
        setConfirmRemoveContributorVisible(false)
        contributorToRemove.value = null
        val row = contributor?.let { flapRows[it.id] } ?: return
        section.removeContributor(row, object : SocialClient.Observer<Map<String, Any>> {
            override fun onSuccess(result: Map<String, Any>) = showContributors(section, section.contributors.orEmpty())

            override fun onError(errorMessage: String) {
                // flap kept the contributor: the confirmation comes back so the user may try again.
                if (contributor == selectedCommentary.value) {
                    setConfirmLeaveVisible(true)
                } else {
                    contributorToRemove.value = contributor
                    setConfirmRemoveContributorVisible(true)
                }
            }
        })
    }

    class SectionLinkHandler {
        fun openSectionLink(context: Context, link: ValidSectionLink, navFrom: String) =
            ItemLinkOpener.forLink(link, null, null).open(context, navFrom)
    }

    private fun flipboard.model.Commentary.toCommentary() = Commentary(id ?: userid.orEmpty(), type, text, authorDisplayName, authorUsername, userid,
        ValidImage.create(originalURL = authorImage, largeURL = authorImage), 0, sectionLinks?.map { it.toValidSectionLink() })

    private fun FeedSectionLink.toOwner() = Commentary(userID ?: remoteid.orEmpty(), "owner", null, authorDisplayName ?: title, authorUsername, userID,
        ValidImage.create(originalURL = imageURL, largeURL = imageURL), 0, listOf(toValidSectionLink()))
}
