// Stand-in for the engine: the base of actors: a container that runs one script; the host ticks it every frame.
package rs.lib.mp.gl.actor;

import rs.lib.mp.pixi.Container;

public class BaseActor extends Container {
    private ActorScript script;

    public ActorScript getScript() {
        return script;
    }

    public void setScript(ActorScript script) {
        this.script = script;
    }

    /** One frame: ticks the children (the content spine advances by dtMs / 1000 s), then the running script. */
    @Override
    public void tick(long dtMs) {
        if (isDisposed()) return;
        super.tick(dtMs);
        ActorScript s = script;
        if (s != null) s.tick(dtMs);
    }
}
