/*
 * Two module categories; a ModuleInfo holds a set, so it can have both.
 */
package com.welneria.guitarnoodle.modules

enum class Group { Tool, Practice }
