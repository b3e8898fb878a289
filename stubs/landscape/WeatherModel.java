// Stand-in for the host: the stage model's weather (current state with rain) and its change signal.
package landscape;

import rs.core.event.DeltaEvent;
import rs.core.event.Signal;

public class WeatherModel {
    /** A kind of precipitation that is falling or not. */
    public static class Precipitation {
        private boolean active;

        public boolean isActive() {
            return active;
        }

        public void setActive(boolean active) {
            this.active = active;
        }
    }

    /** The weather right now. */
    public static class Current {
        private final Precipitation rain = new Precipitation();

        public Precipitation getRain() {
            return rain;
        }
    }

    private final Current current = new Current();
    private final Signal<DeltaEvent> onChange = new Signal<>();

    public Current getCurrent() {
        return current;
    }

    public Signal<DeltaEvent> getOnChange() {
        return onChange;
    }

    /** Starts or stops the rain and tells the listeners (no event when nothing changes). */
    public void setRain(boolean on) {
        if (current.rain.isActive() == on) return;
        current.rain.setActive(on);
        onChange.dispatch(new DeltaEvent("weather", "rain"));
    }
}
