/*
 * Holds the services.json configuration as two lookup maps, one by service id and one by content
 * domain, filtered to allowed services. Initialisation parses the local copy immediately, then
 * reparses each time the remote resource reports ready, replacing both maps wholesale. Until a
 * parse succeeds, both getters return empty maps.
 */
package flipboard.service

import flipboard.model.ConfigService
import flipboard.model.ConfigServices
import json.JsonUtil
import toolbox.VersionUtils

object ConfigServiceRegistry {
    /**
     * Both maps are swapped together at the end of a parse; a failed read or parse returns early
     * and leaves the previous maps in place.
     */
    private var loadedServicesById: Map<String, ConfigService>? = null
    private var loadedServicesByDomain: Map<String, ConfigService>? = null

    /** Services excluded from the config even if present in services.json. */
    private val excludedServiceIds: List<String> = listOf("apple", "facebook", "googleplus")

    init {
        val remote = FlipboardManager.instance
            .getRemoteResource("services.json")
        parseServices(remote)
        remote.observeReady()
            .doOnNext { parseServices(it) }
            .subscribe()
    }

    @JvmStatic
    val servicesByDomain: Map<String, ConfigService>
        get() = loadedServicesByDomain ?: emptyMap()

    @JvmStatic
    val servicesById: Map<String, ConfigService>
        get() = loadedServicesById ?: emptyMap()

    private fun parseServices(remoteResource: RemoteResource) {
        val localBytes = remoteResource.readLocalBytes() ?: return
        val configServices = JsonUtil.fromJsonBytes(localBytes, ConfigServices::class.java) ?: return
        val byId = LinkedHashMap<String, ConfigService>()
        val byDomain = LinkedHashMap<String, ConfigService>()

        for (service in configServices.services) {
            if (isAllowedService(service)) {
                val id = service.id
                // A repeated id or a domain listed by two services maps to the later service,
                // while LinkedHashMap keeps the key's first position.
                byId[id] = service
                val domainUrls = service.contentDomainURLs
                if (domainUrls != null) {
                    for (domain in domainUrls) {
                        byDomain[domain] = service
                    }
                }
            }
        }

        loadedServicesById = byId
        loadedServicesByDomain = byDomain
    }

    @JvmStatic
    fun isAllowedService(configService: ConfigService): Boolean {
        // Excluded ids are rejected before any version check; a service without a minimum version
        // is allowed.
        val minVersion = configService.minAndroidVersion
        val serviceId = configService.id
        return if (excludedServiceIds.contains(serviceId)) {
            false
        } else if (minVersion != null) {
            // Compares a fixed app version string against the service's minimum via VersionUtils.
            VersionUtils.isSupportedVersion("4.3.21", minVersion)
        } else {
            true
        }
    }
}
