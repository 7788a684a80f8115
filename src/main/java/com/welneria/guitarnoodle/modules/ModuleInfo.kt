package com.welneria.guitarnoodle.modules

data class ModuleInfo(
    val id: String,
    val title: String,
    val emoji: String,
    val pillar: Pillar?,
    val groups: Set<Group>,
    val route: String,
    val availability: Availability,
    val blurb: String,
) {
    val ready: Boolean get() = availability is Availability.Ready
    /** The planned phase, or null if the module is ready. */
    val phase: String? get() = (availability as? Availability.Planned)?.phase
}
