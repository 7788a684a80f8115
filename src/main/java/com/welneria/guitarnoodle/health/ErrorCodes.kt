/*
 * Catalog of player-facing errors, each pairing a stable code with what-happened and how-to-fix
 * text. Cases with fixed wording are single shared AppError values. Cases that need runtime detail
 * are functions that build a new AppError each call, splicing the argument into the what text.
 * Code prefixes group the errors by area: audio, songs and screens.
 */
package com.welneria.guitarnoodle.health

object ErrorCodes {
    val MIC_DENIED = AppError(
        code = "AUD-001",
        what = "GuitarNoodle can't hear you: microphone permission is off.",
        fix = "Tap 'Allow mic', or open Settings › Apps › GuitarNoodle › Permissions › Microphone.",
    )
    /**
     * The integer result is embedded as-is, so streamFailed(5) yields a what text ending "(Oboe
     * error 5)."
     */
    fun streamFailed(oboeResult: Int) = AppError(
        code = "AUD-002",
        what = "The audio stream couldn't start (Oboe error $oboeResult).",
        fix = "Close other apps using the mic (calls, recorders), then tap Retry.",
    )
    /**
     * The detail follows the fixed sentence after a space, so callers should pass a complete
     * sentence.
     */
    fun songsFailed(detail: String) = AppError(
        code = "SNG-001",
        what = "The built-in songs couldn't load. $detail",
        fix = "Reinstall the latest GuitarNoodle from Obtainium. Your imported songs and history are safe.",
    )
    /**
     * Here the detail follows a colon and reads as the reason the import failed.
     */
    fun importFailed(detail: String) = AppError(
        code = "SNG-002",
        what = "That song couldn't be imported: $detail",
        fix = "Try a different file. GuitarNoodle opens Guitar Pro 3/4/5, MusicXML and AlphaTex.",
    )
    val SONG_MISSING = AppError(
        code = "SNG-003",
        what = "That song can't be found or opened any more.",
        fix = "Go back to the song list. If it was an import, import the file again.",
    )
    val UI_CRASH = AppError(
        code = "UI-001",
        what = "A screen hit a problem, so GuitarNoodle restarted. Your practice history is saved.",
        fix = "Tap Copy report and send it to Claude. You can keep using the app meanwhile.",
    )
    val LATENCY_NOT_HEARD = AppError(
        code = "AUD-004",
        what = "The mic didn't hear enough test beeps.",
        fix = "Unplug headphones, turn media volume up to about 70%, use a quiet room, and try again.",
    )
    val METRONOME_STALLED = AppError(
        code = "AUD-005",
        what = "The click didn't start, so there was nothing to play along with.",
        fix = "Check the media volume isn't muted, close other audio apps, then tap Try again.",
    )
}
