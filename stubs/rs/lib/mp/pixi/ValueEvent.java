// Stand-in for the engine: a key event (action 0 = key down, key code).
package rs.lib.mp.pixi;

public class ValueEvent {
    private final int action;
    private final int keyCode;

    public ValueEvent(int action, int keyCode) {
        this.action = action;
        this.keyCode = keyCode;
    }

    public int getAction() {
        return action;
    }

    public int getKeyCode() {
        return keyCode;
    }
}
