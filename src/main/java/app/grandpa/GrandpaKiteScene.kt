/*
 * Runs a scene in which the actor flies a kite: it builds a kite, a main rope and two tail ropes
 * as extra landscape actors, then scripts the actor through showing the kite, unrolling, idling
 * and rolling it up. The rope stays attached to the kite only between attachRope and releaseRope,
 * and the attached flag guards both calls. While it is set, doTick drives the kite with physics.
 * While it is clear, doTick parks the kite at the actor's hand point. UnrollAction and
 * RollUpAction share rollProgress and ramp every stored joint's length factor over five seconds,
 * one upward and one downward.
 */
package app.grandpa

import behavior.Behavior
import behavior.ChangeStateBehavior
import behavior.FinishBehavior
import behavior.SpeakBehavior
import behavior.WaitBehavior
import skeleton.Actor
import shading.ColorTransforms as ColorTransformUtil
import math.MathUtil as MathUtils
import math.Vector2
import app.util.IntCounter
import physics.PhysicsApi
import rs.lib.mp.gl.actor.GlActor
import rs.lib.mp.pixi.AtlasLoader
import rs.lib.mp.pixi.Convex
import rs.lib.mp.pixi.Path
import village.life.ActorStates
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign

class GrandpaKiteScene(actor: Actor, flags: Int) : PlaySceneBase("grandpa_kite", actor, flags) {

    /**
     * Created in onStart and used by the behaviors and doTick afterwards, so they must not run
     * before onStart.
     */
    private lateinit var kiteActor: LandscapeActor
    private lateinit var ropeActor: LandscapeActor
    private lateinit var freeRopeActor1: LandscapeActor
    private lateinit var freeRopeActor2: LandscapeActor

    /**
     * Every actor the scene creates, kept here so onDispose can dispose them and doTick can copy
     * the color transform onto each one.
     */
    private val actors = ArrayList<GlActor>()

    /**
     * True from attachRope until releaseRope; doTick runs the wind and torque physics only while
     * it is set.
     */
    private var attached = false
    /**
     * Seconds since the current unroll or roll-up behavior started; each of those behaviors resets
     * it in start.
     */
    private var rollProgress = 0f

    override val startFrame: Int get() = 0

    override fun onStart() {
        super.onStart()

        val kiteSize = 22f
        // A rhombus 44 wide and 93 tall, with its widest point at y 0, which is 33 below the top
        // and 60 above the bottom tip.
        val points = arrayOf(
            Vector2(0f, -33f),
            Vector2(kiteSize, 0f),
            Vector2(0f, 60f),
            Vector2(-kiteSize, 0f)
        )
        val shape = Convex()
        shape.color = 0xffffff
        shape.points = points
        // The side UVs sit at 33/93 = 0.3548 of the height, so the texture's widest point lines up
        // with the vertices at y 0.
        shape.uvs = arrayOf(
            Vector2(0.5f, 0f),
            Vector2(1f, 0.3548387f),
            Vector2(0.5f, 1f),
            Vector2(0f, 0.3548387f)
        )

        kiteActor = LandscapeActor(landscapeView, shape)
            .also { actor.addChild(it) }
            .also { actors.add(it) }
            .also { it.zOrderUpdateEnabled = true }
            .also { it.visible = false }
            .also { it.coordinateSpace = 1 }
        kiteActor.worldX = actor.worldX;
        // Places the kite high above the scene, offset by the y of the third vertex, which is the
        // tip where the ropes are later attached.
        kiteActor.worldY = -300f - shape.vertices[2].xy[1];
        kiteActor.worldZ = actor.worldZ;
        kiteActor.rotation = 0f;

        val ropePoints = ArrayList<Vector2>();
        // Fifteen points from 50 to 330 above the actor; attachRope later overwrites them with a
        // straight line from the hand to the kite.
        for (i in 0..14) {
            ropePoints.add(Vector2(actor.worldX, actor.worldY - 50f - i * 20f))
        }

        val ropeShape = Path()
        ropeShape.color = 0xffffff
        ropeShape.width = 1f
        ropeShape.quality = 4
        ropeShape.points = ropePoints.toTypedArray()

        ropeActor = LandscapeActor(landscapeView, ropeShape)
            .also { actor.addChild(it) }
            .also { actors.add(it) }
            .also { it.zOrderUpdateEnabled = true }
            .also { it.visible = false }
            .also { it.coordinateSpace = 1 }
        // The rope points are already in world coordinates, so the actor itself sits at the
        // origin.
        ropeActor.worldX = 0f;
        ropeActor.worldY = 0f;
        ropeActor.worldZ = actor.worldZ;


        val leftRopePoints = ArrayList<Vector2>();
        // Eight points hanging from the kite tip, 36 apart in y, so this tail spans 252 units.
        for (i in 0..7) {
            leftRopePoints.add(
                Vector2(
                    kiteActor.worldX + shape.vertices[2].xy[0],
                    kiteActor.worldY + shape.vertices[2].xy[1] +  i * 36f
                )
            )
        }

        val leftRopeShape = Path(true)
        leftRopeShape.color = 0xffffff
        leftRopeShape.width = 4f
        leftRopeShape.quality = 4
        leftRopeShape.points = leftRopePoints.toTypedArray()

        freeRopeActor1 = LandscapeActor(landscapeView, leftRopeShape)
            .also { actor.addChild(it) }
            .also { actors.add(it) }
            .also { it.zOrderUpdateEnabled = true }
            .also { it.visible = false }
        freeRopeActor1.coordinateSpace = 1;
        freeRopeActor1.worldX = 0f;
        freeRopeActor1.worldY = 0f;
        freeRopeActor1.worldZ = actor.worldZ;

        val rightRopePoints = ArrayList<Vector2>();
        // Also eight points from the tip, but spaced 24 apart, so this tail is shorter than the
        // first.
        for (i in 0..7) {
            rightRopePoints.add(
                Vector2(
                    kiteActor.worldX + shape.vertices[2].xy[0],
                    kiteActor.worldY + shape.vertices[2].xy[1] +  i * 24f
                )
            )
        }

        val rightRopeShape = Path(true)
        rightRopeShape.color = 0xffffff
        rightRopeShape.width = 4f
        rightRopeShape.quality = 4
        rightRopeShape.points = rightRopePoints.toTypedArray()

        freeRopeActor2 = LandscapeActor(landscapeView, rightRopeShape)
            .also { actor.addChild(it) }
            .also { actors.add(it) }
            .also { it.zOrderUpdateEnabled = true }
            .also { it.visible = false }
        freeRopeActor2.coordinateSpace = 1;
        freeRopeActor2.worldX = 0f;
        freeRopeActor2.worldY = 0f;
        freeRopeActor2.worldZ = actor.worldZ;

        // Textures are set only inside the finish callback, once the atlas has loaded.
        val loader = AtlasLoader(landscapeView.stage, "${villageLandscape.resourcePath}/kite", 4)
        loader.onFinishSignal.add {
            val atlas = loader.atlas
            shape.texture = atlas.getFrame("rhomb_classic")
            leftRopeShape.texture = atlas.getFrame("rope1")
            rightRopeShape.texture = atlas.getFrame("rope2")
        }
        loader.start()
    }


    override fun onDispose() {
        super.onDispose()
        // The ids belong to physics joints, so they are dropped before the actors that own them
        // are disposed.
        joints.clear()

        for (a in actors) a.dispose()
        actors.clear()
        villageLandscape.release()
    }

    override fun doStart() {
        // With flag 1 the scene jumps to 2 and shows the kite at once; otherwise the actor first
        // comes out, waits, sits, shows the kite and stands. Both paths then look and unroll.
        if (hasFlag(1)) {
            jumpTo(2)
            addCmd(ShowKiteAction())
        } else {
            addCmd(ActorStates.ComeOut())
            addCmd(WaitBehavior())
            addCmd(ActorStates.Sit())
            addCmd(ShowKiteAction())
            addCmd(ActorStates.Stand())
        }
        addCmd(ActorStates.Look(1))
        addCmd(UnrollAction())
    }

    override fun buildScript() {
        // After 18 seconds the script ends by rolling up and finishing; before that it queues the
        // run speech and two state changes, and this method is called again.
        if (elapsedTime > 18f) {
            addCmd(SpeakBehavior("walk"))
            addCmd(ChangeStateBehavior(2))
            addCmd(RollUpAction())
            addCmd(WaitBehavior())
            addCmd(ActorStates.Idle())
            addCmd(FinishBehavior())
            return
        }
        addCmd(SpeakBehavior("run"))
        addCmd(ChangeStateBehavior(9))
        addCmd(ChangeStateBehavior(3))
    }

    /**
     * Joint ids gathered from the rope shapes; each one is converted with toLong for the physics
     * world.
     */
    private val joints = ArrayList<Number>()

    private fun attachRope() {
        if (attached)
            return
        attached = true

        var shape = kiteActor.content as Convex
        // Turns the kite into a physics body before the ropes are joined to it.
        kiteActor.addConvexShape(3f, 0.5f, 1f, 0.3f, -1.2f, -25f)

        val objL = spineActor.getPoint("object_l");
        val kitePos = kiteActor.worldPositionXY
        val s = kiteActor.rotation;
        // The rope anchor on the kite is the third vertex, rotated by the kite's angle and added
        // to its position.
        val kiteWorld = kitePos.plus(shape.vertices[2].rotate(s))

        val mr = ropeActor.content as Path
        val points = mr.points
        // Lays the main rope straight from the hand point to the kite tip. For example, i = 7 puts
        // the point halfway, at objL + (kiteWorld - objL) * 0.5.
        for (i in 0..14) {
            points[i] = objL.plus(
                kiteWorld.minus(
                    objL
                ).times(i / 14f)
            )
        }
        ropeActor.visible = true
        joints.addAll(ropeActor.addRopeShape(mr.length, 0.1f, Vector2(0f, 10f), 0f, pointed = true,
            highlightFirst = true
        ))
        // Ball-joins the kite tip to the main rope.
        kiteActor.addJointBall(ropeActor, 0, 14, shape.vertices[2], Vector2(0f, 0f))

        var mfr = freeRopeActor1.content as Path;
        // All tail points start at the kite tip, and the physics then lets the tail fall out; each
        // tail is twice the main rope's length.
        mfr.points.fill(kiteWorld);
        freeRopeActor1.visible = true;
        var jointsToAdd = freeRopeActor1.addRopeShape(mr.length * 2f, 0.1f, Vector2(0f, 18f), 1.3f, pointed = true)
        joints.addAll(jointsToAdd);
        kiteActor.addJointBall(freeRopeActor1, 0, 0, shape.vertices[2], Vector2(0f))

        mfr = freeRopeActor2.content as Path;
        mfr.points.fill(kiteWorld);
        freeRopeActor2.visible = true;
        jointsToAdd = freeRopeActor2.addRopeShape(mr.length * 2f, 0.1f, Vector2(0f, 12f), 1.3f, pointed = true)
        joints.addAll(jointsToAdd);
        kiteActor.addJointBall(freeRopeActor2, 0,
            0, shape.vertices[2], Vector2(0f)
        )
    }

    private fun stretchJoints(v: Float) {
        val world = PhysicsApi.box2d.world;
        for (joint in joints) {
            // Applies the same length factor v to every stored joint.
            world.setJointLengthFactor(joint.toLong(), v);
        }

    }

    private fun releaseRope() {
        // Clears the ids before the shapes are removed, so later stretchJoints calls touch no
        // joint.
        joints.clear();
        kiteActor.removeShape()
        ropeActor.removeShape()
        freeRopeActor1.removeShape()
        freeRopeActor2.removeShape()
        freeRopeActor1.visible = false;
        freeRopeActor2.visible = false;
        ropeActor.visible = false
        attached = false


    }

    /**
     * Makes the kite visible and finishes in the same start call.
     */
    inner class ShowKiteAction : Behavior() {

        override fun getName() = "showKite"

        override fun start() {
            kiteActor.visible = true
            finish()
        }
    }

    inner class UnrollAction : Behavior() {

        override fun getName() = "unroll"

        override fun start() {
            rollProgress = 0f
            attachRope()
            // Starts with every joint at factor 0, so the rope starts fully rolled up.
            stretchJoints(0f)
            this@GrandpaKiteScene.setAnim(0, "stand", true)
        }

        override fun update(deltaTime: Float) {
            rollProgress += deltaTime
            // Ramps from 0 to 1 over five seconds; for example, at rollProgress 2.5 the factor is
            // 0.5.
            var v = min(max(rollProgress / 5f, 0f), 1f);
            stretchJoints(v);

            val done = rollProgress >= 5f

            // Finishes once five seconds have passed.
            waitUntil(deltaTime) { done }
        }
    }

    inner class RollUpAction : Behavior() {

        override fun getName() = "rollUp"

        override fun start() {
            rollProgress = 0f
            this@GrandpaKiteScene.setAnim(0, "stand", true)
        }

        override fun update(dt: Float) {
            rollProgress += dt;
            // The reverse of the unroll ramp: the factor falls from 1 to 0 over five seconds.
            var v = 1f - min(max(rollProgress / 5f, 0f), 1f);
            stretchJoints(v);

            var done = false

            // At five seconds the rope and all physics shapes are removed, and the kite moves from
            // physics to the easing below.
            if (attached && rollProgress >= 5f)
                releaseRope()

            if (!attached) {
                val objL = spineActor.getPoint("center_obj");

                val tx = objL.xy[0];
                val ty = objL.xy[1];
                val tr = maxAngle * -IntCounter.sign(actor.direction)
                // Each tick keeps exp(-4·dt) of the remaining offset from the hand point. At dt
                // 0.016 that is about 0.94, so roughly 6% of the gap closes per tick.
                val f = -4f * dt

                kiteActor.worldX = tx + (kiteActor.worldX - tx) * exp(f)
                kiteActor.worldY = ty + (kiteActor.worldY - ty) * exp(f)
                kiteActor.rotation = MathUtils.lerpAngle(tr, kiteActor.rotation, exp(f))

                // Done once x and y are within 1 unit of the hand point and the rotation is within
                // 1 of zero.
                done = Math.abs(kiteActor.worldX - objL.xy[0]) < 1f
                        && Math.abs(kiteActor.worldY - objL.xy[1]) < 1f
                        && Math.abs(kiteActor.rotation - 0f) < 1f

            }

            waitUntil(dt) { done }
        }
    }

    override fun doTick(dt: Long) {
        super.doTick(dt);

        if (attached) {
            val wind = villageLandscape.context.windSpeed;
            val world = PhysicsApi.box2d.world;
            // Pushes along the landscape's wind direction, with a force of 50 times the context's
            // wind speed.
            world.setWind(landscapeView.wind.direction, wind * 50f, 0f);

            val p = spineActor.getPoint("object_l");
            // Pins the first body of the main rope to the hand point every tick, so the rope
            // follows the actor's animation.
            world.setBodyPosition(
                ropeActor.physicsBody[0].toLong(),
                p.xy[0], p.xy[1]
            );

            var r = kiteActor.rotation;
            r = (r + PI.toFloat()) % (PI.toFloat() * 2f);
            if (r < 0) {
                r += PI.toFloat() * 2f
            }
            r -= PI.toFloat()

            // Folds the kite's tilt into a restoring torque that pulls it back toward upright.
            // The lines above first wrap the rotation into the range -PI..PI, so a kite spun past a full
            // turn is treated the same as its equivalent angle. For example, r = 0.3 gives (PI/2 -
            // 0.3) = 1.27, applied as a positive torque of about 114.
            r = (PI.toFloat() * 0.5f - abs(r)) * sign(r);
            kiteActor.applyTorque(r * 90f)
        } else if (cmdType != RollUpAction::class) {
            val objL = spineActor.getPoint("center_obj");
            kiteActor.worldX = objL.xy[0];
            kiteActor.worldY = objL.xy[1];
            kiteActor.worldZ = actor.worldZ;
            kiteActor.rotation = maxAngle * -IntCounter.sign(actor.direction)
        }

        // Copies the actor's color transform onto every created actor, so the kite and ropes take
        // the same tint.
        for(a in actors){
           val ct =  actor.content.requestColorTransform();
           val act = a.content.requestColorTransform();
            ColorTransformUtil.copyTransform(ct, act);
        }
    }

    companion object {
        // 40 degrees in radians
        val maxAngle = 0.6981317f;
    }
}
