/*
 * Sends one request and returns its result, or throws IOException.
 */
package com.welneria.guitarnoodle.companion

import java.io.IOException

interface HttpTransport { @Throws(IOException::class) fun send(req: HttpRequest): HttpResult }
