// Stand-in for the host: the landscape's view (context, stage, camera, light, wind, size, root display container).
package landscape;

import rs.lib.mp.pixi.Container;

public class LandscapeView {
    private final Landscape landscape;
    private final Camera camera;
    private final Wind wind;
    private final SlotColors slotColors;
    private final Renderer renderer = new Renderer();
    private final Container root = new Container();

    LandscapeView(Landscape landscape, Camera camera) {
        this.landscape = landscape;
        this.camera = camera;
        this.wind = new Wind(landscape.getContext());
        this.slotColors = new SlotColors(landscape.getContext().getLightModel());
        root.setName("landscape_root");
    }

    public Landscape getLandscape() {
        return landscape;
    }

    public LandscapeContext getContext() {
        return landscape.getContext();
    }

    public LandscapeStage getStage() {
        return landscape.getStage();
    }

    public Camera getCamera() {
        return camera;
    }

    public LightModel getLightModel() {
        return landscape.getContext().getLightModel();
    }

    public SlotColors getSlotColors() {
        return slotColors;
    }

    public Wind getWind() {
        return wind;
    }

    public Renderer getRenderer() {
        return renderer;
    }

    /** The display container the parts' containers are attached to. */
    public Container getRootContainer() {
        return root;
    }

    public float getWidth() {
        return landscape.getStage().getWidth();
    }

    public float getHeight() {
        return landscape.getStage().getHeight();
    }
}
