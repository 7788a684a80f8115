/*
 * Wraps the use-proposal action as a (ChordProposal) -> Unit function object. It holds the
 * editor's text and capo fields together with the finder holder and find state. Each call forwards
 * all of them, plus the chosen proposal, to learningSongUseProposal.
 */
package com.welneria.guitarnoodle.ui.screens

import android.webkit.WebView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.welneria.guitarnoodle.learning.ChordFinder
import com.welneria.guitarnoodle.learning.ChordProposal
import com.welneria.guitarnoodle.learning.FindState
import kotlinx.coroutines.Job

/** Use the chord proposal the user chose. */
internal class UseProposalCallback(
    private val chordsText: MutableState<String>,
    private val capo: MutableIntState,
    private val chordSource: MutableState<String?>,
    private val keyText: MutableState<String>,
    private val hiddenText: MutableState<String>,
    private val message: MutableState<String?>,
    private val finderBox: Array<ChordFinder?>,
    private val findJob: MutableState<Job?>,
    private val previewView: MutableState<WebView?>,
    private val findState: MutableState<FindState>,
) : (ChordProposal) -> Unit {
    override fun invoke(proposal: ChordProposal) {
        // The proposal is the only value that changes from call to call. It goes last, after the
        // ten stored values, in learningSongUseProposal's parameter order.
        learningSongUseProposal(chordsText, capo, chordSource, keyText, hiddenText, message, finderBox, findJob, previewView, findState, proposal)
    }
}
