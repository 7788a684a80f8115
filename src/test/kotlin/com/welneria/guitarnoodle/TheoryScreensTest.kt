package com.welneria.guitarnoodle

import android.media.AudioTrack
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import com.welneria.guitarnoodle.audio.ReferenceTone
import com.welneria.guitarnoodle.data.Prefs
import com.welneria.guitarnoodle.start.Drive
import com.welneria.guitarnoodle.stubs.StandIns
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Robolectric's AudioTrack takes only byte writes; ReferenceTone writes 16-bit samples as shorts,
 * so this lets a short write land as a device would (all samples taken), making play() legal.
 */
@Implements(AudioTrack::class)
class ShortPcmAudioTrack : ShadowAudioTrack() {
    @Suppress("UNUSED_PARAMETER")
    @Implementation
    protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int = size
}

/** True while the reference tone has a track playing (Robolectric stands in for AudioTrack). */
fun toneSounding(): Boolean {
    val f = ReferenceTone::class.java.getDeclaredField("track").apply { isAccessible = true }
    return (f.get(ReferenceTone) as AudioTrack?)?.playState == AudioTrack.PLAYSTATE_PLAYING
}

/** Taps the bottom-bar tab [name] (an exact, clickable label: other screens' texts may contain it). */
fun tapTab(name: String) {
    Drive.rule.onNode(hasText(name) and hasClickAction()).performClick(); Drive.pass(300)
}

/** The theory screens, each opened from the Tools tab and read for two inputs. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShortPcmAudioTrack::class])
class TheoryScreensTest {
    @get:Rule val rule = createEmptyComposeRule()
    @Before fun setUp() {
        Drive.rule = rule; StandIns.install()
        Prefs(Drive.app).onboarded = true
        Drive.launch(); tapTab("Tools")
    }

    @Test fun chordLibraryBrowsesRootAndKindAndPlaysAVoicing() {
        Drive.tapTag("module:chords")
        assertTrue(Drive.shows("Notes: C  E  G"))
        Drive.tap("F"); Drive.tap("m7")
        assertTrue(Drive.shows("Fm7"))
        assertTrue(Drive.shows("Notes: F  Ab  C  Eb"))
        assertTrue(Drive.shows("Formula: 1 b3 5 b7"))
        ReferenceTone.stop()
        Drive.tapTag("voicing:0")
        assertTrue(toneSounding())
    }

    @Test fun circlePicksAKeyAndShowsItsChords() {
        Drive.tapTag("module:circle")
        Drive.tap("D · Bm")
        assertTrue(Drive.shows("D major"))
        assertTrue(Drive.shows("2 sharps: F# C#"))
        assertTrue(Drive.shows("Relative minor: Bm"))
        assertTrue(Drive.screenText().containsAll(listOf("Em", "F#m", "G", "A", "Bm", "C#dim")))
        // The other spelling's signature counts from the other side of the circle, on the card and the wheel.
        Drive.tap("F# · D#m"); Drive.tap("Use Gb / Eb")
        assertTrue(Drive.shows("6 flats: Bb Eb Ab Db Gb Cb"))
        rule.onNode(hasContentDescription("Gb major selected, 6 flats", substring = true)).assertExists()
        Drive.tap("Db · Bbm")
        assertTrue(Drive.shows("C# major") && Drive.shows("7 sharps: F# C# G# D# A# E# B#"))
        Drive.tap("B · G#m")
        assertTrue(Drive.shows("Cb major") && Drive.shows("7 flats"))
        Drive.tap("D · Bm")
        Drive.tap("Minor key")
        assertTrue(Drive.shows("B minor"))
        ReferenceTone.stop()
        Drive.tapTag("degree:F#m")
        assertTrue(Drive.shows("F#m: v, tension"))
        assertTrue(toneSounding())
        // Leaving the screen silences it.
        Drive.back()
        assertFalse(toneSounding())
    }

    @Test fun scalesShowNotesForTwoScalesAndRoots() {
        Drive.tapTag("module:scales")
        assertTrue(Drive.shows("Notes: A  C  D  E  G"))
        Drive.tapTag("root:Eb"); Drive.tapTag("scale:dorian")
        assertTrue(Drive.shows("Eb Dorian"))
        assertTrue(Drive.shows("Notes: Eb  F  Gb  Ab  Bb  C  Db"))
        assertTrue(Drive.shows("Formula: 1 2 b3 4 5 6 b7"))
        Drive.tap("Play it")
        assertTrue(toneSounding())
    }

    @Test fun cagedShowsTheShapesOfTwoKeys() {
        Drive.tapTag("module:caged")
        assertTrue(Drive.shows("C major: 7 shapes"))
        assertTrue(Drive.shows("E shape · fret 8"))
        Drive.tapTag("root:G"); Drive.tap("Minor")
        assertTrue(Drive.shows("G minor"))
        assertTrue(Drive.shows("E shape · fret 3"))
        ReferenceTone.stop()
        Drive.tapTag("shape:E:3")
        assertTrue(toneSounding())
    }

    @Test fun chordBuilderNamesWhatIsStacked() {
        Drive.tapTag("module:circle")
        Drive.tap("Open the chord builder")
        assertTrue(Drive.shows("Notes: C  E  G"))
        Drive.tapTag("root:D"); Drive.tapTag("tone:b3"); Drive.tapTag("tone:b7")
        assertTrue(Drive.shows("Dm7"))
        assertTrue(Drive.shows("Notes: D  F  A  C"))
        // Drop the fifth: no kind has that full stack.
        Drive.tapTag("tone:5")
        assertTrue(Drive.shows("No standard name"))
        Drive.tapTag("tone:b5")
        assertTrue(Drive.shows("Dm7b5"))
        ReferenceTone.stop()
        Drive.tapTag("built_voicing:0")
        assertTrue(toneSounding())
    }
}
