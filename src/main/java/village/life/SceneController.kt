package village.life

import rs.lib.mp.gl.actor.BaseActor

/**
 * The part's scene control: on detach it ends the scripts still running on the actors of the
 * part's container, so none of them runs on a detached part.
 */
class SceneController(private val part: LifePart) {
    var cancelCount = 0
        private set

    fun detach() {
        // Iterates over a copy, so the loop is unaffected if a cancel changes the container's
        // children.
        for (child in ArrayList(part.container.children)) {
            val actor = child as? BaseActor ?: continue
            val script = actor.script ?: continue
            if (!script.isFinished) {
                script.cancel()
                cancelCount++
            }
        }
    }
}
