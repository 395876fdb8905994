package com.flipboard.networking

/** What a call to the flap server gave: its decoded answer, or the error that stopped it. */
sealed class NetworkResult<out T> {
    data class NetworkSuccess<out T>(val data: T) : NetworkResult<T>()

    data class NetworkError(val error: Throwable) : NetworkResult<Nothing>()
}
