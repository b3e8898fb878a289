package village

import app.DebugFlags
import app.grandpa.PlaySceneBase
import rs.core.LogOutput
import village.life.LifePart
import village.life.VillageLandscape
import yo.host.LandscapeHost

/**
 * The program as the start builds it: the real LifePart on the stand-in host, preloaded, inited
 * and attached, with the debug flags on and the log lines kept in [lines].
 */
class TestVillage(season: String = "summer", debug: Boolean = true, attach: Boolean = true) {
    val landscape = VillageLandscape(season)
    val host = LandscapeHost(landscape)
    val part: LifePart = landscape.createLifePart()
    val lines = ArrayList<String>()

    init {
        // The debug flags are global; close resets isDebug and isScriptDebug, while testMode and
        // snowmanTest are forced off here.
        DebugFlags.isDebug = debug
        DebugFlags.isScriptDebug = debug
        DebugFlags.testMode = false
        DebugFlags.snowmanTest = false
        // Keeps every log line for the traces; close puts the println sink back.
        LogOutput.sink = { lines.add(it) }
        if (attach) host.start(part)
    }

    val grandpa get() = part.grandpaActor

    /** The grandpa's running scene, if any. */
    val scene: PlaySceneBase? get() = grandpa.script as? PlaySceneBase

    fun event(name: String): Boolean = host.specialEvent(name)

    fun wait(seconds: Float) {
        host.advanceSeconds(seconds)
    }

    /** Advances until the condition holds; fails after [maxSeconds] of game time. */
    fun waitUntil(maxSeconds: Float, condition: () -> Boolean) {
        var waited = 0f
        while (!condition()) {
            // Checked before each 100 ms step, so 600 s allows about 6000 steps.
            check(waited < maxSeconds) { "condition not met after $maxSeconds s" }
            host.advance(100)
            waited += 0.1f
        }
    }

    /** Runs the event and waits until the grandpa's scene has ended; returns that scene. */
    fun runScene(name: String, maxSeconds: Float = 600f): PlaySceneBase {
        check(event(name)) { "event $name refused" }
        // Captured once, so the wait follows this scene even if the grandpa starts another.
        val s = checkNotNull(scene) { "no scene runs after $name" }
        waitUntil(maxSeconds) { s.isFinished }
        return s
    }

    /** The trace lines of one actor: its commands and clips. */
    fun trace(actor: String) = lines.filter { it.startsWith("===$actor.") || it.startsWith("===  $actor:") }

    fun close() {
        // Skips disposing when the test has already disposed the part.
        if (!part.isDisposed) host.dispose()
        LogOutput.sink = { println(it) }
        DebugFlags.isDebug = false
        DebugFlags.isScriptDebug = false
    }
}
