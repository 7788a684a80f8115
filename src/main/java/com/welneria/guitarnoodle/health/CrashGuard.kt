package com.welneria.guitarnoodle.health

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.welneria.guitarnoodle.MainActivity
import java.io.File
import java.util.Date

/**
 * Records uncaught crashes to a report file and schedules a relaunch of the app shortly after,
 * so the report can be shown and copied on the next start.
 */
object CrashGuard {
    private const val PREFS = "gn_crash"
    private const val REPORT = "last_crash.txt"
    private const val RELAUNCH_COOLDOWN_MS = 15_000L // guard never relaunch-loops

    fun install(app: Application) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Wrapped in runCatching so a failure while writing the report or scheduling the relaunch
        // still reaches the previous handler.
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching {
                File(app.filesDir, REPORT).writeText(buildReport(app, thread, error))
                scheduleRelaunch(app)
            }
            // Chaining to the previous handler keeps the platform's normal crash handling, which
            // ends the process.
            previous?.uncaughtException(thread, error)
        }
    }

    /** Returns and clears any crash report from the previous process. */
    fun consume(ctx: Context): String? {
        val file = File(ctx.filesDir, REPORT)
        if (!file.exists()) return null
        // The file is deleted even when reading fails, so an unreadable report is dropped rather
        // than offered on every start.
        val report = runCatching { file.readText() }.getOrNull()
        file.delete()
        return report
    }

    private fun buildReport(app: Application, thread: Thread, error: Throwable): String {
        val version = runCatching {
            app.packageManager.getPackageInfo(app.packageName, 0).versionName
        }.getOrNull()
        return buildString {
            appendLine("GuitarNoodle crash report")
            appendLine("version: $version  device: ${Build.MODEL}  android: ${Build.VERSION.RELEASE}")
            appendLine("time: ${Date()}  thread: ${thread.name}")
            appendLine()
            // Stack traces are capped at 4000 characters to keep the report short enough to copy.
            appendLine(error.stackTraceToString().take(4000))
        }
    }

    private fun scheduleRelaunch(app: Application) {
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // A crash within 15 s of the last relaunch schedules nothing. For example, a crash 600 ms
        // after relaunching gives 600 < 15000, so start-up crashes can't loop.
        if (now - prefs.getLong("lastRelaunch", 0L) < RELAUNCH_COOLDOWN_MS) return
        // commit() is synchronous, so the timestamp is stored before the process dies.
        prefs.edit().putLong("lastRelaunch", now).commit()
        val launch = Intent(app, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK,
        )
        val pending = PendingIntent.getActivity(
            app, 0, launch, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        (app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
            .set(AlarmManager.RTC, now + 500, pending)
    }
}
