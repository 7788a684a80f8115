package com.welneria.guitarnoodle.ui.screens

import com.welneria.guitarnoodle.modules.ModuleInfo

import java.util.Comparator

import kotlin.comparisons.compareValues

// Orders ready modules before the ones that are not ready yet.
class ToolsReadyComparator : Comparator<ModuleInfo> {
    /**
     * Ready becomes false, which compareValues orders first; ties give zero.
     */
    override fun compare(a: ModuleInfo, b: ModuleInfo) = compareValues(!a.ready, !b.ready)
}
