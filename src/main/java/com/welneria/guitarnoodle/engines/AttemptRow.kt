package com.welneria.guitarnoodle.engines

// One recorded attempt: module, item, timestamp and whether it succeeded.
data class AttemptRow(val moduleId: String, val itemRef: String, val ts: Long, val ok: Boolean)
