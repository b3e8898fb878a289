package hh

import landscape.LandscapeView
import rs.lib.mp.gl.actor.ActorScript
import village.life.VillageActor
import village.life.VillageLandscape
import village.life.dog.DogScript

/**
 * The dog. Its [DogScript] stays on it; walks, the test and the fetch game are states of it.
 */
class DogActor(landscapeView: LandscapeView, private val route: List<Int>) : VillageActor(landscapeView, "dog") {
    val dogScript: DogScript?
        get() = script as? DogScript

    override fun createRestScript(): ActorScript = DogScript(this, route)

    private fun ensureScript(): DogScript {
        val s = dogScript
        // A finished script is replaced by a fresh rest script. The cast holds because
        // createRestScript builds a DogScript.
        if (s != null && !s.isFinished) return s
        return rest() as DogScript
    }

    override fun startWalk() {
        ensureScript().requestState(DogScript.STATE_WALK)
    }

    override fun runTest() {
        ensureScript().requestState(DogScript.STATE_TEST)
    }

    fun requestState(value: Int) {
        ensureScript().requestState(value)
    }

    /**
     * On stage: visible, opaque enough and not away in the kennel.
     */
    fun isOnStage(): Boolean {
        val s = dogScript ?: return false
        // Alpha 0 counts as off stage even while the dog is visible.
        return isVisible() && content.alpha > 0f && s.stateId() != DogScript.STATE_AWAY
    }

    /**
     * Runs the block once the dog is on stage and has nothing left to do, unless the grandpa's
     * scene that asked for it (the fetch game) has ended by then.
     */
    fun whenReady(block: () -> Unit) {
        ensureScript()
        // The grandpa's script is captured now, when asked, and not when the dog becomes ready.
        val scene = (landscapeView.getLandscape() as VillageLandscape).getLifePart().grandpaActor.script
        // scene?.isFinished != true also holds when no scene was captured, so the block then runs.
        whenTrue({ isOnStage() && isIdle() }) { if (scene?.isFinished != true) block() }
    }
}
