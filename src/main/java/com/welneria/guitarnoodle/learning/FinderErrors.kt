package com.welneria.guitarnoodle.learning

import com.welneria.guitarnoodle.health.AppError

/** The failures the chord finder reports, each with a next step the user can act on. */
object FinderErrors {
    /** The web search could not be reached or its page didn't load. */
    val OFFLINE = AppError(
        "",
        "I couldn't search the web: no internet, or the search page didn't load.",
        "Check the phone is online, then tap Find chords again. You can always type the chords yourself.",
    )

    /** The search gave no chord page for the song. */
    val NO_PAGES = AppError(
        "",
        "I couldn't find a chord page for that song.",
        "Check the spelling and add the band's name, then try again. Or type the chords yourself.",
    )

    /** Chord pages were found but none gave up readable chords. */
    val UNREADABLE = AppError(
        "",
        "I found chord pages but couldn't read chords from them.",
        "Try another source from the list below, or type the chords yourself.",
    )
}
