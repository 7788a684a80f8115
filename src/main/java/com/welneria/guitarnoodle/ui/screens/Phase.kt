/*
 * Declares four named stages whose ordinal values follow declaration order, with Pick first.
 */
package com.welneria.guitarnoodle.ui.screens

enum class Phase { Pick, Countdown, Running, Done }
