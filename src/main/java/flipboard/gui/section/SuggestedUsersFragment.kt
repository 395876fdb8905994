package flipboard.gui.section

import android.os.Bundle

/**
 * The users suggested to follow from a user's profile (GenericFragmentActivity's route 5): the
 * people around that user, that is the user's followers.
 */
class SuggestedUsersFragment : UserListFragment() {
    companion object {
        @JvmStatic
        fun newInstance(userId: String?, navFrom: String?) = SuggestedUsersFragment().apply {
            arguments = Bundle().apply {
                putString("extra_user_id", userId)
                putString("extra_nav_from", navFrom)
            }
        }
    }
}
