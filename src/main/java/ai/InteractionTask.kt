package ai

import app.grandpa.GrandpaArtist
import scripts.CompanionScript
import village.life.ScriptBase

/**
 * Keeps an interaction with another actor's script going while the scene runs: the partner
 * holds its part (the grandma her pose) until the partner is done or the task is stopped,
 * which releases it. The artist's part is the portrait: on the task's first tick, after his
 * walk to the easel, it queues the Mona Lisa (start, six paint steps each preceded about one
 * time in three by its idle clip, finish); he stops the task when his queue runs dry.
 */
class InteractionTask(scene: ScriptBase, val partner: ScriptBase, val mode: AiTask.Mode) : AiTask(scene) {
    private var partQueued = false

    override fun onStart() {
        (partner as? CompanionScript)?.hold(this)
    }

    private fun queuePortrait(artist: GrandpaArtist) {
        artist.addCmd(artist.ArtistAction("artist/monalisa/start"))
        for (i in 0 until 6) {
            if (artist.randomizer.nextInt(3) == 0) {
                artist.addCmd(artist.ArtistAction(GrandpaArtist.monalisaIdleAnims[i]))
            }
            artist.addCmd(artist.ArtistAction(GrandpaArtist.monalisaPaintAnims[i]))
        }
        artist.addCmd(artist.ArtistAction("artist/monalisa/finish"))
    }

    override fun onTick() {
        if (!partQueued) {
            partQueued = true
            (scene as? GrandpaArtist)?.let { queuePortrait(it) }
        }
        val companion = partner as? CompanionScript
        if (partner.isFinished || (companion != null && !companion.isPosing())) {
            finish()
        }
    }

    override fun onStop() {
        (partner as? CompanionScript)?.endPose()
    }
}
