// Stand-in for the host: the landscape's sky; onChange fires when wind, season or weather change what the sky shows.
package landscape;

import rs.core.event.DeltaEvent;
import rs.core.event.Signal;

public class Sky {
    private final Signal<DeltaEvent> onChange = new Signal<>();

    public Signal<DeltaEvent> getOnChange() {
        return onChange;
    }
}
