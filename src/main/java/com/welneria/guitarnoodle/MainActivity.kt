/*
 * Hosts the app's Compose UI. On each creation the activity checks for a crash report left by the
 * previous launch and shows a recovery screen until the user dismisses it, and after that it shows
 * the App composable. App keeps navigation as a "|"-joined string of routes in saveable state.
 * When that stack is non-empty, only the top route's screen is drawn; when it is empty, a five-tab
 * bottom-bar layout is drawn. Routes that need the microphone wait until RECORD_AUDIO is granted
 * and are then pushed. Session and card rows from the database feed StatsEngine and Planner, and
 * shared text intents reach SharedLinks, which opens the learning/0 route.
 */
package com.welneria.guitarnoodle

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.welneria.guitarnoodle.content.ContentRepo
import com.welneria.guitarnoodle.data.Prefs
import com.welneria.guitarnoodle.engines.Planner
import com.welneria.guitarnoodle.engines.SessionRow
import com.welneria.guitarnoodle.engines.StatsEngine
import com.welneria.guitarnoodle.health.CrashGuard
import com.welneria.guitarnoodle.learning.SharedLinks
import com.welneria.guitarnoodle.learning.StarterSongs
import com.welneria.guitarnoodle.modules.ModuleRegistry
import com.welneria.guitarnoodle.modules.Pillar
import com.welneria.guitarnoodle.ui.rememberNow
import com.welneria.guitarnoodle.ui.screens.BossBattleScreen
import com.welneria.guitarnoodle.ui.screens.CagedScreen
import com.welneria.guitarnoodle.ui.screens.ChordBuilderScreen
import com.welneria.guitarnoodle.ui.screens.ChordChangesScreen
import com.welneria.guitarnoodle.ui.screens.ChordLibraryScreen
import com.welneria.guitarnoodle.ui.screens.CircleOfFifthsScreen
import com.welneria.guitarnoodle.ui.screens.CoachScreen
import com.welneria.guitarnoodle.ui.screens.CompanionSettingsScreen
import com.welneria.guitarnoodle.ui.screens.EarGymScreen
import com.welneria.guitarnoodle.ui.screens.FretboardFinderScreen
import com.welneria.guitarnoodle.ui.screens.HomeTab
import com.welneria.guitarnoodle.ui.screens.JammerScreen
import com.welneria.guitarnoodle.ui.screens.LearnTab
import com.welneria.guitarnoodle.ui.screens.LearningListScreen
import com.welneria.guitarnoodle.ui.screens.LearningSongScreen
import com.welneria.guitarnoodle.ui.screens.LessonListScreen
import com.welneria.guitarnoodle.ui.screens.LessonScreen
import com.welneria.guitarnoodle.ui.screens.MeTab
import com.welneria.guitarnoodle.ui.screens.MistakeGymScreen
import com.welneria.guitarnoodle.ui.screens.OnboardingScreen
import com.welneria.guitarnoodle.ui.screens.PlacementScreen
import com.welneria.guitarnoodle.ui.screens.PracticeTab
import com.welneria.guitarnoodle.ui.screens.ProgressScreen
import com.welneria.guitarnoodle.ui.screens.RecorderScreen
import com.welneria.guitarnoodle.ui.screens.RecoveryScreen
import com.welneria.guitarnoodle.ui.screens.ReviewScreen
import com.welneria.guitarnoodle.ui.screens.ScaleRunnerScreen
import com.welneria.guitarnoodle.ui.screens.ScalesScreen
import com.welneria.guitarnoodle.ui.screens.SightReadingScreen
import com.welneria.guitarnoodle.ui.screens.SongLibraryScreen
import com.welneria.guitarnoodle.ui.screens.SongPlayerScreen
import com.welneria.guitarnoodle.ui.screens.StatusScreen
import com.welneria.guitarnoodle.ui.screens.StrumTrainerScreen
import com.welneria.guitarnoodle.ui.screens.ToolsTab
import com.welneria.guitarnoodle.ui.screens.tools.CalibrationScreen
import com.welneria.guitarnoodle.ui.screens.tools.MetronomeScreen
import com.welneria.guitarnoodle.ui.screens.tools.TunerScreen
import com.welneria.guitarnoodle.ui.theme.GuitarNoodleTheme
import com.welneria.guitarnoodle.ui.theme.Tokens
import kotlinx.coroutines.flow.first

/**
 * Single activity that receives shared text and decides between the recovery screen and the main
 * App.
 */
class MainActivity : ComponentActivity() {
    // Text shared into the app arrives as an ACTION_SEND text intent; hand its text to the SharedLinks bus.
    private fun takeSharedLink(i: Intent?) {
        if (i?.action == Intent.ACTION_SEND && i.type?.startsWith("text/") == true) {
            // The extra may be null when the sender omits EXTRA_TEXT, and it is passed on
            // unchanged.
            SharedLinks.offer(i.getStringExtra(Intent.EXTRA_TEXT))
        }
    }
    // An intent delivered while the app is already running lands in onNewIntent.
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); takeSharedLink(intent) }
    /**
     * Order matters: prefs and the crash report are read before setContent, so the first
     * composition already knows which screen to show.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val prefs = Prefs(this)
        // Crash report left by the previous launch, if any.
        val startupCrash = CrashGuard.consume(this)
        // Covers the launch intent itself, while onNewIntent covers later shares.
        takeSharedLink(intent) // handle a link that launched the app
        setContent {
            GuitarNoodleTheme {
                // Lets the user move past the recovery screen back into the app this session.
                var pendingCrash by remember { mutableStateOf(startupCrash) }
                val crash = pendingCrash
                if (crash != null) {
                    RecoveryScreen(crash) { pendingCrash = null }
                } else {
                    App(prefs)
                }
            }
        }
    }
}

/**
 * Root composable that holds the navigation stack, mic-permission gating, derived stats and plan,
 * and draws either one routed screen or the tab layout.
 */
@Composable
fun App(prefs: Prefs) {
    val ctx = LocalContext.current
    val gapp = ctx.applicationContext as GuitarNoodleApp
    var tab by rememberSaveable { mutableStateOf(Tab.Home.name) }
    // Stored as a plain string so rememberSaveable can keep it across recreation. First-time users
    // start with "onboarding" on the stack.
    var stackStr by rememberSaveable { mutableStateOf(if (!prefs.onboarded) "onboarding" else "") }
    // For example, "learning|learning/3" becomes [learning, learning/3]. An empty string splits to
    // [""] and the filter turns that into an empty list, so route names must not contain "|".
    val stack = stackStr.split("|").filter { it.isNotEmpty() }
    // Each helper rebuilds the string from the stack read in this composition. Pop on an empty
    // stack yields "", which leaves it empty.
    fun push(r: String) { stackStr = (stack + r).joinToString("|") }
    fun pop() { stackStr = stack.dropLast(1).joinToString("|") }
    fun replaceTop(r: String) { stackStr = (stack.dropLast(1) + r).joinToString("|") }
    // Seed the starter songs once.
    LaunchedEffect(Unit) {
        // The flag is set only after seeding returns, so an interrupted seed runs again on the
        // next launch.
        if (!prefs.starterSongsDone) {
            val dao = gapp.db.learningSongs()
            // first() takes a single snapshot of the current rows, which lets the seeder see songs
            // that already exist.
            val existing = dao.observeAll().first()
            StarterSongs.seed(dao, existing, AppClock.now())
            prefs.starterSongsDone = true
        }
    }
    var calibrated by remember { mutableStateOf(prefs.calibrated) }
    var latencyMs by remember { mutableStateOf(prefs.latencyMs) }
    // Re-reads these prefs whenever the stack changes, so values saved by a screen such as
    // calibrate show up after popping back.
    LaunchedEffect(stackStr) { calibrated = prefs.calibrated; latencyMs = prefs.latencyMs }
    var micGranted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED
        )
    }
    // Remembers which route asked for the mic while the permission dialog is open.
    var pendingRoute by remember { mutableStateOf<String?>(null) }
    val micLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        micGranted = granted
        // The route that asked for the mic opens only once it is granted.
        if (granted) pendingRoute?.let { push(it) }
        // Cleared after every result, granted or not, so a later grant from the Home button does
        // not reopen an old route.
        pendingRoute = null
    }
    fun open(route: String) {
        // Routes in this set need RECORD_AUDIO. Opening one without the grant starts the
        // permission request instead of navigating.
        if (route in setOf(
                "tuner", "calibrate", "chord_changes", "fretboard_finder", "ear_gym",
                "sight_reading", "mistake_gym", "strum_trainer", "scale_runner", "boss_battle", "recorder",
            ) && !micGranted
        ) {
            pendingRoute = route
            micLauncher.launch(Manifest.permission.RECORD_AUDIO)
        } else push(route)
    }

    val sessions by gapp.db.sessions().observeAll().collectAsState(initial = emptyList())
    val cards by gapp.db.cards().observeAll().collectAsState(initial = emptyList())
    // today is recomputed only when now changes, which keeps the date current across midnight.
    val now = rememberNow(30_000L)
    val today = remember(now) { AppClock.today() }
    // Rebuilt only when the session list or the day changes. Each session is reduced to its day,
    // pillar and effective seconds.
    val stats = remember(sessions, today) {
        StatsEngine.compute(sessions.map { SessionRow(it.epochDay, it.pillar, it.effectiveSec) }, today)
    }
    val plan = remember(calibrated, stats) {
        Planner.plan(calibrated, stats, ModuleRegistry.all)
    }

    // A pending shared link opens a new learning song.
    val sharedUrl = SharedLinks.pending
    // Keyed on the link, so each new pending value triggers once. The top-of-stack check avoids
    // stacking a second learning/0.
    LaunchedEffect(sharedUrl) {
        if (sharedUrl != null && stack.lastOrNull() != "learning/0") {
            // Marks onboarding as done, so a shared link that arrives on first launch does not
            // leave onboarding to show again on the next start.
            prefs.onboarded = true
            push("learning/0")
        }
    }

    // Enabled only when a routed screen is showing. With an empty stack, back falls through to the
    // system and leaves the activity.
    BackHandler(enabled = stack.isNotEmpty()) {
        // Backing out of onboarding counts as finishing it, so it is not pushed again next launch.
        if (stack.lastOrNull() == "onboarding") prefs.onboarded = true
        pop()
    }

    // A non-empty stack draws only its top screen and returns early, so the tab Scaffold below is
    // skipped.
    stack.lastOrNull()?.let { route ->
        when {
            route == "tuner" -> TunerScreen(prefs, onBack = ::pop)
            route == "metronome" -> MetronomeScreen(prefs, onBack = ::pop)
            route == "calibrate" -> CalibrationScreen(prefs, onBack = ::pop)
            route == "status" -> StatusScreen(prefs, onBack = ::pop)
            route == "review" -> ReviewScreen(onBack = ::pop)
            route == "chords" -> ChordLibraryScreen(prefs, onBack = ::pop)
            route == "scales" -> ScalesScreen(prefs, onBack = ::pop)
            route == "circle" -> CircleOfFifthsScreen(prefs, onBack = ::pop, onChordBuilder = { push("chord_builder") })
            route == "caged" -> CagedScreen(prefs, onBack = ::pop)
            route == "chord_builder" -> ChordBuilderScreen(prefs, onBack = ::pop)
            route == "placement" -> PlacementScreen(prefs, onBack = ::pop)
            route == "chord_changes" -> ChordChangesScreen(prefs, onBack = ::pop)
            route == "ear_gym" -> EarGymScreen(prefs, onBack = ::pop)
            route == "fretboard_finder" -> FretboardFinderScreen(prefs, onBack = ::pop)
            route == "sight_reading" -> SightReadingScreen(prefs, onBack = ::pop)
            route == "mistake_gym" -> MistakeGymScreen(prefs, onBack = ::pop)
            route == "strum_trainer" -> StrumTrainerScreen(prefs, onBack = ::pop)
            route == "scale_runner" -> ScaleRunnerScreen(prefs, onBack = ::pop)
            route == "boss_battle" -> BossBattleScreen(prefs, onBack = ::pop)
            route == "recorder" -> RecorderScreen(prefs, onBack = ::pop)
            route == "companion" -> CompanionSettingsScreen(prefs, onBack = ::pop)
            route == "coach" -> CoachScreen(
                onBack = ::pop,
                onOpen = { push(it) },
                prefs = prefs,
            )
            route == "learning" -> LearningListScreen(
                onOpen = { push("learning/$it") },
                onNew = { push("learning/0") },
                onBack = ::pop,
            )
            // Numeric ids open that song and 0 opens a new one. A non-numeric id such as
            // learning/abc is popped in an effect, not during composition.
            route.startsWith("learning/") -> {
                val id = route.removePrefix("learning/").toLongOrNull()
                if (id == null) LaunchedEffect(route) { pop() }
                else LearningSongScreen(
                    songId = id,
                    prefs = prefs,
                    onReplace = { replaceTop("learning/$it") },
                    onBack = ::pop,
                    onOpenSong = ::pop,
                )
            }
            route == "progress" -> ProgressScreen(onBack = ::pop)
            route == "jammer" -> JammerScreen(prefs, onBack = ::pop)
            route == "songs" -> SongLibraryScreen(onOpenSong = { push("song/$it") }, onBack = ::pop)
            // The song id is passed as the raw text after the prefix, with no parsing.
            route.startsWith("song/") -> SongPlayerScreen(route.removePrefix("song/"), prefs, onBack = ::pop)
            route == "onboarding" -> OnboardingScreen(
                prefs,
                onOpen = { open(it) },
                onDone = ::pop,
            )
            route.startsWith("lessons/") -> {
                // Matches the enum constant name exactly, so lessons/foo finds no pillar and is
                // popped.
                val p = Pillar.entries.find { it.name == route.removePrefix("lessons/") }
                if (p == null) LaunchedEffect(route) { pop() } else LessonListScreen(p, onOpenLesson = { push("lesson/$it") }, onBack = ::pop)
            }
            route.startsWith("lesson/") -> {
                val id = route.removePrefix("lesson/")
                // Moving to another lesson swaps the top entry, while tools opened from a lesson
                // are pushed on top.
                LessonScreen(id, prefs, onOpenLesson = { replaceTop("lesson/$it") }, onBack = ::pop, onOpenTool = { push(it) })
            }
            else -> LaunchedEffect(route) { pop() } // unknown route: pop it
        }
        return
    }

    // Read once. A lookup failure or a null versionName both show "?".
    val version = remember {
        runCatching {
            @Suppress("DEPRECATION")
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        }.getOrNull() ?: "?"
    }
    val content = remember { ContentRepo.get(ctx) }
    val lessonIds = remember(cards) { cards.map { it.lessonId }.toSet() }
    // Counts cards due at or before now, and refreshes as now advances.
    val dueCount = remember(cards, now) { cards.count { it.dueMs <= now } }
    Scaffold(
        bottomBar = {
            NavigationBar(containerColor = Tokens.card) {
                Tab.entries.forEach { t ->
                    NavigationBarItem(
                        selected = tab == t.name,
                        onClick = { tab = t.name },
                        modifier = Modifier.testTag("tab:" + t.name),
                        icon = { Text(t.icon, fontSize = 20.sp) },
                        label = { Text(t.label, fontSize = 11.sp) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedTextColor = Tokens.amber,
                            indicatorColor = Tokens.bg,
                            unselectedTextColor = Tokens.muted,
                        ),
                    )
                }
            }
        },
        containerColor = Tokens.bg,
    ) { pad ->
        Box(Modifier.fillMaxSize()) {
            // tab holds the enum name so it fits rememberSaveable. It is only ever set from Tab
            // entries.
            when (Tab.valueOf(tab)) {
                // Home's main button goes through open, so the planned route still passes mic
                // gating.
                Tab.Home -> HomeTab(
                    stats, plan, micGranted, pad,
                    onGo = { open(plan.goRoute) }, onTile = { open(it) },
                    onGrantMic = { micLauncher.launch(Manifest.permission.RECORD_AUDIO) },
                )
                Tab.Learn -> LearnTab(stats, content, lessonIds, dueCount, pad, onOpen = { open(it) })
                Tab.Practice -> PracticeTab(stats, pad, onOpen = { open(it) })
                Tab.Tools -> ToolsTab(stats, pad, onOpen = { open(it) })
                Tab.Me -> MeTab(stats, version, latencyMs, pad, onNav = { open(it) })
            }
        }
    }
}
