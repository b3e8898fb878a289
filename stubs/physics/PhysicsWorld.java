// Stand-in for the engine: a physics world that records bodies, joints, lengths, wind, torque and positions without simulating.
package physics;

import java.util.LinkedHashMap;
import java.util.Map;

public class PhysicsWorld {
    /** A recorded body: kind ("convex", "rope"), shape parameters, position, torque. */
    public static final class Body {
        public final long id;
        public final String kind;
        public final float[] params;
        public float x, y, torque;

        Body(long id, String kind, float[] params, float x, float y) {
            this.id = id;
            this.kind = kind;
            this.params = params;
            this.x = x;
            this.y = y;
        }
    }

    /** A recorded joint between two bodies, with its rest length and length factor. */
    public static final class Joint {
        public final long id, bodyA, bodyB;
        public final float length;
        public float lengthFactor = 1f;

        Joint(long id, long bodyA, long bodyB, float length) {
            this.id = id;
            this.bodyA = bodyA;
            this.bodyB = bodyB;
            this.length = length;
        }
    }

    private final LinkedHashMap<Long, Body> bodies = new LinkedHashMap<>();
    private final LinkedHashMap<Long, Joint> joints = new LinkedHashMap<>();
    private long nextId = 1;
    private float windDirection, windStrength, windTurbulence;

    public long createBody(String kind, float[] params, float x, float y) {
        long id = nextId++;
        bodies.put(id, new Body(id, kind, params, x, y));
        return id;
    }

    public long createJoint(long bodyA, long bodyB, float length) {
        long id = nextId++;
        joints.put(id, new Joint(id, bodyA, bodyB, length));
        return id;
    }

    /** Removes the body and the joints attached to it. */
    public void destroyBody(long id) {
        bodies.remove(id);
        joints.values().removeIf(j -> j.bodyA == id || j.bodyB == id);
    }

    public Map<Long, Body> getBodies() {
        return bodies;
    }

    public Map<Long, Joint> getJoints() {
        return joints;
    }

    public void setJointLengthFactor(long id, float factor) {
        Joint j = joints.get(id);
        if (j != null) j.lengthFactor = factor;
    }

    public void setBodyPosition(long id, float x, float y) {
        Body b = bodies.get(id);
        if (b != null) {
            b.x = x;
            b.y = y;
        }
    }

    public void applyTorque(long id, float torque) {
        Body b = bodies.get(id);
        if (b != null) b.torque += torque;
    }

    /** Direction in degrees (0 = towards +x), strength, turbulence. */
    public void setWind(float direction, float strength, float turbulence) {
        windDirection = direction;
        windStrength = strength;
        windTurbulence = turbulence;
    }

    public float getWindDirection() {
        return windDirection;
    }

    public float getWindStrength() {
        return windStrength;
    }

    public float getWindTurbulence() {
        return windTurbulence;
    }
}
