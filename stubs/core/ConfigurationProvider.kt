// Part of the identity SDK stand-in (see com.selmemex.ats.LRAtsManager): the SDK's sync settings
// that dratetix/BloomFilterNetworkProvider reads; the stand-in has no vendor console to change them,
// so they are the SDK's defaults.
package core

class ConfigurationProvider {
    class SyncConfiguration(val useMobileNetwork: Boolean = true, val isBackgroundSyncEnabled: Boolean = false)

    class Configuration(val syncConfiguration: SyncConfiguration)

    private val configuration = Configuration(SyncConfiguration())

    fun getConfiguration(): Configuration? = configuration
}
