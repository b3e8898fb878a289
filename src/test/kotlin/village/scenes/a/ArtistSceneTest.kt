/*
 * Runs the grandpa's artist scenes in a test village and checks them through the logged commands.
 * states() pulls the grandpa's setState commands from the log. assertPainted checks one picture's
 * steps from them: six paint clips in order, an idle clip only directly before its matching paint
 * clip, and the finish after the last paint. The tests cover the summer tree, the Mona Lisa with
 * the posing grandma, the share of idle clips over many runs, and portraits started directly. The
 * village runs 1 s before each test.
 */
package village.scenes.a

import app.grandpa.GrandpaArtist
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import village.TestVillage

class ArtistSceneTest {
    private val village = TestVillage().also { it.wait(1f) }

    @AfterEach
    fun tearDown() = village.close()

    /** The grandpa's commands from line [from] on, without the idle EndBehavior. */
    private fun states(from: Int = 0) = village.lines.drop(from).filter { it.startsWith("===grandpa.setState") && !it.endsWith("\"EndBehavior\"") }
        .map { it.substringAfter("setState ").trim('"') }

    /** The paint steps in order, each idle clip only right before its own paint clip. */
    private fun assertPainted(picture: String, states: List<String>): Int {
        // Strips "action(artist/<picture>/" and the closing parenthesis, leaving names such as
        // "paint_3" or "idle_3".
        val steps = states.filter { it.startsWith("action(artist/$picture/") }.map { it.removePrefix("action(artist/$picture/").trimEnd(')') }
        assertEquals((1..6).map { "paint_$it" }, steps.filter { it.startsWith("paint") })
        // For "idle_3", the next step must be "paint_3".
        steps.forEachIndexed { i, s -> if (s.startsWith("idle_")) assertEquals("paint_" + s.removePrefix("idle_"), steps[i + 1]) }
        assertTrue(states.indexOf("action(artist/$picture/finish)") > states.indexOf("action(artist/$picture/paint_6)"))
        // The repeated-run test adds up this idle count.
        return steps.count { it.startsWith("idle") }
    }

    @Test
    fun artistPaintsTheSummerTreeAndGoesHome() {
        assertTrue(village.event("artist"))
        val s = village.scene as GrandpaArtist
        village.waitUntil(60f) { states().contains("action(artist/start)") }
        // The easel stands 40% of the way from node 2 toward node 0.
        val p0 = s.pathMap.getNode(0).getPosition()
        val p2 = s.pathMap.getNode(2).getPosition()
        // A 40% lerp: with node 2 at x 100 and node 0 at x 200, he must stand at x 140, within 1.
        assertEquals(p2.data[0] + 0.4f * (p0.data[0] - p2.data[0]), village.grandpa.getWorldX(), 1f)
        assertEquals(p2.data[1] + 0.4f * (p0.data[1] - p2.data[1]), village.grandpa.getWorldZ(), 1f)
        village.waitUntil(120f) { s.isFinished }
        assertPainted("summer_tree", states())
        val clips = village.trace("grandpa")
        // He walks with his easel and goes in with the picture.
        assertTrue(clips.any { it.contains("> \"artist/walk\"") || it.contains("> \"artist/summer_tree/walk2\"") })
        assertTrue(clips.any { it.contains("> \"artist/summer_tree/home_in\"") })
        assertFalse(village.grandpa.isVisible())
        // After the first scene has ended, a second event still starts a new artist scene.
        assertTrue(village.event("artist"))
        assertTrue(village.scene is GrandpaArtist)
    }

    @Test
    fun anIdleClipPrecedesAboutOnePaintStepInThree() {
        var idles = 0
        // 12 runs of six paint steps give 72; one idle in three would be 24, and 8..40 allows for
        // the spread between runs.
        repeat(12) {
            // Each run checks only the lines logged from its own start.
            val from = village.lines.size
            village.runScene("artist")
            idles += assertPainted("summer_tree", states(from))
        }
        assertTrue(idles in 8..40, "$idles idle clips in 72 paint steps")
    }

    @Test
    fun monaLisaPaintsTheGrandmaWhileSheHoldsThePose() {
        val grandma = village.part.grandmaActor.companion
        assertTrue(village.event("mona"))
        village.waitUntil(120f) { village.scene is GrandpaArtist }
        assertTrue(grandma.isPosing())
        val s = village.scene!!
        village.waitUntil(300f) { s.isFinished }
        val states = states()
        // He reaches node 9 before node 7, and node 7 before the Mona Lisa starts.
        assertTrue(states.indexOf("move(9)") in 0 until states.indexOf("move(7)"))
        assertTrue(states.indexOf("move(7)") < states.indexOf("action(artist/monalisa/start)"))
        assertPainted("monalisa", states)
        assertTrue(village.trace("grandpa").any { it.contains("> \"artist/monalisa/home_in\"") })
        // She leaves her pose only once he has finished, and both go home.
        village.waitUntil(120f) { grandma.isAvailable() }
        // The grandma's "pose/end" clip must come later in the log than his finish command.
        val finish = village.lines.indexOfFirst { it.endsWith("\"action(artist/monalisa/finish)\"") }
        assertTrue(village.lines.indexOfFirst { it.contains("> \"pose/end\"") } > finish)
        assertFalse(village.grandpa.isVisible() || village.part.grandmaActor.isVisible())
        assertTrue(village.event("mona"))
        village.waitUntil(120f) { village.scene is GrandpaArtist }
    }

    @Test
    fun aPortraitWithoutReplyIsTheTreeWithoutFlag2AndTheMonaLisaWithIt() {
        // A second argument of 0 gives the summer tree.
        village.grandpa.paintPortrait(1, 0)
        var s = village.scene!!
        village.waitUntil(120f) { s.isFinished }
        assertPainted("summer_tree", states())
        val from = village.lines.size
        // A second argument of 2 gives the Mona Lisa, reached through node 7 as in the "mona"
        // event.
        village.grandpa.paintPortrait(1, 2)
        s = village.scene!!
        village.waitUntil(120f) { s.isFinished }
        val states = states(from)
        assertTrue(states.indexOf("move(7)") in 0 until states.indexOf("action(artist/monalisa/start)"))
        assertPainted("monalisa", states)
    }
}
