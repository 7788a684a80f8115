package com.welneria.guitarnoodle.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welneria.guitarnoodle.AppClock
import com.welneria.guitarnoodle.GuitarNoodleApp
import com.welneria.guitarnoodle.content.Content
import com.welneria.guitarnoodle.content.ContentRepo
import com.welneria.guitarnoodle.data.CardEntity
import com.welneria.guitarnoodle.data.ReviewLogEntity
import com.welneria.guitarnoodle.engines.Fsrs
import com.welneria.guitarnoodle.engines.ReviewFormat
import com.welneria.guitarnoodle.ui.components.Card
import com.welneria.guitarnoodle.ui.components.ErrorCard
import com.welneria.guitarnoodle.ui.components.PrimaryButton
import com.welneria.guitarnoodle.ui.components.ScreenFrame
import com.welneria.guitarnoodle.ui.rememberNow
import com.welneria.guitarnoodle.ui.theme.Tokens
import kotlinx.coroutines.launch

/** The four FSRS ratings as the buttons show them. */
private val RATINGS = listOf(Fsrs.AGAIN to "Again", Fsrs.HARD to "Hard", Fsrs.GOOD to "Good", Fsrs.EASY to "Easy")

/**
 * Spaced review: shows each due card's question, reveals its answer, and reschedules the card
 * with FSRS from the rating given, logging the review.
 */
@Composable
fun ReviewScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val app = ctx.applicationContext as GuitarNoodleApp
    val content = ContentRepo.get(ctx)
    val scope = rememberCoroutineScope()
    val cards by app.db.cards().observeAll().collectAsState(initial = emptyList())
    val now = rememberNow(1_000L)
    var revealed by remember { mutableStateOf(false) }
    // What the last rating did, e.g. "Good: next in 4d".
    var lastResult by remember { mutableStateOf<String?>(null) }
    val due = cards.filter { it.dueMs <= now }.sortedBy { it.dueMs }

    ScreenFrame("Review", onBack) {
        if (content == null) { ErrorCard(contentError); return@ScreenFrame }
        lastResult?.let {
            Text(it, color = Tokens.teal, fontSize = 14.sp, modifier = Modifier.testTag("review_result"))
            Spacer(Modifier.height(8.dp))
        }
        val card = due.firstOrNull()
        if (card == null) {
            Card(Modifier.testTag("review_done")) {
                Text("All caught up", color = Tokens.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                // The soonest card tells when to come back.
                cards.minOfOrNull { it.dueMs }?.let {
                    Text("Next card due in ${ReviewFormat.interval(it - now)}", color = Tokens.muted, fontSize = 14.sp)
                }
            }
            return@ScreenFrame
        }
        // The card id is "<lessonId>#<index>" and points at that lesson's cards[index].
        val lesson = content.lesson(card.lessonId)
        val def = lesson?.let { l -> l.cards.indices.firstOrNull { Content.cardId(l.id, it) == card.id }?.let { l.cards[it] } }

        Text("${due.size} due", color = Tokens.muted, fontSize = 13.sp, modifier = Modifier.testTag("review_due"))
        Spacer(Modifier.height(8.dp))
        Card(Modifier.testTag("review_q")) {
            lesson?.let { Text(it.title, color = Tokens.muted, fontSize = 12.sp) }
            Text(def?.q ?: card.id, color = Tokens.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            if (revealed) {
                Spacer(Modifier.height(10.dp))
                Text(def?.a ?: "", color = Tokens.amber, fontSize = 17.sp, modifier = Modifier.testTag("review_answer"))
            }
        }
        Spacer(Modifier.height(12.dp))
        if (!revealed) {
            PrimaryButton("Show answer", Modifier.fillMaxWidth()) { revealed = true }
            return@ScreenFrame
        }
        // Two rows of two, so each label fits on a narrow phone.
        RATINGS.chunked(2).forEach { pair -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            pair.forEach { (rating, label) ->
                // Each button shows when the card would come back with that rating.
                val next = Fsrs.review(card.toState(), rating, now)
                PrimaryButton("$label ${ReviewFormat.interval((next.dueMs ?: now) - now)}",
                    Modifier.weight(1f).testTag("rate:$label"),
                    if (rating == Fsrs.AGAIN) Tokens.coral else Tokens.teal) {
                    val at = AppClock.now()
                    val after = Fsrs.review(card.toState(), rating, at)
                    revealed = false
                    lastResult = "$label: next in ${ReviewFormat.interval((after.dueMs ?: at) - at)}"
                    scope.launch {
                        app.db.cards().update(CardEntity.from(card.id, card.lessonId, after))
                        app.db.reviewLog().insert(ReviewLogEntity(cardId = card.id, ts = at, rating = rating, stateBefore = card.state))
                    }
                }
            }
        }; Spacer(Modifier.height(8.dp)) }
        Spacer(Modifier.height(8.dp))
    }
}
