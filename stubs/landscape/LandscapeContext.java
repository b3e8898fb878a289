// Stand-in for the host: the landscape context (wind speed, season state, light model, change signal with a LandscapeContextDelta).
package landscape;

import rs.core.event.DeltaEvent;
import rs.core.event.Signal;

public class LandscapeContext {
    private float windSpeed;
    private final ContextState state;
    private final LightModel lightModel;
    private final Signal<DeltaEvent> onChange = new Signal<>();

    LandscapeContext(ContextState state, LightModel lightModel) {
        this.state = state;
        this.lightModel = lightModel;
    }

    /** Signed wind speed in m/s; positive blows towards +x. */
    public float getWindSpeed() {
        return windSpeed;
    }

    public void setWindSpeed(float windSpeed) {
        this.windSpeed = windSpeed;
    }

    public ContextState getState() {
        return state;
    }

    public LightModel getLightModel() {
        return lightModel;
    }

    public Signal<DeltaEvent> getOnChange() {
        return onChange;
    }
}
