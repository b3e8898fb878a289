// Stand-in for the host: the driver that runs a LandscapePart on a landscape with the simulated clock (used by the start program and tests).
package yo.host

import app.Platform
import jc.LandscapePart
import landscape.Landscape
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.InteractionEvent
import rs.lib.mp.pixi.ValueEvent
import task.Task
import threading.ThreadController

/**
 * Runs one part: [start] (= [preload], [init], [attach]), then [advance] moves game time in
 * frames of [frameMs]: the clock passes (due timers run), the model time follows, and the part's
 * container is ticked, which ticks every actor and its script. While paused nothing moves.
 */
class LandscapeHost(val landscape: Landscape, seed: Int = 1) {
    val clock: ThreadController = landscape.threadController
    var frameMs: Long = 33L
    var part: LandscapePart? = null
        private set
    var isPaused = false
        private set
    var frameCount = 0L
        private set

    /** Simulated time since the host started, in ms. */
    val now: Long get() = clock.now

    init {
        ThreadController.current = clock
        Platform.setSeed(seed)
        landscape.syncTime()
    }

    private fun requirePart(): LandscapePart = checkNotNull(part) { "no part: call preload(part) or start(part) first" }

    /** Preloads the part; runs frames until its task is done (at most [timeoutMs] of game time). */
    fun preload(part: LandscapePart, timeoutMs: Long = 60_000L): Task {
        check(this.part == null || this.part === part) { "the host already runs another part" }
        check(part.landscape === landscape) { "the part belongs to another landscape" }
        this.part = part
        val task = part.preload()
        var waited = 0L
        while (!task.isDone && waited < timeoutMs) {
            step(frameMs, task)
            waited += frameMs
        }
        check(task.isFinished) { "preload of ${part.path} did not finish: $task" }
        return task
    }

    fun init() = requirePart().init()

    fun attach() = requirePart().attach()

    /** preload + init + attach, then the first frame (what attach scheduled, such as skeleton loads, runs). */
    fun start(part: LandscapePart) {
        preload(part)
        init()
        attach()
        advance(frameMs)
    }

    /** Advances [ms] of game time in frames; returns the time that passed (0 while paused). */
    fun advance(ms: Long): Long {
        require(ms >= 0) { "negative time $ms" }
        if (isPaused) return 0L
        var left = ms
        while (left > 0) {
            val dt = minOf(frameMs, left)
            step(dt, null)
            left -= dt
        }
        return ms
    }

    fun advanceSeconds(seconds: Float): Long = advance((seconds * 1000f).toLong())

    private fun step(dt: Long, preloadTask: Task?) {
        clock.advanceTo(clock.now + dt)
        landscape.syncTime()
        preloadTask?.tick()
        val p = part
        if (p != null && p.isAttached && !p.isDisposed) p.container.tick(dt)
        landscape.view.renderer.renderFrame()
        frameCount++
    }

    fun keyEvent(keyCode: Int, action: Int = 0) = requirePart().keyEvent(ValueEvent(action, keyCode))

    fun specialEvent(name: String): Boolean = requirePart().specialEvent(name)

    /** A tap on [target]: the event goes to its tap signal; a disposed object is not tapped. */
    fun tap(target: DisplayObject) {
        if (target.isDisposed) return
        target.onTap.dispatch(InteractionEvent(target))
    }

    /** A display object of the part by name (searched through the whole tree), or null. */
    fun find(name: String): DisplayObject? = requirePart().container.getChildByNameOrNullRecursive(name)

    fun setPaused(paused: Boolean) {
        isPaused = paused
        requirePart().setPaused(paused)
    }

    fun setWindSpeed(speed: Float) = landscape.setWindSpeed(speed)

    fun setRain(on: Boolean) = landscape.setRain(on)

    fun setSeason(name: String) = landscape.setSeason(name)

    fun detach() = requirePart().detach()

    /** Detaches and disposes the part; timers still pending are dropped. */
    fun dispose() {
        val p = requirePart()
        if (!p.isDisposed) p.dispose()
        clock.cancelAll()
        if (ThreadController.current === clock) ThreadController.current = null
    }
}
