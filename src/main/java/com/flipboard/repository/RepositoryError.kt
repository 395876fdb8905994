package com.flipboard.repository

sealed class RepositoryError {
    /** A failure whose cause the repository does not pass on. */
    class GenericError : RepositoryError()
}
