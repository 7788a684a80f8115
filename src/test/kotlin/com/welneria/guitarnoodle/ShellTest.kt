package com.welneria.guitarnoodle

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.welneria.guitarnoodle.data.Prefs
import com.welneria.guitarnoodle.engines.Gamification
import com.welneria.guitarnoodle.start.Drive
import com.welneria.guitarnoodle.stubs.StandIns
import java.time.LocalDate
import java.time.ZoneId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app shell driven from MainActivity: onboarding, the tabs and routes, crash recovery, practice stats. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Drive.rule must be set before any Drive call, since every launch, tap and screen read goes
     * through it.
     */
    @Before fun setUp() { Drive.rule = rule; StandIns.install() }
    @After fun tearDown() { AppClock.reset() }

    /**
     * Onboarding stays open until "Start playing". The detours into mic setup and the skill check
     * return to it, and prefs.onboarded flips only on that last tap.
     */
    @Test fun firstLaunchOnboardsOnceAndSavesChoices() {
        Drive.launch()
        assertTrue(Drive.shows("Welcome"))
        Drive.tap("Solo and improvise"); Drive.tap("Blues"); Drive.tap("I play left-handed")
        val prefs = Prefs(Drive.app)
        assertEquals("Solo and improvise", prefs.goal)
        assertEquals("Blues", prefs.genre)
        assertTrue(prefs.leftHanded)
        // Mic setup waits for the permission, then opens over onboarding; back returns to it.
        Drive.tap("Set up the mic")
        assertTrue(Drive.shows("Welcome"))
        Drive.grantMic()
        assertTrue(Drive.shows("Calibrate")); assertFalse(Drive.shows("Welcome"))
        Drive.back()
        Drive.tap("Take the skill check")
        assertTrue(Drive.shows("Skill check"))
        Drive.back()
        assertFalse(prefs.onboarded)
        Drive.tap("Start playing")
        assertTrue(prefs.onboarded)
        assertTrue(Drive.shows("Today")); assertFalse(Drive.shows("Welcome"))
        // On the second start onboarded is already stored, so the welcome screen is skipped.
        Drive.relaunch()
        assertFalse(Drive.shows("Welcome"))
    }

    @Test fun tabsOpenTheirRoutesAndBackPops() {
        // Setting onboarded before launch skips the welcome screen, so the app opens on the tabs.
        Prefs(Drive.app).onboarded = true
        Drive.launch()
        Drive.tapTag("tab:Tools")
        // The tuner needs the mic: it opens only once the permission is granted.
        Drive.tap("Tuner")
        assertTrue(Drive.shows("Tune by ear"))
        Drive.grantMic()
        assertFalse(Drive.shows("Tune by ear")); assertTrue(Drive.shows("Tuner"))
        Drive.back()
        assertTrue(Drive.shows("Tune by ear"))
        Drive.tapTag("tab:Learn"); Drive.tapTag("pillar:Technique")
        assertTrue(Drive.shows("Technique lessons"))
        Drive.back()
        Drive.tapTag("tab:Practice"); Drive.tapTag("module:songs")
        assertTrue(Drive.shows("Songs")); assertFalse(Drive.shows("Ear Gym"))
        Drive.back()
        Drive.tapTag("tab:Me"); Drive.tapTag("me:progress")
        assertTrue(Drive.shows("This week"))
        Drive.back()
        // Back from Progress lands on the Me tab, which shows the level.
        assertTrue(Drive.shows("Level 1"))
    }

    @Test fun crashLeftByLastRunOpensRecovery() {
        Prefs(Drive.app).onboarded = true
        Drive.launch()
        // The crash is left for the next start to find, so recovery appears only after the
        // relaunch.
        Drive.crash("worker fell over")
        Drive.relaunch()
        assertTrue(Drive.shows("Oops, a hiccup")); assertTrue(Drive.shows("UI-001"))
        Drive.tapTag("copy_report")
        assertTrue(Drive.shows("Copied"))
        val clip = (Drive.activity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertTrue(clip.getItemAt(0).text.contains("worker fell over"))
        Drive.tap("Continue")
        assertTrue(Drive.shows("Today"))
        // The report is read once: the next start goes straight into the app.
        Drive.relaunch()
        assertFalse(Drive.shows("Oops"))
    }

    @Test fun practiceTimeShowsInTabsAndProgress() {
        Prefs(Drive.app).onboarded = true
        // The clock is pinned at noon today, so adding 80 s keeps all play within one day and
        // counts as one day played.
        var now = LocalDate.now().atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        AppClock.source = { now }
        Drive.launch()
        assertTrue(Drive.shows("0 min today"))
        Drive.tapTag("tab:Tools"); Drive.tapTag("module:metronome"); Drive.pass(1500)
        // The app clock jumps 80 s while the metronome is open, and the Drive.pass calls around
        // the jump let the screen catch up.
        now += 80_000; Drive.pass(1500)
        Drive.back(); Drive.pass(1000)
        // 80 s on the metronome: 1 minute today, 13 XP, one Technique session.
        assertTrue(Drive.shows("1 min today"))
        Drive.tapTag("tab:Me")
        assertTrue(Drive.shows("13 XP")); assertTrue(Drive.shows("1 min in 1 session"))
        Drive.tapTag("me:progress")
        assertTrue(Drive.shows("1 day played"))
    }

    @Test fun levelsFollowTheXpCurve() {
        // Level 1 starts at 0 XP, level 2 at 100 and level 3 at 303. levelForXp inverts this, and
        // each threshold is inclusive: 99 XP is still level 1, while 100 XP is level 2.
        assertEquals(0, Gamification.xpForLevel(1))
        assertEquals(100, Gamification.xpForLevel(2))
        assertEquals(303, Gamification.xpForLevel(3))
        assertEquals(1, Gamification.levelForXp(99))
        assertEquals(2, Gamification.levelForXp(100))
        assertEquals(3, Gamification.levelForXp(303))
        // Negative XP floors at level 1, while asking for the XP of level 0 is rejected.
        assertEquals(1, Gamification.levelForXp(-50))
        assertThrows(IllegalArgumentException::class.java) { Gamification.xpForLevel(0) }
    }
}
