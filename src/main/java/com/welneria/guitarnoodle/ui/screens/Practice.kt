/*
 * Immutable value holding an id, title and names; data class equality compares all three fields.
 */
package com.welneria.guitarnoodle.ui.screens

internal data class Practice(val id: String, val names: List<String>, val title: String)
