package com.welneria.guitarnoodle

import android.app.Application
import android.content.Context
import com.welneria.guitarnoodle.data.AppDb
import com.welneria.guitarnoodle.health.CrashGuard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * One instance lives for the whole process, so `db` and `appScope` are shared process-wide through
 * it.
 */
class GuitarNoodleApp : Application() {
    // `dbFactory` builds the app's `AppDb`; the default builds the real database,
    // and it can be replaced before the database is first read.
    companion object { @Volatile var dbFactory: (Context) -> AppDb = { AppDb.build(it) } }

    // Lazy, so the database is built through whatever `dbFactory` is set at first access.
    val db: AppDb by lazy { dbFactory(this) }
    /** Process-wide scope for work that must out-live any Activity/Composable.
     *  SupervisorJob so one failure can't cancel siblings; runs on the IO dispatcher. */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Nothing here reads `db`, so the database stays unbuilt until something first uses it.
     */
    override fun onCreate() {
        super.onCreate()
        // Install the uncaught-exception handler before anything else can throw.
        CrashGuard.install(this)
    }
}
