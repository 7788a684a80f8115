/*
 * Drives the Jammer screen from the Me tab. It checks that playback shows the current chord and
 * bar, and that changing the key or the progression stops the band. A ShadowAudioTrack listener
 * records a hash of every buffer written to an AudioTrack. Two distinct hashes therefore show that
 * two different backing tracks were written.
 */
package com.welneria.guitarnoodle

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.welneria.guitarnoodle.data.Prefs
import com.welneria.guitarnoodle.start.Drive
import com.welneria.guitarnoodle.stubs.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h780dp")
class JammerTest {
    @get:Rule val rule = createEmptyComposeRule()
    @Before fun setUp() { Drive.rule = rule; StandIns.install(); Prefs(Drive.app).onboarded = true }

    private fun assertShows(vararg texts: String) = texts.forEach {
        assertTrue("not on screen: $it\n" + Drive.screenText(), Drive.shows(it))
    }

    @Test fun playsTwoProgressions() {
        // What reaches the speaker: each track's bytes as written to an AudioTrack.
        val written = mutableListOf<Int>()
        // Only the hash is kept, so identical buffers collapse to one entry under distinct().
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> written += data.contentHashCode() }
        Drive.launch(); Drive.tapTag("tab:Me"); Drive.tapTag("me:jammer")
        assertShows("C  G  Am  F", "C major pentatonic", "C  D  E  G  A")
        // 90 BPM: a bar of count-in, then 2.7 s a bar.
        Drive.tapTag("jam_play"); Drive.pass(4000)
        assertShows("Stop", "Now: C  (bar 1 of 32)")
        // Any change stops the band; a minor key offers the minor progressions.
        Drive.tap("Minor"); Drive.tap("Andalusian")
        assertShows("Play", "Cm  Bb  Ab  G", "C minor pentatonic", "C  Eb  F  G  Bb")
        Drive.tapTag("jam_play"); Drive.pass(7000)
        // One count-in bar plus bar 1 take about 5.3 s at 2.7 s a bar, so 7 s falls in bar 2,
        // whose chord is Bb.
        assertShows("Now: Bb  (bar 2 of 32)")
        // The major and the minor Andalusian tracks each give one distinct buffer, two in all.
        assertEquals(2, written.distinct().size)
    }
}
