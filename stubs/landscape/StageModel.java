// Stand-in for the host: the stage model (season, GMT time in ms, weather).
package landscape;

public class StageModel {
    private final Value<String> season;
    private final Value<Long> time;
    private final WeatherModel weather = new WeatherModel();

    StageModel(Value<String> season, long startTime) {
        this.season = season;
        this.time = new Value<>(startTime);
    }

    public Value<String> getSeason() {
        return season;
    }

    /** Game time, GMT ms since 1970; the host moves it with the simulated clock. */
    public Value<Long> getTime() {
        return time;
    }

    public WeatherModel getWeather() {
        return weather;
    }
}
