package village.scenes.b

import app.grandpa.PlaySceneBase
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import village.TestVillage

/** The grandpa's commands in the trace, in order, without the EndBehavior steps. */
fun TestVillage.commands(): List<String> = trace("grandpa")
    .filter { it.startsWith("===grandpa.setState") && !it.endsWith("\"EndBehavior\"") }
    .map { it.substringAfter("setState \"").removeSuffix("\"") }

/**
 * Runs the event to its end again and again until [enough] holds for the runs' commands; [watch]
 * looks on at each step.
 */
fun TestVillage.runsUntil(
    event: String,
    maxRuns: Int,
    watch: () -> Unit = {},
    enough: (List<List<String>>) -> Boolean
): List<List<String>> {
    val runs = ArrayList<List<String>>()
    while (!enough(runs)) {
        // The limit is checked before each run, so at most maxRuns scenes are played before this
        // throws.
        check(runs.size < maxRuns) { "not seen in $maxRuns runs of $event" }
        // The trace keeps every earlier run, so only what comes after this count belongs to the
        // new scene.
        val from = commands().size
        check(event(event))
        val scene = checkNotNull(scene)
        // watch is called on every step, before the finished check.
        waitUntil(600f) { watch(); scene.isFinished }
        runs.add(commands().drop(from))
    }
    return runs
}

/**
 * Runs a sit-and-stay event, lets it rain 20 s in and checks that he speaks, gets up and walks
 * home at once; returns the ended scene.
 */
fun TestVillage.endInRain(event: String): PlaySceneBase {
    check(event(event))
    val scene = checkNotNull(scene)
    wait(20f)
    host.setRain(true)
    waitUntil(40f) { scene.isFinished }
    val cmds = commands()
    // The slice runs from the first SpeakBehavior to the first move(2), so all three must come
    // back to back.
    assertEquals(listOf("SpeakBehavior", "getup", "move(2)"), cmds.subList(cmds.indexOf("SpeakBehavior"), cmds.indexOf("move(2)") + 1))
    // 20 s before the rain plus at most 40 s of waiting.
    assertTrue(scene.getElapsedTime() < 60f)
    return scene
}
