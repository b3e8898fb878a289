// Stand-in for the host: an observable value of the landscape model (season, time, ...).
package landscape;

import rs.core.event.Signal;

public class Value<T> {
    private T value;
    private final Signal<T> onChange = new Signal<>();

    public Value(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    /** Sets the value; onChange is dispatched only when it really changes. */
    public void setValue(T value) {
        if (value == null ? this.value == null : value.equals(this.value)) return;
        this.value = value;
        onChange.dispatch(value);
    }

    public Signal<T> getOnChange() {
        return onChange;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
