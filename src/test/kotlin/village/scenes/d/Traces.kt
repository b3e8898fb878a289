package village.scenes.d

import village.TestVillage

/** The actor's commands in order, without the EndBehavior steps between them. */
fun TestVillage.cmds(actor: String = "grandpa") = trace(actor).filter { it.startsWith("===$actor.setState") }
    .map { it.substringAfter('"').removeSuffix("\"") }.filter { it != "EndBehavior" }

/** The clips started on the track, in order. */
fun TestVillage.clips(track: Int, actor: String = "grandpa") = trace(actor)
    .mapNotNull { Regex("tr$track: \".*?\" > \"(.+?)\"").find(it)?.groupValues?.get(1) }
