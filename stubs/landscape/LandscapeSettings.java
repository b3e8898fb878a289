// Stand-in for the host: the landscape's persistent settings (named timestamps).
package landscape;

import java.util.HashMap;
import java.util.Map;

public class LandscapeSettings {
    private final StageModel model;
    private final Map<String, Long> timestamps = new HashMap<>();

    LandscapeSettings(StageModel model) {
        this.model = model;
    }

    /** The stored GMT timestamp in ms, or 0 when none was stored. */
    public long getTimestamp(String key) {
        Long v = timestamps.get(key);
        return v == null ? 0L : v;
    }

    public void setTimestamp(String key, long gmtMillis) {
        timestamps.put(key, gmtMillis);
    }

    /** Stores the current game time (GMT) under the key. */
    public void setGmtTimestamp(String key) {
        setTimestamp(key, model.getTime().getValue());
    }
}
