package village

import app.DebugFlags
import rs.lib.mp.pixi.DisplayObject
import village.life.LifePart
import village.life.VillageLandscape
import yo.host.LandscapeHost

/**
 * The start: runs the village part on the stand-in host and reads one command per line.
 * `--debug` turns the debug flags on, so the scripts trace their commands and animations.
 */
fun main(args: Array<String>) {
    if ("--debug" in args) {
        DebugFlags.isDebug = true
        DebugFlags.isScriptDebug = true
    }
    val landscape = VillageLandscape()
    val host = LandscapeHost(landscape)
    val part = landscape.createLifePart()
    host.start(part)
    val input = System.`in`.bufferedReader()
    while (!part.isDisposed) {
        val line = input.readLine() ?: break
        try {
            runCommand(host, part, line.trim())
        } catch (e: IllegalArgumentException) {
            println("? ${e.message}")
        }
    }
    if (!part.isDisposed) host.dispose()
}

private fun runCommand(host: LandscapeHost, part: LifePart, line: String) {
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
        "quit" -> host.dispose()
        else -> {
            require(words.size == 1) { "unknown command: $line" }
            if (!host.specialEvent(words[0])) println("refused: ${words[0]}")
        }
    }
}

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
