/*
 * Holds either an Ok with a value or an Err with an AppError.
 */
package com.welneria.guitarnoodle.companion

import com.welneria.guitarnoodle.health.AppError

sealed interface CompanionResult<out T> {
    data class Ok<T>(val value: T) : CompanionResult<T>
    data class Err(val error: AppError) : CompanionResult<Nothing>
}
