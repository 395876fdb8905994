/*
 * Defines an IllegalStateException subtype that carries only a message and can be caught as either
 * type.
 */
package flipboard.service

class InvalidStateException(message: String) : IllegalStateException(message)
