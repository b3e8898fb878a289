// Stand-in for the engine: entry to the physics engine (`PhysicsApi.box2d.world`).
package physics;

public final class PhysicsApi {
    public static final Box2d box2d = new Box2d();

    private PhysicsApi() {
    }

    /** The Box2D binding; holds the one world. */
    public static final class Box2d {
        private final PhysicsWorld world = new PhysicsWorld();

        public PhysicsWorld getWorld() {
            return world;
        }
    }
}
