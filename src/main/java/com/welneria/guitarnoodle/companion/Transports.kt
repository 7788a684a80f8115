package com.welneria.guitarnoodle.companion

object Transports {
    /** Supplies the transport for requests; replaceable at runtime. */
    @Volatile
    var factory: () -> HttpTransport = { UrlConnectionTransport() }
}
