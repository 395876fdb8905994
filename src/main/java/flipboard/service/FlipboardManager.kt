package flipboard.service

import android.content.Context
import android.content.res.Configuration
import flipboard.model.ConfigService
import androidx.core.content.pm.PackageInfoCompat
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.UUID
import kotlin.math.sqrt
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.content.res.AssetManager
import android.graphics.Typeface
import android.text.format.DateUtils
import app.di.LocaleManager
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import flipboard.activities.FlipboardActivity
import flipboard.io.SectionRepository
import flipboard.model.FirstRunSection
import flipboard.model.SectionListResult
import flipboard.model.UserInfo
import flipboard.model.UserService
import flipboard.model.flapresponse.FlipboardBaseResponse
import util.CollectionUtil
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import json.JsonUtil
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.asRequestBody
import rxutil.LoggingSingleObserver
import flipboard.model.FeedItem
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipLog
import java.io.File
import java.util.Locale
import java.util.Timer

/** The app's central state, set up once at start by [AppServices.initialize]. */
class FlipboardManager(val context: Context) {
    private val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
    val appVersion: String = packageInfo.versionName ?: ""
    val versionCode: Long = PackageInfoCompat.getLongVersionCode(packageInfo)

    /** The briefing edition of the app is the same code under its own package name. */
    val isBriefingPlus: Boolean = context.packageName.endsWith(".briefingplus")

    /** "apad" on a screen of 600dp and more at its smallest side, "aphone" below. */
    val devicePrefix: String
        get() = if (context.resources.configuration.smallestScreenWidthDp >= 600) "apad" else "aphone"

    /** Phones (the "aphone" prefix) show sheets from the bottom where tablets show dialogs. */
    val useBottomSheet: Boolean
        get() = devicePrefix == "aphone"

    val isTablet: Boolean
        get() = devicePrefix == "apad"

    /** A television: the app is shown on a TV's screen. */
    val isTV: Boolean
        get() = context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION

    /** The service of services.json with this id; an unknown id gets a bare service of that id. */
    fun getServiceById(id: String?): ConfigService =
        ConfigServiceRegistry.servicesById[id] ?: ConfigService().apply { this.id = id ?: "flipboard" }

    /** The diagonal of the screen in inches. */
    val screenSizeInches: Double
        get() {
            val metrics = context.resources.displayMetrics
            val width = metrics.widthPixels / metrics.xdpi
            val height = metrics.heightPixels / metrics.ydpi
            return sqrt((width * width + height * height).toDouble())
        }

    /** This install's device id, made once and kept out of backups. */
    val udid: String by lazy { storedId("udid") }

    /** This install's tracking id, made once like [udid]. */
    val tuuid: String by lazy { storedId("tuuid") }

    val httpManager: HttpManager by lazy { HttpManager() }

    val flapClient: FlapApiClient by lazy { FlapApiClient() }

    val socialClient: SocialClient by lazy { SocialClient() }

    /** The signed-in user, or the anonymous one; its id is kept in the user settings. */
    val user: User
        get() = currentUser ?: loadUser().also { currentUser = it }
    private var currentUser: User? = null

    /** Drops the stored user and starts over with an anonymous one. */
    fun resetUser() {
        userSettings.edit().clear().commit()
        currentUser = null
    }

    private fun loadUser() = User(userSettings.getString(User.UID_KEY, null) ?: User.ANONYMOUS_UID,
        JsonUtil.fromJson(userSettings.getString(USER_INFO_KEY, null), UserInfo::class.java)?.myServices.orEmpty())

    fun isLoggedIn(): Boolean = !user.isAnonymous()

    /** The categories picked on the first launch; a new account starts with them. */
    val selectedSections = LinkedHashSet<FirstRunSection>()

    /** Called once a sign-in has completed. */
    var loginListener: (() -> Unit)? = null

    private var setupDone = true
    private val afterSetup = ArrayList<Runnable>()

    /**
     * Makes the account of [info] the app's user and loads its state from flap. A new account's
     * state and home start with the categories picked on the first launch. Work queued by [runAfterSetup]
     * runs once the state is in.
     */
    fun signIn(info: UserInfo, newAccount: Boolean) {
        userSettings.edit().clear().putString(User.UID_KEY, info.userid.toString()).putString(USER_INFO_KEY, JsonUtil.toJson(info)).commit()
        val signedIn = User(info.userid.toString(), info.myServices).apply { privateProfile = info.privateProfile; saveProfile() }
        currentUser = signedIn
        setupDone = false
        flapClient.getFlapService().getUserState(null).subscribeOn(Schedulers.io())
            .flatMap { state ->
                val data = state.state.data
                if (!newAccount || selectedSections.isEmpty() || data == null) return@flatMap Observable.just(state)
                data.add("sections", JsonArray().apply {
                    selectedSections.forEach { section -> add(JsonObject().apply { addProperty("remoteid", section.remoteid); addProperty("title", section.title) }) }
                })
                // the picks are the new account's home too (flap's carousel favorites, home's pages)
                flapClient.saveUserState(state).concatMap { saved ->
                    Observable.fromIterable(selectedSections).concatMap { SectionRepository.addToHome(Section(it.remoteid, null, it.title, null, null, false), "firstlaunch").retry(1) }
                        .ignoreElements().andThen(Observable.just(saved))
                }
            }
            .doOnNext { signedIn.state = it }
            .doFinally { postOnMainThread { onSetupDone() } }
            .subscribe(LoggingSingleObserver())
        loginListener?.invoke()
    }

    private fun onSetupDone() {
        setupDone = true
        val pending = ArrayList(afterSetup)
        afterSetup.clear()
        pending.forEach { it.run() }
    }

    /** Runs [task] on the main thread once the signed-in user's state has loaded (at once when nothing is loading). */
    fun runAfterSetup(task: Runnable) {
        if (setupDone) postOnMainThread(task) else afterSetup.add(task)
    }

    /** An existing account signed in on the first launch: it keeps its own sections, and the first launch is over. */
    fun onLoginComplete() {
        selectedSections.clear()
        preferences.edit().putBoolean(FIRST_LAUNCH_FINISHED_KEY, true).apply()
    }

    /** The first launch shows onboarding until it is finished (signed in, signed up or skipped). */
    fun shouldShowFirstLaunch(): Boolean = !preferences.getBoolean(FIRST_LAUNCH_FINISHED_KEY, false)

    fun setShowOnboarding(show: Boolean) {
        preferences.edit().putBoolean("show_onboarding", show).apply()
    }

    /**
     * Sets the signed-in user's profile: the avatar image at [avatarPath] (if any) is uploaded first;
     * an empty username asks flap to make one up. A refused change ends in an error.
     */
    fun updateUserDetails(name: String, avatarPath: String?, bio: String, username: String): Observable<UserInfo> {
        val api = flapClient.getFlapService()
        val imageUrl: Observable<String> = if (avatarPath == null) Observable.just("") else
            api.uploadAvatar(File(avatarPath).asRequestBody("image/jpeg".toMediaType())).map { it.result ?: throw IllegalStateException(it.errormessage) }
        return imageUrl.subscribeOn(Schedulers.io())
            .flatMap { url -> api.updateAccountProfile(name, url.ifEmpty { null }, bio, username, username.isEmpty()) }
            .doOnNext { info ->
                if (!info.success) throw IllegalStateException(info.errormessage)
                userSettings.edit().putString(USER_INFO_KEY, JsonUtil.toJson(info)).commit()
                currentUser = User(user.uid, info.myServices).also { it.state = user.state }
            }
    }

    /** [listener] hears the remote resource [name] each time it is ready (at once when it is); remove it from the resource returned. */
    fun requestResource(name: String, listener: RemoteResource.Listener): RemoteResource =
        getRemoteResource(name).also { it.addListener(listener) }

    /** Signing out is offered; nothing turns it off in this build. */
    fun isSignOutDisabled(): Boolean = false

    /** While a service login runs, back steps back through its web pages; nothing locks it in this build. */
    fun isBackNavigationLocked(): Boolean = false

    /** Disconnects the user's account at [serviceId] on flap, then drops it here. */
    fun logOutService(serviceId: String) {
        CollectionUtil.observeOnMain(CollectionUtil.subscribeOnIo(flapClient.getFlapService().logoutService(serviceId)))
            .filter { it.success }
            .subscribe(object : LoggingSingleObserver<FlipboardBaseResponse>() {
                override fun onNext(t: FlipboardBaseResponse) {
                    val info = JsonUtil.fromJson(userSettings.getString(USER_INFO_KEY, null), UserInfo::class.java)
                    user.updateServices(info?.myServices.orEmpty().filter { it.service != serviceId })
                }
            })
    }

    /** Signs the user out of the app on flap; the app goes on with an anonymous user. */
    fun logOut(activity: FlipboardActivity?) {
        CollectionUtil.subscribeOnIo(flapClient.getFlapService().logout()).subscribe(LoggingSingleObserver())
        resetUser()
    }

    /** The usage of a service login about to start. */
    fun prepareServiceLogin(serviceId: String) {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.social)
            .set(UsageEvent.CommonEventData.target_id, serviceId).submit()
    }

    /**
     * A service login that flap accepted: the user's accounts become those of [userInfo]. [onDone]
     * gets whether the service's account is there, the service's section to open (the first feed of
     * flap's section list for the service, its lists page as the accounts list opens it; none when
     * flap names none), and the message to show.
     */
    fun completeServiceLogin(serviceId: String, userInfo: UserInfo, navFrom: String, onDone: (Boolean, Section?, String?) -> Unit) {
        user.updateServices(userInfo.myServices)
        if (user.getAccount(serviceId) == null) return onDone(false, null, userInfo.errormessage)
        flapClient.fetchSectionList(user, getServiceById(serviceId), "getMyLists?service=$serviceId", object : FlapApiClient.Callback<SectionListResult> {
            override fun onSuccess(result: SectionListResult) {
                val feed = result.items.orEmpty().firstOrNull { it.type == "feed" }
                onDone(true, feed?.let { user.getSectionById(it.remoteid, null, it.title, it.service, it.icon, false) }, userInfo.errormessage)
            }

            override fun onFailure(message: String?) = onDone(true, null, userInfo.errormessage)
        })
    }

    /** Keeps [services] as the signed-in user's accounts for the next start. */
    fun saveServices(services: List<UserService>) {
        val info = JsonUtil.getGson().toJsonTree(JsonUtil.fromJson(userSettings.getString(USER_INFO_KEY, null), UserInfo::class.java) ?: UserInfo()).asJsonObject
        info.add("myServices", JsonUtil.getGson().toJsonTree(services))
        userSettings.edit().putString(USER_INFO_KEY, info.toString()).commit()
    }

    /** Leaving the PIN screen without a valid PIN closes the app's screens (a screen turning round is no leaving). */
    fun onPinScreenDismissed() {
        val screens = ArrayList<FlipboardActivity>()
        FlipboardActivity.forEachActivity(FlipboardActivity::class.java) { screens.add(it) }
        if (screens.none { it.isChangingConfigurations }) screens.forEach { it.finish() }
    }

    /** The [url] with the app's current locale. */
    fun getLocalizedUrl(url: String?): String? =
        url?.toHttpUrlOrNull()?.newBuilder()?.addQueryParameter("locale", LocaleManager.getCurrentLocale())?.build()?.toString() ?: url

    /** Whether [pin] is the PIN set for this install ("pref_key_pin"). */
    fun isPinValid(pin: String?): Boolean = pin != null && pin == preferences.getString(PIN_KEY, null)

    private fun storedId(key: String): String {
        noBackupSettings.getString(key, null)?.let { return it }
        val id = UUID.randomUUID().toString()
        noBackupSettings.edit().putString(key, id).apply()
        return id
    }

    val log: FlipLog
        get() = FlipLog.main

    val assets: AssetManager
        get() = context.assets

    /** Where static files are cached. */
    val cacheDir: File
        get() = context.cacheDir

    /** The app's settings; remote resources keep their validators here. */
    val preferences: SharedPreferences
        get() = flipboardSettings

    /** The device's country, lowercase ("us"): picks the overrides under "idioms" in config.json. */
    val idiom: String
        get() = Locale.getDefault().country.lowercase(Locale.ROOT)

    /** Runs delayed work (resource refetches) on one background thread. */
    val timer = Timer("FlipboardManager", true)

    val refreshPolicy = RefreshPolicy(context)

    /** How old a downloaded remote resource may get before it is fetched again. */
    val remoteRefreshInterval: Long = DateUtils.HOUR_IN_MILLIS

    val resourceClient = ResourceClient()

    /** Where remote resources are downloaded to. */
    val resourceDirectory: File by lazy { File(context.filesDir, "resources").apply { mkdirs() } }

    private val remoteResources = HashMap<String, RemoteResource>()

    /** The one RemoteResource of [name]; the first request of a name starts its fetch. */
    fun getRemoteResource(name: String): RemoteResource {
        synchronized(remoteResources) {
            remoteResources[name]?.let { return it }
            val resource = RemoteResource(name)
            remoteResources[name] = resource
            resource.refresh()
            return resource
        }
    }

    /** Settings screens show but change nothing; nothing turns it on in this build. */
    val isReadOnly: Boolean = false

    /** Logs that a settings screen opened, and from where. */
    fun logSettingsOpened(navFrom: String) {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.settings)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
    }

    /** The analytics events the app logs. */
    val analytics: FirebaseAnalytics by lazy { FirebaseAnalytics.getInstance(context) }

    val networkManager: NetworkManager by lazy { NetworkManager(context) }

    /** Nothing in this build hides ads, restricts content or offers a bundle. */
    val shouldHideAds: Boolean = false
    val isRestrictedMode: Boolean = false
    val bundleStatus: Boolean? = null

    /** A user of the config's debug list: one who sees how ads are served. */
    val isInternalUser: Boolean
        get() = user.uid in ConfigManager.getConfig().debugUsers

    /** A version name as a number that orders versions: "4.3.21" gives 4003021. */
    fun getVersionCode(version: String): Long =
        (version.split('.') + listOf("0", "0", "0")).take(3).fold(0L) { code, part -> code * 1000 + (part.takeWhile { it.isDigit() }.toLongOrNull() ?: 0) }

    private val mainHandler = Handler(Looper.getMainLooper())

    /** Runs [runnable] on the main thread, after what is already queued there. */
    fun postOnMainThread(runnable: Runnable) {
        mainHandler.post(runnable)
    }

    /** The typefaces of the app's text. */
    val typeface: Typeface = Typeface.DEFAULT
    val boldTypeface: Typeface = Typeface.DEFAULT_BOLD

    /** Whether a two-finger pinch closes a full-screen item (the YouTube player); no setting turns it off. */
    fun isPinchGestureEnabled() = true

    fun isShowLessEnabled(): Boolean = ConfigManager.getConfig().showLessEnabled

    /** Marks [item] read, once the user opened it in [section]. */
    fun markRead(section: Section?, item: FeedItem?) {
        item?.isRead = true
    }

    /** Whether screens animate their way in and out: not when the device's animations are switched off. */
    fun shouldAnimateTransitions(): Boolean =
        android.provider.Settings.Global.getFloat(context.contentResolver, android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f

    /** A screen is done with [section]; the user keeps it, so no screen holds anything of it. */
    fun releaseSection(section: Section?, owner: Any?) {}

    /** How many times the app was started, this start included (the update and rate-me prompts wait for some). */
    val launchCount: Int by lazy { (preferences.getInt("launch_count", 0) + 1).also { preferences.edit().putInt("launch_count", it).apply() } }

    /** A service's relogin prompt is showing (ServiceDialogs), so a second one does not stack. */
    var isReloggingIn = false

    companion object {
        @JvmStatic
        lateinit var instance: FlipboardManager

        /** A Barnes & Noble Nook: app updates come from its own shop. */
        val nookDevice: Boolean
            get() = android.os.Build.MANUFACTURER.equals("BarnesAndNoble", true)

        /** Set to keep the login screen from asking the credential store. */
        @JvmField
        var disableCredentialRequests = false

        private const val USER_INFO_KEY = "user_info"
        const val FIRST_LAUNCH_FINISHED_KEY = "first_launch_finished"
        const val PIN_KEY = "pref_key_pin"
    }
}
