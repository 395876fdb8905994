package app.meldetor

/** What connecting to an instance came to: nothing yet, no connection, no such instance, or another failure. */
enum class InstanceConnectionState {
    NONE,
    CONNECTION,
    NO_INSTANCE,
    UNKNOWN,
}
