package com.welneria.guitarnoodle.theory

import kotlin.math.abs

/**
 * Procedural chord-voicing engine.
 *
 * For any chord (root + kind) it returns up to a few real, fretable 6-string
 * shapes. No curated database — everything is derived from the tuning and the
 * physical rules of the guitar.
 */
object Voicings {

    /** Open-string MIDI notes in standard tuning, low E2 -> high E4. */
    val OPEN = intArrayOf(40, 45, 50, 55, 59, 64)

    private val cache = HashMap<String, List<Voicing>>()

    /**
     * Up to [max] distinct voicings for [spec], best first.
     * Spread-aware: returned positions are at least 3 frets apart.
     */
    fun find(spec: ChordSpec, max: Int = 3): List<Voicing> {
        val key = spec.pcs.sorted().toString() + "|" + spec.kind.id + "|" + spec.rootPc + "|" + max
        // The lock is released while computing, so two threads missing the same key may both
        // compute it; the result depends only on the key, so either write leaves the same list.
        synchronized(cache) { cache[key]?.let { return it } }
        val computed = compute(spec, max)
        synchronized(cache) { cache[key] = computed }
        return computed
    }

    private fun compute(spec: ChordSpec, max: Int): List<Voicing> {
        val pcs = spec.pcs
        val required = spec.requiredPcs
        val root = spec.rootPc
        // Chord tones that may be left out; each missing one costs score.
        val optional = pcs - required
        val minNotes = if (spec.kind.tones.size == 2) 2 else 3

        val all = ArrayList<Voicing>()
        for (barre in 0..12) {
            // Fretted notes sit in a 4-fret window starting at the barre fret (fret 1 at the nut).
            val winLow = if (barre == 0) 1 else barre

            val frets = IntArray(6)
            val optionsPerString = Array(6) { s -> options(barre, pcs, winLow, s) }

            // state: 0 = only mutes so far, 1 = sounding, 2 = muted after a sounded string
            fun dfs(s: Int, state: Int) {
                if (s == 6) {
                    evaluate(spec, frets, root, required, optional, minNotes)?.let { all.add(it) }
                    return
                }
                for (v in optionsPerString[s]) {
                    // Mutes may only lead or trail: no sounded string after an inner mute.
                    val next = when {
                        // Example: x32010 passes, but x3x010 is cut at string 3 because a string
                        // sounds after an inner mute.
                        v < 0 -> if (state == 0) 0 else 2
                        state == 2 -> -1
                        else -> 1
                    }
                    if (next != -1) {
                        frets[s] = v
                        dfs(s + 1, next)
                    }
                }
            }
            dfs(0, 0)
        }

        // The same shape is found from several barre windows (barre 0 and 1 share the window
        // 1..4), and evaluate depends only on the frets, so keeping the first copy loses nothing.
        val top = all
            .distinctBy { it.frets }
            .sortedBy { it.score }

        // Keep the best, physically well-spread representatives.
        val picked = ArrayList<Voicing>()
        for (v in top) {
            if (picked.size >= max) break
            // Example: once a shape with lowest fret 0 is picked, candidates at 1 or 2 are skipped
            // and one at 3 is kept.
            if (picked.any { abs(it.lowestFret - v.lowestFret) < 3 }) continue
            picked.add(v)
        }
        // This only fires when max is 0 or less, so a non-positive max still returns the single
        // best shape.
        if (picked.isEmpty() && top.isNotEmpty()) picked.add(top.first())
        return picked
    }

    /** Candidate fret values for one string for a window starting at winLow. */
    private fun options(barre: Int, pcs: Set<Int>, winLow: Int, s: Int): List<Int> {
        val out = ArrayList<Int>()
        out.add(-1) // mute is always allowed
        // open string, only physically sensible near the nut
        if (barre <= 4 && pcs.contains(Math.floorMod(OPEN[s], 12))) out.add(0)
        // Press anywhere in [winLow..winLow + 3], up to fret 19, that hits the chord.
        for (f in winLow..winLow + 3) {
            if (f <= 19 && pcs.contains(Math.floorMod(OPEN[s] + f, 12))) out.add(f)
        }
        return out
    }

    /** Validate a full fret assignment and score it. Null if unplayable. */
    private fun evaluate(
        spec: ChordSpec,
        frets: IntArray,
        root: Int,
        required: Set<Int>,
        optional: Set<Int>,
        minNotes: Int,
    ): Voicing? {
        val sounded = (0..5).filter { frets[it] >= 0 }
        if (sounded.size < minNotes) return null

        // Pitch classes follow string order, low E first, so the first entry is the bass string.
        val sel = sounded.map { Math.floorMod(OPEN[it] + frets[it], 12) }

        // Every required chord tone must sound.
        if (!sel.containsAll(required)) return null
        // Lowest sounded note must be the root or the 5th (the latter penalised).
        val bassPc = sel.first()
        val bassPenalty = when (bassPc) {
            root -> 0.0
            spec.fifthPc -> 5.0
            else -> return null
        }

        // Finger assignment: index = lowest fretted fret (a barre when two or more
        // strings share it), other fingers by fret, then string.
        var barreFret: Int? = null
        val fingers = IntArray(6)
        val fretted = sounded.filter { frets[it] > 0 }
        if (fretted.isNotEmpty()) {
            val low = fretted.minOf { frets[it] }
            val top = fretted.filter { frets[it] == low }
            // index must cover >1 string to barre, and its span must be contiguous
            // (an open visible string strictly between would break the barre line)
            val barred = if (top.size >= 2 &&
                (top.first()..top.last()).all { frets[it] < 0 || frets[it] >= low } &&
                (top.first()..top.last()).none { frets[it] == 0 }) top else emptyList()
            val rest = fretted.filter { it !in barred }.sortedWith(compareBy({ frets[it] }, { it }))

            var nextFinger = 1
            if (barred.isNotEmpty()) {
                for (s in barred) fingers[s] = 1
                nextFinger = 2
                barreFret = low
            }
            // A fifth finger is never available, so any fretted string beyond four fingers rejects
            // the shape.
            for (s in rest) { if (nextFinger > 4) return null; fingers[s] = nextFinger; nextFinger++ }
            if (barred.isEmpty() && fretted.size > 4) return null
        }

        // Fretted strings held by their own finger (the barre counts once).
        val shapeStrings = fretted.filter { !(barreFret != null && fingers[it] == 1) }
        // Example: a barre on 3 strings plus 2 more fretted strings counts as 3 fingers.
        val fingersUsed = (if (barreFret != null) 1 else 0) + shapeStrings.size
        if (fingersUsed > 4) return null

        val maxFret = fretted.maxOfOrNull { frets[it] } ?: 0
        val minFret = fretted.minOfOrNull { frets[it] } ?: 0
        val span = maxFret - minFret
        if (span > 4) return null

        // same-fret groups spread over more than 2 strings need an awkward grab
        var barGroups = 0
        for ((_, strs) in shapeStrings.groupBy { frets[it] }) {
            // Example: two strings at the same fret with indices 1 and 4 (distance 3) add one
            // group; indices 1 and 3 do not.
            if (strs.size >= 2 && strs.maxOf { it } - strs.minOf { it } > 2) barGroups++
        }

        // score
        val isDyad = spec.kind.tones.size == 2
        val low = sounded.first()
        val open = sounded.count { frets[it] == 0 }
        val missingOptional = optional.count { !sel.contains(it) }

        var score = 0.0
        // Example: a chord starting on string 1 and ending on string 5 adds 1.5 here and 0 on the
        // next line.
        score += low * (if (isDyad) 0.3 else 1.5)                  // prefer starting on a low string
        score += (5 - sounded.last()) * (if (isDyad) 0.3 else 2.5) // penalise muted top strings
        score += minFret * 0.6                                     // prefer the nut
        score += fingersUsed * 1.0                                 // fewer fingers -> easier
        score += span * 0.5                                        // compact shapes
        score += missingOptional * 0.8                             // omitted color tones
        score += bassPenalty
        if (isDyad && sounded.size > 3) score += (sounded.size - 3) * 1.5
        // open strings help near the nut and hurt higher up the neck
        if (maxFret <= 4) score -= open * 0.8
        else score += open * 1.5
        // Open strings mixed with a 3-fret stretch add a flat penalty regardless of position.
        if (open > 0 && span >= 3) score += 3.0
        score += barGroups * 1.0

        return Voicing(frets.toList(), fingers.toList(), barreFret, score)
    }
}
