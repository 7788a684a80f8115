/*
 * Holds one fixed list of ModuleInfo entries, built once when the object is first used: the nine
 * Practice modules come first, then the ten tools. In every entry the first and sixth arguments
 * are the same string, and availability is Ready. Only the tuner and calibrate entries carry no
 * pillar, so any code that groups by pillar must allow null.
 */
package com.welneria.guitarnoodle.modules

/**
 * Every module the app can open, drills then tools. Ids are the ones TrackSession records and equal
 * the routes of App(). Order matters: the Planner takes, per pillar, the first ready Practice module.
 */
object ModuleRegistry {
    /**
     * One shared set per group, reused by every entry of that group; each entry here belongs to
     * exactly one group.
     */
    private val practice = setOf(Group.Practice)
    /**
     * Tool entries may still carry a pillar, as metronome and recorder do, but they are never in
     * the Practice group.
     */
    private val tool = setOf(Group.Tool)

    /**
     * In this order, the first Ready Practice entry for each pillar is chord_changes for
     * Technique, songs for Repertoire, ear_gym for Ear and fretboard_finder for Knowledge. Adding
     * a Practice entry above one of these changes which module comes first for its pillar.
     */
    val all: List<ModuleInfo> = listOf(
        ModuleInfo("chord_changes", "Chord Changes", "🔁", Pillar.Technique, practice, "chord_changes",
            Availability.Ready, "Count clean changes between two chords in a minute"),
        ModuleInfo("strum_trainer", "Strum Trainer", "🥁", Pillar.Technique, practice, "strum_trainer",
            Availability.Ready, "Strum patterns in time, tempo climbs as you get clean"),
        ModuleInfo("scale_runner", "Scale Runner", "🏃", Pillar.Technique, practice, "scale_runner",
            Availability.Ready, "Play scale boxes note by note against the click"),
        ModuleInfo("songs", "Songs", "🎶", Pillar.Repertoire, practice, "songs",
            Availability.Ready, "Your song library: tab, play-along and follow mode"),
        ModuleInfo("ear_gym", "Ear Gym", "👂", Pillar.Ear, practice, "ear_gym",
            Availability.Ready, "Intervals, chord qualities and progressions by ear"),
        ModuleInfo("fretboard_finder", "Fretboard Finder", "🎯", Pillar.Knowledge, practice, "fretboard_finder",
            Availability.Ready, "Find the named note on a string and play it"),
        ModuleInfo("sight_reading", "Sight-Reading", "🎼", Pillar.Knowledge, practice, "sight_reading",
            Availability.Ready, "Read a note from the staff or tab and play it"),
        ModuleInfo("mistake_gym", "Mistake Gym", "🩹", Pillar.Knowledge, practice, "mistake_gym",
            Availability.Ready, "Drill the notes you missed until they stick"),
        ModuleInfo("boss_battle", "Boss Battle", "👾", Pillar.Knowledge, practice, "boss_battle",
            Availability.Ready, "A six-note exam to clear a level"),
        ModuleInfo("tuner", "Tuner", "🎚️", null, tool, "tuner",
            Availability.Ready, "Tune by ear or by string, with the A4 you choose"),
        ModuleInfo("metronome", "Metronome", "⏱️", Pillar.Technique, tool, "metronome",
            Availability.Ready, "Click with accents, tap tempo and beats per bar"),
        ModuleInfo("calibrate", "Calibrate", "🎙️", null, tool, "calibrate",
            Availability.Ready, "Measure room noise and audio delay"),
        ModuleInfo("recorder", "Recorder", "⏺️", Pillar.Technique, tool, "recorder",
            Availability.Ready, "Record takes and compare then and now"),
        ModuleInfo("jammer", "Jammer", "🎹", Pillar.Repertoire, tool, "jammer",
            Availability.Ready, "Backing progressions to play over"),
        ModuleInfo("chords", "Chord library", "📖", Pillar.Knowledge, tool, "chords",
            Availability.Ready, "Chord shapes with their diagrams and sound"),
        ModuleInfo("scales", "Scales", "🪜", Pillar.Knowledge, tool, "scales",
            Availability.Ready, "Scale shapes across the neck"),
        ModuleInfo("circle", "Circle of fifths", "⭕", Pillar.Knowledge, tool, "circle",
            Availability.Ready, "Keys, their chords and how they relate"),
        ModuleInfo("caged", "CAGED", "🧩", Pillar.Knowledge, tool, "caged",
            Availability.Ready, "The five shapes of a chord up the neck"),
        ModuleInfo("chord_builder", "Chord Builder", "🔧", Pillar.Knowledge, tool, "chord_builder",
            Availability.Ready, "Build a chord from its intervals"),
    )
}
