package com.velredor.app.data

/**
 * A generic class that holds either a value or an error.
 * @param T type of the held value
 */
sealed class Result<out T : Any> {

    data class Success<out T : Any>(val data: T) : Result<T>()
    data class Error(val exception: Exception) : Result<Nothing>()

    /**
     * Result is sealed, so this when is exhaustive; a new subtype needs its own branch here.
     */
    override fun toString(): String {
        return when (this) {
            is Success<*> -> "Success[data=$data]"
            is Error -> "Error[exception=$exception]"
        }
    }
}
