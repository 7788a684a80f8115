package com.welneria.guitarnoodle.ui.screens

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.welneria.guitarnoodle.audio.AudioEngine
import com.welneria.guitarnoodle.audio.ChordId
import com.welneria.guitarnoodle.audio.ChordMatcher
import com.welneria.guitarnoodle.audio.ChromaAnalyzer
import com.welneria.guitarnoodle.data.Prefs
import com.welneria.guitarnoodle.engines.SequenceCounter

/** Match one frame against the cycle: descriptive score readout + the classifier's call. */
private class ChordMatchStep(
    private val buf: FloatArray,
    private val analyzer: ChromaAnalyzer,
    private val prefs: Prefs,
    private val counter: SequenceCounter,
    private val distinct: List<ChordId>,
    private val micLevelDb: MutableLongState,
    private val scoreText: MutableState<String>,
) {
    operator fun invoke(): ChordId? {
        if (!AudioEngine.readRecent(buf)) return null
        // A reported sample rate below 8000, including 0, is raised to 8000 before analysis.
        val frame = analyzer.analyze(buf, AudioEngine.inputSampleRate().coerceAtLeast(8000), prefs.a4Hz)
        micLevelDb.longValue = frame.levelDb.toLong()
        // The gate sits 8 dB above the saved noise floor: a floor of -60 dB gives -52 dB. Quieter
        // frames make no call.
        if (frame.levelDb < prefs.noiseFloorDb + 8.0) {
            scoreText.value = "too quiet"
            return null
        }
        val expected = counter.expected
        // Null when distinct holds no chord other than the expected one.
        val rival = distinct.filter { it != expected }.maxByOrNull { ChordMatcher.score(frame.chroma, it) }
        scoreText.value = buildString {
            append("%s %.2f".format(expected.name, ChordMatcher.score(frame.chroma, expected)))
            if (rival != null) append(" · %s %.2f".format(rival.name, ChordMatcher.score(frame.chroma, rival)))
            // The 0.8 is display text only; the returned call comes from matchTarget, not from
            // these scores.
            append(" (needs %.2f)".format(0.8))
        }
        return ChordMatcher.matchTarget(frame.chroma, distinct)
    }
}
