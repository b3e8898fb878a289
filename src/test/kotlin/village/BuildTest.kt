/*
 * Checks that a default TestVillage, which attaches its part, holds the seven named actors and the
 * five named scenery objects in the part's container, with the pig visible from the start.
 */
package village

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BuildTest {
    /**
     * Each test gets its own village, built when JUnit creates the test instance.
     */
    private val village = TestVillage()

    /**
     * Closing restores the global log sink and debug flags that TestVillage set.
     */
    @AfterEach
    fun tearDown() = village.close()

    @Test
    fun attachCreatesAllActorsAndScenery() {
        val part = village.part
        assertTrue(part.isAttached)
        listOf(part.grandpaActor, part.grandmaActor, part.dogActor, part.catActor, part.horseActor, part.cowActor, part.pigActor)
            .forEach { assertTrue(part.container.children.contains(it), "${it.name} is not in the container") }
        assertTrue(part.pigActor.isVisible(), "the pig lies in its sty from the start")
        listOf("door_spn", "well_spn", "stump_spn", "tree_spn", "tree_add_spn").forEach {
            assertNotNull(part.container.getChildByName(it), "$it is missing")
        }
    }
}
