/*
 * Starts each of the grandpa's activities by building a scene for it and passing it to runScene,
 * which hooks the scene's end before handing it to runScript. Activities that only play a clip go
 * through playAnimationScene with a name such as "ski/idle". Every scene that takes a mood gets
 * the one handle this actor keeps. runTest builds an inline scene that queues its own route and
 * its own end.
 */
package app.grandpa

import behavior.ChangeStateBehavior
import behavior.FinishBehavior
import behavior.WaitBehavior
import character.CharacterHandle
import hh.DogActor
import landscape.LandscapeView
import village.life.ActorStates
import village.life.VillageActor

/**
 * The grandpa: each activity creates its scene and runs it on him.
 */
class VillageScriptedActor(landscapeView: LandscapeView, name: String) : VillageActor(landscapeView, name) {
    /**
     * Created once per actor and passed to every scene below that takes a mood, so those scenes
     * all work on the same handle.
     */
    val mood = CharacterHandle()

    /**
     * Runs the scene; when it ends, however it ends, its AI task ends with it.
     */
    private fun runScene(scene: PlaySceneBase, onDone: () -> Unit = {}) {
        // Set before runScript so it is in place however early the scene ends. Stopping the AI
        // task cancels it, which runs the task's onStop (a PairTask sends its partner home); the
        // caller's onDone runs after that.
        scene.onFinishCallback = {
            scene.getAiTask()?.stop()
            onDone()
        }
        runScript(scene)
    }

    private fun playAnimationScene(animation: String, flags: Int) {
        runScene(GrandpaAnimationScene(this, animation, flags))
    }

    fun buildSnowman(flags: Int, onDone: () -> Unit) = runScene(GrandpaSnowman(this, mood, flags), onDone)

    fun sunbathe(flags: Int) = runScene(GrandpaSunbathe(this, flags))

    fun paint(variant: Int) = runScene(GrandpaArtist(this, variant))

    fun paintPortrait(variant: Int, flags: Int) = runScene(GrandpaArtist(this, variant, flags))

    fun mow() = runScene(GrandpaMowScene(this, mood))

    fun chopWood() = runScene(GrandpaWoodcutterScene(this, mood))

    fun drinkCup(flags: Int) = runScene(GrandpaCoffee(this, mood, flags))

    fun swim(duck: Boolean) = runScene(SceneController(this, duck, mood))

    fun fish(flags: Int) = runScene(GrandpaFishing(this, flags))

    fun flyKite() = runScene(GrandpaKiteScene(this, 0))

    fun sitOnBench(flags: Int) = runScene(GrandpaBenchScene(this, mood, flags))

    fun dig(flags: Int) = runScene(GrandpaDigging(this, mood, flags))

    fun pickMushrooms(flags: Int) = runScene(GrandpaMushrooms(this, mood, flags))

    fun playPattyCake(flags: Int) = runScene(GrandpaPattyCake(this, flags))

    fun playWithDog(dog: DogActor, flags: Int, onDone: () -> Unit) = runScene(DogFetchScene(this, mood, flags), onDone)

    fun rideSleigh(flags: Int) = playAnimationScene("sleigh/idle", flags)

    fun ski(flags: Int) = playAnimationScene("ski/idle", flags)

    fun skate(flags: Int) = playAnimationScene("skating/idle", flags)

    fun doYoga(flags: Int) = playAnimationScene("yoga/idle", flags)

    fun workout(flags: Int) = playAnimationScene("workout/idle", flags)

    fun think(flags: Int) = playAnimationScene("thinking/idle", flags)

    fun playTambourine(flags: Int) = playAnimationScene("tambourine/idle", flags)

    fun visitTree(flags: Int) = playAnimationScene("tree/idle", flags)

    /**
     * Holds an item and plays it: 1 the guitar, 2 the balalayka, 3 the book.
     */
    fun holdItem(item: Int, flags: Int) = playAnimationScene(listOf("guitar", "balalayka", "book")[item - 1] + "/idle", flags)

    /**
     * These three pass flags 1 instead of taking flags from the caller.
     */
    fun carryBucket() = playAnimationScene("bucket/idle", 1)

    fun makeTurns() = playAnimationScene("turns/idle", 1)

    fun chasePig() = playAnimationScene("pig_chase/idle", 1)

    /**
     * Walks the grandpa's test nodes in order and goes back into the house.
     */
    override fun runTest() {
        // The route is the LifePart's grandpaIndices list. The landscape must be a
        // VillageLandscape, or the cast throws ClassCastException.
        val nodes = landscapeView.getLandscape().let { (it as village.life.VillageLandscape).getLifePart().grandpaIndices }
        runScene(object : PlaySceneBase("grandpa_test", this@VillageScriptedActor, 0) {
            // Queues a walk to each test node in list order, then the walk to the house node, a
            // wait, going in and FinishBehavior.
            override fun onBuild() {
                for (node in nodes) {
                    addCmd(ChangeStateBehavior(node))
                }
                addCmd(ChangeStateBehavior(HOUSE_NODE))
                addCmd(WaitBehavior())
                addCmd(ActorStates.Idle())
                addCmd(FinishBehavior())
            }
        })
    }
}
