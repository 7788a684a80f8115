package com.welneria.guitarnoodle.ui.screens

import com.welneria.guitarnoodle.modules.ModuleInfo

import java.util.Comparator

import kotlin.comparisons.compareValues

// Orders ready modules before the ones that are not ready yet.
class PracticeReadyComparator : Comparator<ModuleInfo> {
    /**
     * Negated because false sorts before true; equal readiness returns zero.
     */
    override fun compare(a: ModuleInfo, b: ModuleInfo) = compareValues(!a.ready, !b.ready)
}
