package com.welneria.guitarnoodle.learning

/** One link on a page: where it goes and what its text said. */
data class PageLink(val href: String, val text: String)
