package com.welneria.guitarnoodle.modules

/** Whether the module is openable yet; otherwise the phase it is planned for. */
sealed interface Availability {
    data object Ready : Availability
    data class Planned(val phase: String) : Availability
}
