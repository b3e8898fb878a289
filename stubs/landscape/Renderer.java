// Stand-in for the host: the renderer of the landscape view (counts the frames the host renders; draws nothing).
package landscape;

public class Renderer {
    private long frameCount;

    public long getFrameCount() {
        return frameCount;
    }

    public void renderFrame() {
        frameCount++;
    }
}
