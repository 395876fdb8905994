package flipboard.toolbox.usage

import android.util.Log
import flipboard.service.FlipboardManager
import flipboard.service.ServerUrls
import java.io.IOException
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * A usage event: a category, an action and data fields keyed by [CommonEventData]. Enum values are
 * sent by constant name. A submitted event goes to the flap server's usage endpoint as one JSON
 * line, and into the app's log.
 */
class UsageEvent private constructor(var event_action: EventAction, var event_category: EventCategory) {

    private val data = LinkedHashMap<CommonEventData, Any>()

    /** Sets a data field; a null value removes the field. Returns this event, for chaining. */
    operator fun set(key: CommonEventData, value: Any?): UsageEvent {
        if (value == null) data.remove(key) else data[key] = value
        return this
    }

    /**
     * Sends the event. [immediately] asks for the event to go out at once rather than with a later
     * batch; no batch is kept, so every event goes out at once.
     */
    @JvmOverloads
    fun submit(immediately: Boolean = false) {
        val json = toJson()
        Log.i("UsageEvent", json)
        val request = Request.Builder().url(ServerUrls.getFlapBaseUrl() + "v1/usage/submit")
            .post(json.toRequestBody("application/json".toMediaType())).build()
        FlipboardManager.instance.httpManager.okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.w("UsageEvent", "usage event not sent", e)
            }

            override fun onResponse(call: Call, response: Response) = response.close()
        })
    }

    fun toJson(): String = buildJsonObject {
        put("event_category", event_category.name)
        put("event_action", event_action.name)
        putJsonObject("data") {
            for ((key, value) in data) {
                put(key.name, when (value) {
                    is Number -> JsonPrimitive(value)
                    is Boolean -> JsonPrimitive(value)
                    is Enum<*> -> JsonPrimitive(value.name)
                    else -> JsonPrimitive(value.toString())
                })
            }
        }
    }.toString()

    enum class EventAction {
        accept_contributor_invite, associate_board, block, click, comment, create, display, edit,
        enter, exit, flip, like, link_webenter, link_webview, login, save_image, share,
        social_card_view, tap_action, tap_invite_contributor, tap_share, tap_view_on_web, unlike, video_played, video_progress
    }

    enum class EventCategory {
        alert, branch_firstlaunch, firstlaunch, general, item, magazine, section, social, toc, user_comm
    }

    enum class CommonEventData {
        accept, display_style, duration, item_id, item_type, magazine_id, magazine_name, magazine_settings,
        method, muted, nav_from, next_video_started, number_items, orientation, page_num, partner_id, playing,
        position, progress, promoted, section_id, success, tap_count, target_id, time_spent, type, url, view_count
    }

    enum class EventDataType {
        add_to_home, change_cover, create_account, delete, dialog, direct_response, edit_privacy,
        edit_title_description, no_network, private_mag, public_mag, reader_mode, remove_from_home,
        report_ad, settings, user_cancelled, magazine_settings
    }

    enum class MethodEventData {
        anonymous_user, cover, existing_user, home_carousel, magazine_view, new_user, personalize, unknown
    }

    enum class TargetId { accept, email }

    enum class ItemType { like_feedback_snackbar, toxic_warning_dialog }

    enum class DisplayStyle { snackbar }

    enum class PrerollReason { eligible, invalid_feed_item, no_ad_unit }

    enum class PlaybackStartMethodData { item, next_button, previous_button }

    companion object {
        @JvmStatic
        fun create(action: EventAction, category: EventCategory) = UsageEvent(action, category)
    }
}
