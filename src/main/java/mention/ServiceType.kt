package mention

/** The services that the app posts to, by the id flap gives them. */
enum class ServiceType {
    flipboard,
    twitter,
}
