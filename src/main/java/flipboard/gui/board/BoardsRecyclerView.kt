package flipboard.gui.board

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import rxutil.LoggingSingleObserver
import util.CollectionUtil

/**
 * Home's last page, for making a board: a custom board, or one of a topic that flap recommends
 * and the user's home does not hold yet.
 */
class BoardsRecyclerView(context: Context, private val onTopicClicked: (TopicInfo) -> Unit) : RecyclerView(context) {
    /** The entry for a board of the user's own choosing. */
    class CustomBoardInfo(title: String) : TopicInfo("custom_board", title)

    private val topics = mutableListOf<TopicInfo>(CustomBoardInfo(context.getString(R.string.create_custom_board)))
    private var loaded = false

    init {
        layoutManager = LinearLayoutManager(context)
        adapter = object : Adapter<ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                object : ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.board_topic_row, parent, false)) {}

            override fun onBindViewHolder(holder: ViewHolder, position: Int) {
                val topic = topics[position]
                (holder.itemView as TextView).text = topic.title
                holder.itemView.setOnClickListener { onTopicClicked(topic) }
            }

            override fun getItemCount() = topics.size
        }
    }

    /** Loads the recommended topics the first time the page is shown. */
    fun onPageSelected() {
        if (loaded) return
        loaded = true
        val followed = FlipboardManager.instance.user.getSections().map { it.getRemoteId() }.toSet()
        CollectionUtil.observeOnMain(CollectionUtil.subscribeOnIo(FlipboardManager.instance.flapClient.fetchForYouRecommendations(TOPIC_COUNT, 0)))
            .doOnNext { stream ->
                stream.items.orEmpty().mapNotNull { it.section }
                    .filter { it.remoteid != null && it.remoteid !in followed && it.remoteid!!.startsWith("topic/") }
                    .forEach { topics += TopicInfo(it.remoteid!!, it.title, it.service ?: "flipboard") }
                adapter?.notifyDataSetChanged()
            }
            .doOnError { loaded = false }
            .subscribe(LoggingSingleObserver())
    }

    private companion object {
        const val TOPIC_COUNT = 10
    }
}
