// Stand-in for the engine: a texture atlas; every frame name exists (blank placeholder art).
package rs.lib.mp.pixi;

import java.util.HashMap;

public class Atlas {
    private final String path;
    private final HashMap<String, Texture> frames = new HashMap<>();

    public Atlas(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public Texture getFrame(String name) {
        return frames.computeIfAbsent(name, n -> new Texture(path + "/" + n));
    }
}
