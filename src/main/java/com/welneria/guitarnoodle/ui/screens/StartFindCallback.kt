/*
 * Wraps the start-find action as a no-argument function object, so it can be passed wherever a ()
 * -> Unit callback is expected. The constructor only stores the context, the scope, the one-slot
 * finder holder and the state holders. Each call hands all of them to learningSongStartFind.
 */
package com.welneria.guitarnoodle.ui.screens

import android.content.Context
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import com.welneria.guitarnoodle.health.AppError
import com.welneria.guitarnoodle.learning.ChordFinder
import com.welneria.guitarnoodle.learning.FindState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Start the chord find for the song's title and artist. */
internal class StartFindCallback(
    private val context: Context,
    private val finderBox: Array<ChordFinder?>,
    private val scope: CoroutineScope,
    private val findJob: MutableState<Job?>,
    private val previewView: MutableState<WebView?>,
    private val findState: MutableState<FindState>,
    private val message: MutableState<String?>,
    private val error: MutableState<AppError?>,
    private val title: MutableState<String>,
    private val artist: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The holders themselves are passed, not copies of their values, so learningSongStartFind
        // gets whatever title and artist hold at the moment invoke runs.
        learningSongStartFind(context, finderBox, scope, findJob, previewView, findState, message, error, title, artist)
    }
}
