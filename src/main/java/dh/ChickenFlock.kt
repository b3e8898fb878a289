package dh

import landscape.LandscapeStage
import path.PathGraph
import rs.core.log
import threading.ThreadController
import kotlin.random.Random

/**
 * The chicken flock of the yard. The chickens wander around the chicken yard on the stage's
 * clock; [feed] calls them to a path node, where they peck for a while. In winter they stay in
 * the coop.
 */
class ChickenFlock(private val stage: LandscapeStage, count: Int = 6) {
    class Chicken(val index: Int, var x: Float, var z: Float) {
        var targetX = x
        var targetZ = z
        var pecking = 0L
    }

    val chickens: List<Chicken>
    /**
     * The fixed seed gives every flock the same sequence of random choices.
     */
    private val random = Random(17)
    private var timer: ThreadController.Timer? = null
    private val paths = PathGraph.village

    var isStarted = false
        private set
    var isInCoop = false
        private set
    var feedCount = 0
        private set

    init {
        val home = paths.getNode(YARD_NODE).getPosition()
        // Spreads the chickens in x around the yard node. Six chickens sit at -30, -18, -6, 6, 18
        // and 30, and odd indexes sit 10 further in z.
        chickens = List(count) { Chicken(it, home.data[0] + it * 12f - 30f, home.data[1] + (it % 2) * 10f) }
    }

    fun start() {
        // A second start is ignored, so only one timer chain runs.
        if (isStarted) return
        isStarted = true
        update()
        schedule()
    }

    /**
     * Follows the season: the flock goes into the coop in winter and out otherwise.
     */
    fun update() {
        // The season is read only here, and start() calls this once.
        val inCoop = stage.model.season.value == "winter"
        if (inCoop != isInCoop) {
            isInCoop = inCoop
            log("ChickenFlock: " + if (inCoop) "into the coop" else "out in the yard")
        }
    }

    /**
     * Calls the chickens to the node; they peck there for a few seconds.
     */
    fun feed(node: Int) {
        feedCount++
        val p = paths.getNode(node).getPosition()
        for (c in chickens) {
            // Each chicken is scattered within ±30 in x and ±15 in z of the node, so the flock
            // does not stack on one point.
            c.targetX = p.data[0] + random.nextFloat() * 60f - 30f
            c.targetZ = p.data[1] + random.nextFloat() * 30f - 15f
            // Counted down only after the chicken arrives: 6000 / 200 = 30 steps of pecking.
            c.pecking = FEED_MS
        }
        log("ChickenFlock.feed($node)")
    }

    fun detach() {
        val t = timer
        // Clears a step not yet fired; a step already running is stopped by the isStarted check.
        if (t != null) stage.threadController.clearTimeout(t)
        timer = null
        isStarted = false
    }

    private fun schedule() {
        // A one-shot timer; each step schedules the next one.
        timer = stage.threadController.setTimeout({ step() }, STEP_MS)
    }

    private fun step() {
        // A step arriving after detach neither moves the chickens nor reschedules.
        if (!isStarted) return
        // In the coop positions freeze, but the timer keeps running.
        if (!isInCoop) {
            val yard = paths.getNode(YARD_NODE).getPosition()
            for (c in chickens) {
                val dx = c.targetX - c.x
                val dz = c.targetZ - c.z
                val d = kotlin.math.sqrt(dx * dx + dz * dz)
                // 40 units/s over 200 ms gives 8 units per step.
                val stepLen = SPEED * STEP_MS / 1000f
                if (d > stepLen) {
                    c.x += dx / d * stepLen
                    c.z += dz / d * stepLen
                } else {
                    c.x = c.targetX
                    c.z = c.targetZ
                    if (c.pecking > 0) {
                        c.pecking -= STEP_MS
                    } else if (random.nextFloat() < 0.1f) {
                        c.targetX = yard.data[0] + random.nextFloat() * 120f - 60f
                        c.targetZ = yard.data[1] + random.nextFloat() * 60f - 30f
                    }
                }
            }
        }
        schedule()
    }

    companion object {
        const val YARD_NODE = 25
        const val STEP_MS = 200L
        const val FEED_MS = 6000L
        const val SPEED = 40f
    }
}
