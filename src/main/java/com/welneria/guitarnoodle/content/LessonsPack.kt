/*
 * Serializable bundle of lessons tagged with a content version number.
 */
package com.welneria.guitarnoodle.content

import kotlinx.serialization.Serializable

@Serializable
data class LessonsPack(
    val version: Int,
    val lessons: List<Lesson>
)
