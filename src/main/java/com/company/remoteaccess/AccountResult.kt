package com.company.remoteaccess

/**
 * Результат аккаунт-операции: получены данные, нужно войти или ошибка.
 */
sealed class AccountResult<out T> {
    data class Ok<T>(val value: T) : AccountResult<T>()
    /**
     * Carries no payload; Nothing lets it stand for any AccountResult<T>.
     */
    object NotLoggedIn : AccountResult<Nothing>()
    data class Error(val message: String? = null) : AccountResult<Nothing>()
}
