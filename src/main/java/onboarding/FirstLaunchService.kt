package onboarding

import flipboard.model.ConfigFirstLaunch
import flipboard.service.FlapApiClient
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.core.Observable
import json.JsonUtil

/** What the first launch reads from flap: its config (firstlaunch.json, the categories to offer) and the API. */
object FirstLaunchService {
    val api: FlapApiClient
        get() = FlipboardManager.instance.flapClient

    private val resource
        get() = FlipboardManager.instance.getRemoteResource("firstlaunch.json")

    /** The config, or null while it has not been downloaded. */
    val config: ConfigFirstLaunch?
        get() = JsonUtil.fromJsonBytes(resource.readLocalBytes(), ConfigFirstLaunch::class.java)

    /** The config as soon as it is there. */
    fun whenLoaded(): Observable<ConfigFirstLaunch> {
        val ready = resource.observeReady()
        return config?.let { Observable.just(it) } ?: ready.map { config ?: throw IllegalStateException("no first launch config") }.take(1)
    }
}
