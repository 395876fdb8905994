package flipboard.model

/** services.json: the services the app knows. */
class ConfigServices {
    var services: List<ConfigService> = emptyList()
}
