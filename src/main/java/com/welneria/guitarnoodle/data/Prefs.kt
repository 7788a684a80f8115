package com.welneria.guitarnoodle.data

import android.content.Context
import android.content.SharedPreferences

/** The user's settings and one-off flags, kept in SharedPreferences so they outlive the activity. */
class Prefs(context: Context) {
    // Its own file: CrashGuard keeps crash reports in "gn_crash".
    private val sp: SharedPreferences =
        context.applicationContext.getSharedPreferences("gn_prefs", Context.MODE_PRIVATE)

    var onboarded: Boolean
        get() = sp.getBoolean("onboarded", false)
        set(v) = sp.edit().putBoolean("onboarded", v).apply()
    var starterSongsDone: Boolean
        get() = sp.getBoolean("starterSongsDone", false)
        set(v) = sp.edit().putBoolean("starterSongsDone", v).apply()
    var leftHanded: Boolean
        get() = sp.getBoolean("leftHanded", false)
        set(v) = sp.edit().putBoolean("leftHanded", v).apply()

    /** True once the mic setup has saved a noise floor. */
    val calibrated: Boolean get() = sp.contains("noiseFloorDb")

    var noiseFloorDb: Double
        get() = getDouble("noiseFloorDb", -60.0)
        set(v) = putDouble("noiseFloorDb", v)
    /** Round-trip audio latency; 0 until measured. */
    var latencyMs: Float
        get() = sp.getFloat("latencyMs", 0f)
        set(v) = sp.edit().putFloat("latencyMs", v).apply()
    /** True when [latencyMs] came from tapping along rather than the beep test. */
    var latencyRough: Boolean
        get() = sp.getBoolean("latencyRough", false)
        set(v) = sp.edit().putBoolean("latencyRough", v).apply()
    var a4Hz: Double
        get() = getDouble("a4Hz", 440.0)
        set(v) = putDouble("a4Hz", v)

    var bpm: Int
        get() = sp.getInt("bpm", 80)
        set(v) = sp.edit().putInt("bpm", v).apply()
    var beatsPerBar: Int
        get() = sp.getInt("beatsPerBar", 4)
        set(v) = sp.edit().putInt("beatsPerBar", v).apply()
    var strumBpm: Int
        get() = sp.getInt("strumBpm", 60)
        set(v) = sp.edit().putInt("strumBpm", v).apply()

    var tuningId: String
        get() = sp.getString("tuningId", null) ?: "standard"
        set(v) = sp.edit().putString("tuningId", v).apply()
    var goal: String
        get() = sp.getString("goal", null) ?: ""
        set(v) = sp.edit().putString("goal", v).apply()
    var genre: String
        get() = sp.getString("genre", null) ?: ""
        set(v) = sp.edit().putString("genre", v).apply()
    var companionUrl: String
        get() = sp.getString("companionUrl", null) ?: ""
        set(v) = sp.edit().putString("companionUrl", v).apply()
    var companionToken: String
        get() = sp.getString("companionToken", null) ?: ""
        set(v) = sp.edit().putString("companionToken", v).apply()

    /** A laptop is linked once both its address and its token are set. */
    val companionConfigured: Boolean get() = companionUrl.isNotBlank() && companionToken.isNotBlank()

    // SharedPreferences has no Double, so the bits are kept in a Long.
    private fun getDouble(key: String, def: Double): Double =
        if (sp.contains(key)) java.lang.Double.longBitsToDouble(sp.getLong(key, 0L)) else def

    private fun putDouble(key: String, v: Double) =
        sp.edit().putLong(key, java.lang.Double.doubleToRawLongBits(v)).apply()
}
