/*
 * Runs village actors through their walks, test routines, horse scenarios, the dog's fetch-game
 * states and the tractor and milking scenes. Most checks start events, poll until the actors are
 * idle, then compare the move and play commands each actor logged and where it ended up.
 */
package village.life

import nh.HorseActor
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import scripts.CompanionScript
import sh.TractorActor
import village.TestVillage
import village.life.dog.DogScript
import kotlin.math.hypot

class VillageActorsTest {
    /**
     * JUnit makes a new instance for each test by default, so every test gets a freshly attached
     * village.
     */
    private val v = TestVillage()
    private val part = v.part

    @AfterEach
    fun tearDown() = v.close()

    /** The actor's commands, without the queue's own steps. */
    private fun cmds(actor: String) = v.trace(actor).filter { it.startsWith("===$actor.setState") }
        .map { it.substringAfter('"').removeSuffix("\"") }
        .filter { it != "EndBehavior" && it != "CallbackBehavior" }

    private fun moves(nodes: List<Int>) = nodes.map { "move($it)" }

    /**
     * Passes when the actor's world x and z lie within 1 unit of the node's position and its last
     * logged command is play of the clip.
     */
    private fun assertRestsAt(a: VillageActor, node: Int, clip: String) {
        val p = part.getPathGraph().getNode(node).getPosition()
        assertTrue(hypot(a.worldX - p.data[0], a.worldZ - p.data[1]) < 1f, "${a.name} is not at node $node")
        assertEquals("play($clip)", cmds(a.name).last())
    }

    private fun waitIdle(vararg actors: VillageActor) = v.waitUntil(300f) { actors.all { it.isIdle() } }

    @Test
    fun dogCatAndCowWalkTheirPathsAndComeBackToRest() {
        listOf("dog", "cat", "cow").forEach { assertTrue(v.event(it)) }
        waitIdle(part.dogActor, part.catActor, part.cowActor)
        assertTrue(cmds("dog").containsAll(moves(part.dogIndices)))
        assertTrue(cmds("cat").containsAll(moves(ch.CatActor.WALK)))
        assertTrue(cmds("cow").containsAll(moves(gh.CowActor.WALK)))
        assertRestsAt(part.dogActor, DogScript.HOME_NODE, "idle")
        assertRestsAt(part.catActor, ch.CatActor.HOME_NODE, "sit")
        assertRestsAt(part.cowActor, gh.CowActor.HOME_NODE, "eat")

        val dog = part.dogActor
        assertEquals(DogScript.STATE_REST, dog.dogScript!!.stateId())
        // Play sends the dog running to its start spot near node 5, so the ready block must not
        // fire yet; it fires once, leaving play/sit last.
        var ready = 0
        dog.requestState(DogScript.STATE_PLAY)
        dog.whenReady { ready++ }
        assertEquals(0, ready, "the dog is still on its way")
        v.waitUntil(60f) { ready == 1 }
        assertEquals(DogScript.STATE_PLAY, dog.dogScript!!.stateId())
        assertEquals("play(play/sit)", cmds("dog").last())
        // Away walks the dog home and then in, so it ends invisible and off stage.
        dog.requestState(DogScript.STATE_AWAY)
        v.waitUntil(60f) { !dog.isVisible }
        assertFalse(dog.isOnStage())
    }

    @Test
    fun testEventsRunEachRoutineAndWaitForABusyActor() {
        assertTrue(v.event("cow"))
        listOf("test_cow", "test_dog", "test_cat", "test_horse", "test_grandma").forEach { assertTrue(v.event(it)) }
        v.wait(1f)
        waitIdle(part.cowActor, part.dogActor, part.catActor, part.horseActor, part.grandmaActor)
        val cow = cmds("cow")
        // Takes the commands from the first move(28) up to the first play(moo); a play(eat) there
        // means the cow rested before its test clips.
        val walked = cow.subList(0, cow.indexOf("play(moo)")).dropWhile { it != "move(28)" }
        assertTrue(walked.contains("play(eat)"), "the test waits until the walk is over: $cow")
        assertTrue(cow.containsAll(listOf("play(tail)")))
        assertTrue(cmds("dog").containsAll(listOf("move(38)", "play(bark)", "play(sit)", "play(jump)")))
        assertTrue(cmds("cat").containsAll(listOf("move(40)", "play(wash)", "play(jump)", "play(sit_down)")))
        assertTrue(cmds("horse").containsAll(listOf("play(neigh)", "move(26)", "play(rear)")))
        assertTrue(cmds("grandma").containsAll(moves(listOf(1, 21, 20)) + listOf("play(wave)", "play(feed)")))
        assertRestsAt(part.cowActor, gh.CowActor.HOME_NODE, "eat")
        assertRestsAt(part.horseActor, HorseActor.HOME_NODE, "eat")
        assertFalse(part.grandmaActor.isVisible, "the grandma went back in")
    }

    @Test
    fun horseRunsItsScenariosWithTheCartOrInWinterTheSleigh() {
        val horse = part.horseActor
        // Each row is an event, the season set before it, the scenario numbers it may pick and the
        // harness clip prefix, or null for none.
        for ((event, season, allowed, prefix) in listOf(
            Quad("horse", "summer", listOf(0, 1, 6), null),
            Quad("cart", "summer", listOf(2, 3), "cart"),
            Quad("cart", "winter", listOf(4, 5), "sleigh")
        )) {
            v.host.setSeason(season)
            v.lines.clear()
            assertTrue(v.event(event))
            // The log was just cleared, so this is this round's script; its last character is the
            // scenario, e.g. horse_scenario_4 gives 4, so only single-digit numbers are read.
            val scenario = v.lines.last { it.startsWith("run script: horse_scenario_") }.last().digitToInt()
            assertTrue(scenario in allowed, "$event in $season ran $scenario")
            waitIdle(horse)
            val c = cmds("horse")
            assertTrue(c.containsAll(moves(HorseActor.ROUTES.getValue(scenario))))
            if (prefix != null) assertTrue(c.containsAll(listOf("play($prefix/harness)", "play($prefix/unharness)")), "$c")
            assertRestsAt(horse, HorseActor.HOME_NODE, "eat")
        }
    }

    private data class Quad(val event: String, val season: String, val allowed: List<Int>, val prefix: String?)

    @Test
    fun tractorDrivesAndParksAndTheGrandmaMilksThenFeeds() {
        assertTrue(v.event("cow"))
        assertTrue(v.event("tractor"))
        assertTrue(v.event("milk"))
        assertTrue(v.event("grandma"))
        v.wait(1f)
        /**
         * After a second the grandma is still milking, so the feeding event must wait its turn.
         */
        assertEquals(CompanionScript.ACTIVITY_MILK, part.grandmaActor.companion.activity, "the feeding waits")
        val tractor = part.container.getChildByName("tractor") as TractorActor
        waitIdle(tractor, part.grandmaActor, part.cowActor)
        /**
         * Skips commands before the tractor's start clip; the drive must cover route 1 and end
         * with stop then idle.
         */
        val t = cmds("tractor").dropWhile { it != "play(start)" }
        assertTrue(t.containsAll(moves(TractorActor.ROUTES.getValue(1))))
        assertEquals(listOf("play(stop)", "play(idle)"), t.takeLast(2))
        assertRestsAt(tractor, TractorActor.HOME_NODE, "idle")

        val g = cmds("grandma")
        val milking = listOf("play(milk/start)", "play(milk/default)", "play(milk/default)", "play(milk/end)")
        /**
         * Exactly one start, two default and one end milking clip, and the feeding only after the
         * end.
         */
        assertEquals(milking, g.filter { it.startsWith("play(milk") })
        assertTrue(g.indexOf("play(feed)") > g.indexOf("play(milk/end)"))
        // the cow comes back from its walk and stands at its place from before her first clip to after her last
        val stands = v.lines.indexOf("===cow.setState \"play(stand)\"")
        /**
         * First eat after that stand; both indexes must bracket the grandma's milking clips, and
         * stands in 0 until start also fails when no stand line was logged.
         */
        val grazes = v.lines.withIndex().first { it.index > stands && it.value == "===cow.setState \"play(eat)\"" }.index
        val start = v.lines.indexOf("===grandma.setState \"play(milk/start)\"")
        val end = v.lines.indexOf("===grandma.setState \"play(milk/end)\"")
        assertTrue(stands in 0 until start, "the cow stands before she milks")
        assertTrue(grazes > end, "the cow stands until she has finished")
        assertEquals(1, part.chickenFlock.feedCount)
        assertEquals(CompanionScript.ACTIVITY_HOME, part.grandmaActor.companion.activity)
        assertFalse(part.grandmaActor.isVisible)
    }
}
