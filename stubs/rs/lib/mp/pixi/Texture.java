// Stand-in for the engine: a texture (a named frame of an atlas; no pixels).
package rs.lib.mp.pixi;

public class Texture {
    private final String name;

    public Texture(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Texture(" + name + ")";
    }
}
