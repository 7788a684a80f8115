/*
 * Checks the FSRS scheduler through Fsrs.review, which takes a CardState, a rating and the review
 * time and returns the next CardState. It also checks ReviewFormat.interval, which turns a
 * millisecond span into short interval text. A new card goes to learning (state 1) on Again and
 * straight to review (state 2) on Good. A review card's interval grows with the rating, and Again
 * sends it to relearning (state 3).
 */
package com.welneria.guitarnoodle

import com.welneria.guitarnoodle.engines.CardState
import com.welneria.guitarnoodle.engines.Fsrs
import com.welneria.guitarnoodle.engines.ReviewFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** FSRS scheduling as Review uses it, and the interval text it shows. */
class FsrsTest {
    /**
     * One day in milliseconds; expected due times are t plus whole multiples of it.
     */
    private val day = 86_400_000L
    /**
     * A fixed review instant, so due times can be compared exactly.
     */
    private val t = 1_800_000_000_000L

    @Test fun newCardsLearnInMinutesOrGraduateByRating() {
        assertEquals(0.9, Fsrs.retrievability(10.0, 10.0), 1e-9)
        val good = Fsrs.review(CardState(), Fsrs.GOOD, t)
        assertEquals(2, good.state); assertEquals(t + 4 * day, good.dueMs); assertEquals(1, good.reps)
        val again = Fsrs.review(CardState(), Fsrs.AGAIN, t)
        assertEquals(1, again.state); assertEquals(t + 60_000, again.dueMs)
        // A learning card rated Good graduates, never below Good's first stability.
        val graduated = Fsrs.review(again, Fsrs.GOOD, t + 60_000)
        assertEquals(2, graduated.state); assertEquals(t + 60_000 + 4 * day, graduated.dueMs)
        // A rating outside the defined constants, such as 5, is refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { Fsrs.review(CardState(), 5, t) }
    }

    @Test fun reviewCardsGrowOnRecallAndLapseOnAgain() {
        val card = CardState(stability = 10.0, difficulty = 5.0, state = 2, reps = 3, dueMs = t, lastReviewMs = t - 10 * day)
        val hard = Fsrs.review(card, Fsrs.HARD, t).dueMs!!
        val good = Fsrs.review(card, Fsrs.GOOD, t).dueMs!!
        val easy = Fsrs.review(card, Fsrs.EASY, t).dueMs!!
        // Hard comes before Good, which comes before Easy, and Good on a card with 10 days'
        // stability lands beyond ten days.
        assertTrue(t + 10 * day < good && hard < good && good < easy)
        val lapse = Fsrs.review(card, Fsrs.AGAIN, t)
        // A lapse counts once, moves the card to relearning and brings it back in ten minutes (600
        // 000 ms).
        assertEquals(3, lapse.state); assertEquals(1, lapse.lapses); assertEquals(t + 600_000, lapse.dueMs)
        assertTrue(lapse.stability < card.stability)
        // Intervals stay within a day and a year.
        assertEquals(1, Fsrs.nextIntervalDays(0.3)); assertEquals(Fsrs.MAX_INTERVAL_DAYS, Fsrs.nextIntervalDays(1e6))
    }

    @Test fun intervalsReadInTheirLargestWholeUnit() {
        // Spans are truncated to the largest whole unit: 3 599 999 ms is 59m, not 1h; 45 days is
        // 1mo; 364 days is still 12mo; 400 days is 1y.
        assertEquals(listOf("<1m", "1m", "59m", "2h", "4d", "1mo", "12mo", "1y"),
            listOf(59_999L, 60_000L, 3_599_999L, 7_200_000L, 4 * day, 45 * day, 364 * day, 400 * day).map(ReviewFormat::interval))
        // A negative span, already overdue, reads as under a minute.
        assertEquals("<1m", ReviewFormat.interval(-5_000))
    }
}
