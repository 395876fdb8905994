package flipboard.service

import android.util.Log
import flipboard.model.Ad
import flipboard.util.FlipLog
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

object AdLogger {
    /**
     * Reports an ad metric by requesting its URL. The ad and the two flags are for the ad
     * server's own log of metrics, which is not here.
     */
    @JvmStatic
    fun trackAdMetric(url: String?, ad: Ad?, immediately: Boolean, isClick: Boolean) {
        if (url.isNullOrEmpty()) return
        FlipboardManager.instance.httpManager.okHttpClient.newCall(Request.Builder().url(url).build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.w(FlipLog.tag, "ad metric failed: $url", e)
            }

            override fun onResponse(call: Call, response: Response) {
                response.close()
            }
        })
    }
}
