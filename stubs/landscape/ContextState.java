// Stand-in for the host: the landscape context's state (the season; the same value object as the stage model's season).
package landscape;

public class ContextState {
    private final Value<String> season;

    ContextState(Value<String> season) {
        this.season = season;
    }

    public Value<String> getSeason() {
        return season;
    }
}
