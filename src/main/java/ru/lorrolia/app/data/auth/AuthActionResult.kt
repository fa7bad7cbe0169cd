/*
 * Holds the outcome of an auth action: either a success value or an AuthFailure.
 */
package ru.lorrolia.app.data.auth

sealed interface AuthActionResult<out T> {
    data class Ok<T>(val value: T) : AuthActionResult<T>
    data class Err(val failure: AuthFailure) : AuthActionResult<Nothing>
}
