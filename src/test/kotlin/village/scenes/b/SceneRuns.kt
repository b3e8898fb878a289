package village.scenes.b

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
        check(runs.size < maxRuns) { "not seen in $maxRuns runs of $event" }
        val from = commands().size
        check(event(event))
        val scene = checkNotNull(scene)
        waitUntil(600f) { watch(); scene.isFinished }
        runs.add(commands().drop(from))
    }
    return runs
}
