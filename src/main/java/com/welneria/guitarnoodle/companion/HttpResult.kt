/*
 * Holds an HTTP status code and the raw body bytes.
 */
package com.welneria.guitarnoodle.companion

class HttpResult(val status: Int, val body: ByteArray)
