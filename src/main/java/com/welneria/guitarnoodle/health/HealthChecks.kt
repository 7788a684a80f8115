/*
 * Runs a fixed sequence of device and app health checks and formats the results into a copyable
 * report. Each check adds one Check with a name, a Level, a detail line, and an optional fix and
 * code. The microphone result decides whether the audio check opens a stream or is skipped. run
 * suspends because it waits on the audio stream and calls the companion on the IO dispatcher.
 * diagnostics turns the returned list, plus app and device info, into plain text.
 */
package com.welneria.guitarnoodle.health

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.StatFs
import androidx.core.content.ContextCompat
import com.welneria.guitarnoodle.AppDispatchers
import com.welneria.guitarnoodle.audio.AudioEngine
import com.welneria.guitarnoodle.companion.CompanionClient
import com.welneria.guitarnoodle.companion.CompanionResult
import com.welneria.guitarnoodle.content.ContentRepo
import com.welneria.guitarnoodle.data.AppDb
import com.welneria.guitarnoodle.data.Prefs
import com.welneria.guitarnoodle.songs.SongRepo
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Runs every health check and returns one line per check.
 */
object HealthChecks {

    /**
     * Every branch below adds exactly one entry, so when nothing throws the list holds nine checks
     * in this order: microphone, audio, latency, noise, content, songs, database, companion,
     * storage.
     */
    suspend fun run(ctx: Context, prefs: Prefs, db: AppDb): List<Check> = buildList {

        // 1) Microphone permission.
        val mic = ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        // The mic flag is reused below, so a denied permission is reported here as the one Fail.
        if (mic) add(Check("Microphone permission", Level.Ok, "Allowed"))
        else add(Check("Microphone permission", Level.Fail, ErrorCodes.MIC_DENIED.what,
            ErrorCodes.MIC_DENIED.fix, ErrorCodes.MIC_DENIED.code))

        // 2) Audio engine: opens the input stream briefly and checks that sound data arrives.
        if (mic) {
            // A null result means the stream started. Anything else is an error carrying what, fix
            // and code.
            val err = AudioEngine.startInput()
            if (err == null) {
                // This gives the stream time to deliver samples before it is read. Reading at once
                // could report silence from a working mic.
                // The input is stopped even when the wait is cancelled or the read throws.
                val snap = try { delay(500); AudioEngine.read() } finally { AudioEngine.stopInput() }
                // Both conditions must hold. A level of exactly -119.0 dB, or a stream that
                // stopped running, gives the Warn line.
                if (snap.running && snap.levelDb > -119.0)
                    add(Check("Audio input", Level.Ok,
                        "Low-latency stream opened, mic level %.0f dB".format(snap.levelDb)))
                else
                    add(Check("Audio input", Level.Warn,
                        "Stream opened but no sound data came in",
                        "Close other apps using the mic, then re-check"))
            } else {
                add(Check("Audio input", Level.Fail, err.what, err.fix, err.code))
            }
        } else {
            // This is a Warn rather than a Fail because the real cause is already reported in the
            // microphone check.
            add(Check("Audio input", Level.Warn, "Skipped: needs the microphone",
                "Allow the microphone first"))
        }

        // 3) Latency calibration.
        when {
            // Zero or a negative value means no measurement is stored.
            prefs.latencyMs <= 0f ->
                add(Check("Latency", Level.Warn, "Not measured yet",
                    "Tools › Calibrate › Run beep test"))
            // This test comes before the rough-estimate case, so a rough reading of 180 ms shows
            // the high-latency warning instead.
            prefs.latencyMs > 150f ->
                add(Check("Latency", Level.Warn,
                    "%.0f ms round trip is high".format(prefs.latencyMs),
                    "Bluetooth adds delay. Use the phone's own speaker and mic, then re-run the beep test"))
            // This branch is reached only when the latency is above 0 and at most 150 ms.
            prefs.latencyRough ->
                add(Check("Latency", Level.Ok,
                    "About %.0f ms (rough tap-along estimate)".format(prefs.latencyMs),
                    "For a sharper number, run the beep test in Calibrate"))
            else ->
                add(Check("Latency", Level.Ok, "%.0f ms round trip".format(prefs.latencyMs)))
        }

        // 4) Noise floor: informational.
        if (prefs.calibrated)
            // Only the calibrated flag is tested. The stored floor is printed whatever its value.
            add(Check("Room noise", Level.Ok, "Floor %.0f dB".format(prefs.noiseFloorDb)))
        else
            add(Check("Room noise", Level.Warn, "Not measured yet", "Tools › Calibrate › Measure"))

        // 5) Bundled lesson content.
        when (val c = ContentRepo.load(ctx)) {
            is ContentRepo.Result.Loaded -> add(Check("Lesson content", Level.Ok,
                "${c.content.lessons.lessons.size} lessons, ${c.content.cardCount} review cards, " +
                "${c.content.chords.chords.size} chords, " +
                "${c.content.placement.items.size} skill-check questions"))
            is ContentRepo.Result.Failed -> add(Check("Lesson content", Level.Fail, c.message,
                "Reinstall the latest version from Obtainium. If it stays red, copy diagnostics and send them to Claude",
                "CNT-001"))
        }

        // 5b) Bundled song library, plus the user's own song count.
        when (val s = SongRepo.bundled(ctx)) {
            is SongRepo.Bundled.Loaded -> {
                // If the count fails it falls back to 0, which hides the suffix instead of failing
                // the Songs line.
                val mine = runCatching { db.songs().count() }.getOrDefault(0)
                // The if expression is part of the concatenation. For example, 40 built-in and 3
                // user songs give "40 built-in songs, 3 of yours".
                add(Check("Songs", Level.Ok,
                    "${s.songs.size} built-in songs" +
                    if (mine > 0) ", $mine of yours" else ""))
            }
            is SongRepo.Bundled.Failed -> ErrorCodes.songsFailed(s.message).let {
                // The failure message is passed to ErrorCodes.songsFailed, which supplies the
                // what, fix and code for the line.
                add(Check("Songs", Level.Fail, it.what, it.fix, it.code))
            }
        }

        // 6) Database.
        runCatching { db.sessions().count() }
            .onSuccess { add(Check("Database", Level.Ok, "$it practice sessions saved")) }
            .onFailure { add(Check("Database", Level.Fail, "Can't read your practice history",
                "Restart the app. If it stays red, copy diagnostics and send them to Claude",
                "DB-001")) }

        // 7) Laptop companion: optional, so problems here are only warnings.
        if (!prefs.companionConfigured) {
            add(Check("Laptop companion", Level.Warn, "Not set up (optional)",
                "Only needed for tab-from-recording, stem splitting and the AI coach: Me > Laptop companion"))
        } else {
            // This may return null, and a null client skips the network call entirely.
            val client = CompanionClient.from(prefs.companionUrl, prefs.companionToken)
            // The capabilities request, called with 2500, runs on the IO dispatcher. caps is null
            // only when no client was built.
            when (val caps = client?.let { withContext(AppDispatchers.io) { it.capabilities(2500) } }) {
                null -> add(Check("Laptop companion", Level.Warn,
                    "The saved address or token isn't valid", "Me > Laptop companion", "NET-008"))
                is CompanionResult.Ok -> {
                    // listOfNotNull drops every feature whose flag is false. For example,
                    // transcribe and coach give "Connected: tab, coach".
                    val feats = listOfNotNull(
                        "tab".takeIf { caps.value.transcribe },
                        "stems".takeIf { caps.value.stems },
                        "coach".takeIf { caps.value.coach })
                    add(Check("Laptop companion", Level.Ok,
                        "Connected" + if (feats.isEmpty()) ", no extras installed yet"
                        else ": " + feats.joinToString(", ")))
                }
                is CompanionResult.Err -> add(Check("Laptop companion", Level.Warn,
                    "Laptop offline (optional)", caps.error.fix, caps.error.code))
            }
        }

        // 8) Free storage.
        val freeMb = try {
            // Free space is measured on the volume holding the app's files directory. Any
            // throwable becomes the -1 marker.
            val st = StatFs(ctx.filesDir.path)
            // Integer division rounds down. For example, 209,715,199 bytes gives 199 MB, which
            // triggers the low-space warning.
            st.availableBytes / (1024 * 1024)
        } catch (_: Throwable) { -1L }
        when {
            // The -1 marker is tested first so an unreadable volume is not reported as low space.
            freeMb < 0 -> add(Check("Storage", Level.Warn, "Couldn't read free space"))
            freeMb < 200 -> add(Check("Storage", Level.Warn, "$freeMb MB free",
                "Free up some space so recordings can be saved"))
            else -> add(Check("Storage", Level.Ok, "$freeMb MB free"))
        }
    }

    /** Builds a copy-able text block with device info and every check result. */
    fun diagnostics(ctx: Context, checks: List<Check>): String {
        // A failed lookup yields null, and the string template then prints it as the text "null"
        // in the header.
        val version = try {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        } catch (_: Throwable) { null }
        return buildString {
            appendLine("GuitarNoodle $version · ${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}")
            // The level prints as its enum name, for example "[Warn] Storage: 150 MB free  (fix:
            // …)". The fix part is added only when fix is non-null.
            checks.forEach { c -> appendLine("[${c.level}] ${c.name}: ${c.detail}" +
                (if (c.fix != null) "  (fix: ${c.fix})" else "")) }
        }
    }
}
