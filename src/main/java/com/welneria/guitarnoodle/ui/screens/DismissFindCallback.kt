/*
 * Forwards the edit screen's dismiss action to learningSongDismissFind. It passes the one-slot
 * finder holder and the three state holders through unchanged, so both functions act on the same
 * objects.
 */
package com.welneria.guitarnoodle.ui.screens

import android.webkit.WebView
import androidx.compose.runtime.MutableState
import com.welneria.guitarnoodle.learning.ChordFinder
import com.welneria.guitarnoodle.learning.FindState
import kotlinx.coroutines.Job

/** Dismiss the running chord find. */
internal fun learningSongEditDismissFind(
    finderBox: Array<ChordFinder?>,
    findJob: MutableState<Job?>,
    previewView: MutableState<WebView?>,
    findState: MutableState<FindState>,
) {
    learningSongDismissFind(finderBox, findJob, previewView, findState)
}
