// Stand-in for the engine: a skeleton bone (placeholder art: every bone sits at the skeleton origin).
package rs.lib.mp.spine;

public class SpineBone {
    private final String name;
    private float x;
    private float y;

    SpineBone(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Position relative to the skeleton origin. */
    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
