/*
 * Loads config.json into a ConfigSetting, caches it under configLock and publishes each stored
 * value on the relay returned by getConfigFlow. The config getter fills the cache on a miss and
 * subscribes once to the resource's ready events, which reload and store under the same lock.
 * loadConfigFromFile reuses a processed copy while the resource's last-modified value is
 * unchanged. Otherwise it parses the raw bytes, applies the current idiom, mirrors string settings
 * into preferences and rewrites the processed copy in the background.
 */
@file:JvmName("ConfigSettingLoader")

package flipboard.service

import com.google.gson.reflect.TypeToken
import extensions.getTyped
import extensions.subscribeOnIo
import flipboard.app.ErrorReporter
import flipboard.model.ConfigSetting
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import java.io.File
import json.JsonUtil
import kotlin.reflect.full.memberProperties
import rxutil.LoggingSingleObserver
import rxutil.MessageRelay

private val configLock = Any()

private var cachedConfig: ConfigSetting? = null
private val configFlow = MessageRelay<ConfigSetting>()
private var configUpdates: Disposable? = null

fun getConfigFlow(): MessageRelay<ConfigSetting> {
    return configFlow
}

val config: ConfigSetting
    get() {
        // The first access loads the config synchronously under the lock and subscribes to file
        // updates once. If loading fails, it reports the failure and returns a default
        // ConfigSetting without caching it, so the next access loads again.
        synchronized(configLock) {
            return cachedConfig ?: run {
                val file = FlipboardManager.instance.getRemoteResource("config.json")
                // The null check keeps repeated failing accesses, which leave the cache empty,
                // from adding more subscriptions.
                if (configUpdates == null) configUpdates = file.observeReady().doOnNext {
                    synchronized(configLock) { loadConfigFromFile(it)?.let { storeConfig(it) } }
                }.subscribe()
                loadConfigFromFile(file)?.let {
                    storeConfig(it)
                    return it
                } ?: run {
                    ErrorReporter.report(IllegalStateException("Didn't have a valid config.json at launch"))
                    ConfigSetting()
                }
            }
        }
    }

private fun loadConfigFromFile(remoteResource: RemoteResource): ConfigSetting? {
    val processedFilePath = remoteResource.file.absolutePath + "_processed"
    val processedFile = File(processedFilePath)

    val success: Boolean
    val lastModifiedTimestamp = remoteResource.cachedHeaders.second
    val lastModifiedTimestampSeen = FlipboardManager.instance.preferences.getString("pref_key_config_json_last_modified_timestamp", null)
    // The processed copy is reused only if its recorded last-modified value still matches and the
    // file exists; if it fails to parse, loading falls through to the raw bytes.
    success = lastModifiedTimestamp == lastModifiedTimestampSeen && processedFile.exists()

    if (success) {
        JsonUtil.fromJsonFile(processedFile, ConfigSetting::class.java)?.let {
            return it
        }
    }

    val jsonBytes = remoteResource.readLocalBytes()
    val configJsonMap: MutableMap<String, Any>
    try {
        configJsonMap = JsonUtil.fromJsonBytes(jsonBytes, object : TypeToken<MutableMap<String, Any>>() {}) ?: return null
    } catch (e: Exception) {
        return null
    }

    val countryCode = FlipboardManager.instance.idiom
    // Example: idiom "us" and {"a":1,"idioms":{"us":{"a":2}}} give {"a":2}; when the map has no
    // entry for the idiom, "idioms" is left in place.
    if (configJsonMap.containsKey("idioms")) {
        val idiomsMap: MutableMap<String, Any> = configJsonMap.getTyped("idioms")
        if (idiomsMap.containsKey(countryCode)) {
            val countryMap: MutableMap<String, Any> = idiomsMap.getTyped<MutableMap<String, Any>>(countryCode)!!
            configJsonMap.putAll(countryMap)
            configJsonMap.remove("idioms")
        }
    }

    val configJson = JsonUtil.toJson(configJsonMap)
    val configSetting = JsonUtil.fromJson(configJson, ConfigSetting::class.java)
            ?: return null

    // Save assorted string settings as preferences
    val settingsEdit = flipboardSettings.edit()
    // Each key names a ConfigSetting property and each value a preference key; a missing property
    // or a non-String value writes null.
    for ((key, value) in ConfigSetting.stringConfigFlagsToSharedPrefMap) {
        val member = ConfigSetting::class.memberProperties.firstOrNull { it.name == key }
        val renamedValue = member?.get(configSetting)
        settingsEdit.putString(value, renamedValue as? String?)
    }
    settingsEdit.apply()

    // write out processed json for next launch
    Observable.just(processedFile).subscribeOnIo().doOnNext {
        // The timestamp is saved only after writeJsonFile returns, so a write that throws leaves
        // the old value and the next load reprocesses the raw bytes.
        JsonUtil.writeJsonFile(configSetting, processedFile)
        FlipboardManager.instance.preferences.edit()
                .putString("pref_key_config_json_last_modified_timestamp", lastModifiedTimestamp)
                .apply()
    }.doOnError { it.printStackTrace() }.subscribe(LoggingSingleObserver<File>())
    return configSetting
}

/**
 * The cache takes any value, but only non-null configs reach subscribers.
 */
private fun storeConfig(config: ConfigSetting?) {
    cachedConfig = config
    if (config != null) {
        configFlow.send(config)
    }
}
