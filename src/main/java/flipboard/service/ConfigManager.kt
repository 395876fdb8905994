package flipboard.service

/** The app's remote configuration, as far as the API client reads it. */
object ConfigManager {
    class Config {
        /** Lets the server ask the app to drop its user (see FlapApiClient's reset-user interceptor). */
        var enableResetUserInterceptor = false
    }

    private val config = Config()

    @JvmStatic
    fun getConfig(): Config = config
}
