package behavior

import app.grandpa.PlaySceneBase

/**
 * Waits until the clip on the main track has ended, and at least the scene's start delay.
 */
class WaitBehavior : Behavior() {
    private var waited = 0f

    override fun update(dt: Float) {
        waited += dt
        // Scripts that are not a PlaySceneBase have no delay, so the track is followed from the
        // first update.
        if (waited >= ((script as? PlaySceneBase)?.startDelay ?: 0f)) updateTrack(0, dt)
    }
}
