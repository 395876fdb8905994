package com.flipboard.repository

/** What a repository gives its view models: the value, or why there is none. */
sealed class RepositoryResult<out T> {
    data class RepositorySuccess<out T>(val data: T) : RepositoryResult<T>()

    data class RepositoryFailure<out T>(val error: RepositoryError) : RepositoryResult<T>()
}
