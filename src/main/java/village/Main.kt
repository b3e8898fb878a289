package village

import app.DebugFlags
import java.util.Locale
import rs.lib.mp.gl.actor.GlActor
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineObject
import village.life.LifePart
import village.life.VillageLandscape
import yo.host.LandscapeHost

/**
 * The start: runs the village part on the stand-in host and reads one command per line.
 * `--debug` turns the debug flags on, so the scripts trace their commands and animations.
 */
fun main(args: Array<String>) {
    // Both flags go on together, so the scripts trace their commands and animations.
    if ("--debug" in args) {
        DebugFlags.isDebug = true
        DebugFlags.isScriptDebug = true
    }
    val landscape = VillageLandscape()
    val host = LandscapeHost(landscape)
    val part = landscape.createLifePart()
    host.start(part)
    val input = System.`in`.bufferedReader()
    // The loop ends on "quit", which disposes the part, or when input runs out.
    while (!part.isDisposed) {
        val line = input.readLine() ?: break
        try {
            runCommand(host, part, line.trim())
        } catch (e: IllegalArgumentException) {
            println("? ${e.message}")
        }
    }
    // Input can end without "quit", and then the host is still running and must be disposed.
    if (!part.isDisposed) host.dispose()
}

private fun runCommand(host: LandscapeHost, part: LifePart, line: String) {
    // After trimming, a blank line splits to a single "" and is skipped.
    val words = line.split(Regex("\\s+"))
    val arg = words.getOrNull(1)
    when (words[0]) {
        "" -> return
        "key" -> host.keyEvent(number(arg).toInt())
        "click" -> host.tap(tapTarget(part, arg))
        "wind" -> host.setWindSpeed(number(arg))
        "rain" -> host.setRain(onOff(arg))
        "season" -> host.setSeason(requireNotNull(arg) { "season needs a name" })
        "wait" -> host.advanceSeconds(number(arg))
        "pause" -> host.setPaused(true)
        "resume" -> host.setPaused(false)
        "look" -> look(part.container)
        "quit" -> host.dispose()
        else -> {
            // A word that is not a command goes to the host as a special event, and only when it
            // stands alone.
            require(words.size == 1) { "unknown command: $line" }
            if (!host.specialEvent(words[0])) println("refused: ${words[0]}")
        }
    }
}

/**
 * Prints what the renderer would draw now: each actor showing a loaded skeleton, in draw order
 * through the whole tree, with its world x and z, direction, skin and the clip, alpha and time
 * scale of each busy track. One that is not drawn now (hidden, or in a hidden container, such as
 * the grandpa and the grandma resting in the house) is marked hidden.
 */
private fun look(c: Container, drawn: Boolean = true) {
    for (d in c.children) {
        // A hidden container hides everything below it, so visibility is carried down the tree.
        val shown = drawn && d.isVisible
        val spine = (d as? GlActor)?.content as? SpineObject
        if (spine != null && spine.isLoaded) {
            val tracks = spine.state.tracks.withIndex().joinToString("") { (i, e) ->
                if (e == null || e.animationName == SpineAnimationState.EMPTY) ""
                else " | tr$i ${e.animationName} alpha=${f(e.alpha)} ts=${f(e.timeScale)}"
            }
            // Marked hidden if any container above it, the actor or the spine itself is not
            // visible.
            val hidden = if (shown && spine.isVisible) "" else " hidden"
            println("${d.name}$hidden x=${f(d.worldX)} z=${f(d.worldZ)} dir=${d.direction} skin=${spine.skeleton.skin}$tracks")
        }
        // Every container is searched, whether it holds a skeleton or not.
        if (d is Container) look(d, shown)
    }
}

/** Two decimals; + 0f turns -0.0 into 0.0. */
private fun f(v: Float) = String.format(Locale.ROOT, "%.2f", v + 0f)

/**
 * "wait x" or a bare "wait" throws, e.g. "a number is needed, not x".
 */
private fun number(arg: String?): Float =
    requireNotNull(arg?.toFloatOrNull()) { "a number is needed, not ${arg ?: "nothing"}" }

private fun onOff(arg: String?): Boolean = when (arg) {
    "on" -> true
    "off" -> false
    else -> throw IllegalArgumentException("rain on or rain off, not ${arg ?: "nothing"}")
}

private fun tapTarget(part: LifePart, name: String?): DisplayObject = when (name) {
    "grandpa" -> part.grandpaActor
    "grandma" -> part.grandmaActor
    "horse" -> part.horseActor
    else -> throw IllegalArgumentException("click grandpa, grandma or horse, not ${name ?: "nothing"}")
}
