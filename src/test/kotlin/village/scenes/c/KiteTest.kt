/*
 * Runs the kite scene with wind and follows it from start to end. The test checks, in order, the
 * four props attached to the grandpa, the intro commands, the rope joints paying out, the wind and
 * the hand pinning the rope while he runs, and finally the roll-up and the walk home. Everything
 * is read through the trace, the physics world and the scene's sprite points.
 */
package village.scenes.c

import app.grandpa.GrandpaKiteScene
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import physics.PhysicsApi
import rs.lib.mp.pixi.Convex
import rs.lib.mp.pixi.Path
import village.TestVillage
import yo.lib.mp.gl.landscape.actor.LandscapeActor

class KiteTest {
    private val v = TestVillage()

    @AfterEach
    fun tearDown() = v.close()

    /**
     * Each trace line is cut to the behavior name between its quotes.
     */
    private fun commands() = v.trace("grandpa").filter { it.startsWith("===grandpa.setState") && !it.contains("EndBehavior") }
        .map { it.substringAfter('"').trimEnd('"') }

    @Test
    fun kiteComesOutSitsFliesRunsAndGoesHome() {
        // The wind is set before the event starts; the world's wind strength is later expected to
        // be this value times 50, that is 200.
        v.host.setWindSpeed(4f)
        assertTrue(v.event("kite"))
        val s = v.scene as GrandpaKiteScene
        // The children that are LandscapeActor are taken, in order, as the kite, the rope and the
        // two tails.
        val props = v.grandpa.children.filterIsInstance<LandscapeActor>()
        assertEquals(4, props.size)
        val (kite, rope, tail1, tail2) = props
        v.wait(0.2f)
        // Only the texture name after its last slash is compared.
        assertEquals("rhomb_classic", (kite.content as Convex).texture!!.name.substringAfterLast('/'))
        assertEquals("rope1", (tail1.content as Path).texture!!.name.substringAfterLast('/'))
        assertEquals("rope2", (tail2.content as Path).texture!!.name.substringAfterLast('/'))

        // He comes out of the house before the intro, which he plays where everyone sees him.
        v.waitUntil(30f) { s.cmdType.simpleName == "UnrollAction" }
        assertEquals(listOf("ComeOut", "WaitBehavior", "Sit", "showKite", "Stand", "Look", "unroll"), commands())
        assertTrue(v.grandpa.isVisible() && kite.isVisible() && rope.isVisible())

        // The rope pays out over 5 s: joint length factors 0 to 1.
        val world = PhysicsApi.box2d.world
        // The filter runs again on each call, so it always sees the live joints whose bodyA
        // belongs to the rope.
        val ropeJoints = { world.joints.values.filter { it.bodyA in rope.physicsBody } }
        assertEquals(14, ropeJoints().size)
        // At 2.5 s of the 5 s payout, each length factor is near 0.5 (within 0.05); after 5.5 s in
        // total it is exactly 1.
        v.wait(2.5f)
        ropeJoints().forEach { assertEquals(0.5f, it.lengthFactor, 0.05f) }
        v.wait(3f)
        ropeJoints().forEach { assertEquals(1f, it.lengthFactor) }

        // While he runs the wind pushes the kite and the rope's first point follows the hand.
        v.waitUntil(30f) { commands().last() == "move(9)" }
        v.wait(1f)
        assertEquals(4f * 50f, world.windStrength)
        val hand = s.sprite.getPoint("object_l")
        val first = world.bodies[rope.physicsBody[0]]!!
        // The first rope body sits on the hand's object_l point, within 0.001 on both axes.
        assertEquals(hand.data[0], first.x, 0.001f)
        assertEquals(hand.data[1], first.y, 0.001f)
        assertTrue(world.bodies[kite.physicsBody[0]]!!.torque != 0f)

        // After 18 s he rolls the rope up, the kite settles back to the hand, and he goes home.
        v.waitUntil(60f) { commands().let { "rollUp" in it && it.last() != "rollUp" } }
        assertTrue(rope.physicsBody.isEmpty() && kite.physicsBody.isEmpty() && !rope.isVisible())
        val center = s.sprite.getPoint("center_obj")
        assertEquals(center.data[0], kite.worldX, 1f)
        assertEquals(center.data[1], kite.worldY, 1f)
        v.waitUntil(60f) { s.isFinished }
        val cmds = commands()
        // The run moves are the commands between unroll and the walk home.
        val runs = cmds.subList(cmds.indexOf("unroll") + 1, cmds.indexOf("move(2)"))
        assertTrue(runs.containsAll(listOf("move(9)", "move(3)")))
        assertEquals(listOf("move(2)", "rollUp", "WaitBehavior", "Idle", "FinishBehavior"), cmds.takeLast(5))
        assertTrue(s.getElapsedTime() > 18f)
        // All four props are disposed when the scene ends.
        assertTrue(props.all { it.isDisposed })
        assertFalse(v.grandpa.isVisible())
        assertTrue(v.grandpa.isIdle())
        assertTrue(v.event("kite"))
        assertNotSame(s, v.scene)
    }
}
