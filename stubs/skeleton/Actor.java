// Stand-in for the engine: the skeleton actor (a landscape actor whose content is a SpineObject; loads its skeleton on the next frame).
package skeleton;

import app.Platform;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import landscape.LandscapeView;
import math.Vector2;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.spine.SpineBone;
import rs.lib.mp.spine.SpineObject;
import rs.lib.mp.spine.SpineTrackEntry;
import threading.ThreadController;
import yo.lib.mp.gl.landscape.actor.LandscapeActor;

public class Actor extends LandscapeActor {
    public enum TurnMode {
        BY_DIRECTION,
        BY_ANIMATION
    }

    private SpineObject spineObject;
    private String ownerName;
    private String atlasName;
    private String spineDir;
    private String[] skeletonNames;
    private String defaultAnimation;
    private Function1<? super Actor, Unit> onLoaded;
    private boolean loadRequested;
    private float walkSpeed = 60f;
    private float runSpeed = 150f;
    private float straightSpeedFactor = 1f;
    private float turnSpeedFactor = 1f;
    private float sharpTurnSpeedFactor = 1f;
    private float speedDivider = 1f;
    private TurnMode turnMode = TurnMode.BY_DIRECTION;
    private boolean debug;

    /** The content is an empty SpineObject until the skeleton loads (or content is set directly). */
    public Actor(LandscapeView landscapeView) {
        super(landscapeView);
        setContent(new SpineObject());
    }

    /** A SpineObject content also becomes the actor's spine object. */
    @Override
    public void setContent(DisplayObject content) {
        super.setContent(content);
        if (content instanceof SpineObject) spineObject = (SpineObject) content;
    }

    public SpineObject getSpineObject() {
        return spineObject;
    }

    public SpineObject getSpine() {
        return spineObject;
    }

    public SpineObject getSkeleton() {
        return spineObject;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getAtlasName() {
        return atlasName;
    }

    public void setAtlasName(String atlasName) {
        this.atlasName = atlasName;
    }

    public String getSpineDir() {
        return spineDir;
    }

    public void setSpineDir(String spineDir) {
        this.spineDir = spineDir;
    }

    public String[] getSkeletonNames() {
        return skeletonNames;
    }

    /** Setting the skeleton files requests the load on the next frame. */
    public void setSkeletonNames(String[] names) {
        skeletonNames = names;
        requestLoad();
    }

    public String getDefaultAnimation() {
        return defaultAnimation;
    }

    /** Played looping on track 0 once the skeleton has loaded. */
    public void setDefaultAnimation(String name) {
        defaultAnimation = name;
    }

    public void setAnimationName(String name) {
        setDefaultAnimation(name);
    }

    /** Called with this actor once the skeleton has loaded. */
    public void setOnLoaded(Function1<? super Actor, Unit> onLoaded) {
        this.onLoaded = onLoaded;
    }

    /** Loads the skeleton on the next frame, then calls the block. */
    public void load(Function1<? super Actor, Unit> onLoaded) {
        this.onLoaded = onLoaded;
        requestLoad();
    }

    public boolean isLoaded() {
        return spineObject != null && spineObject.isLoaded();
    }

    private void requestLoad() {
        if (loadRequested) return;
        loadRequested = true;
        ThreadController thread = Platform.INSTANCE.getThread();
        if (thread == null) {
            doLoad();
            return;
        }
        thread.setTimeout(() -> {
            doLoad();
            return Unit.INSTANCE;
        }, 0L);
    }

    private void doLoad() {
        if (isDisposed() || skeletonNames == null || skeletonNames.length == 0) return;
        String file = skeletonNames[0];
        if (spineDir != null) file = spineDir + "/" + file;
        spineObject.load(file, atlasName);
        if (defaultAnimation != null) spineObject.getState().setAnimation(0, defaultAnimation, true);
        spineObject.update(0f);
        if (onLoaded != null) onLoaded.invoke(this);
    }

    /** World position of the named bone (placeholder art: the bones sit at the skeleton origin). */
    public Vector2 bonePosition(String bone) {
        SpineBone b = spineObject.getSkeleton().findBone(bone);
        float flip = getDirection() == 2 ? -1f : 1f;
        return new Vector2(getWorldX() + b.getX() * getScale() * flip, getWorldY() + b.getY() * getScale());
    }

    /** World position of a named point of the skeleton (a bone). */
    public Vector2 getPoint(String name) {
        return bonePosition(name);
    }

    public float getWalkSpeed() {
        return walkSpeed;
    }

    public void setWalkSpeed(float walkSpeed) {
        this.walkSpeed = walkSpeed;
    }

    public float getRunSpeed() {
        return runSpeed;
    }

    public void setRunSpeed(float runSpeed) {
        this.runSpeed = runSpeed;
    }

    public float getStraightSpeedFactor() {
        return straightSpeedFactor;
    }

    public float getTurnSpeedFactor() {
        return turnSpeedFactor;
    }

    public float getSharpTurnSpeedFactor() {
        return sharpTurnSpeedFactor;
    }

    public float getSpeedDivider() {
        return speedDivider;
    }

    public void setSpeedDivider(float speedDivider) {
        this.speedDivider = speedDivider;
    }

    public TurnMode getTurnMode() {
        return turnMode;
    }

    public void setTurnMode(TurnMode turnMode) {
        this.turnMode = turnMode;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /** Hook: the script has spawned the actor. */
    public void onSpawn() {
    }

    /** Hook: the script started an animation on a track (previous = the entry it had before). */
    public void onTrackAnimationChange(int track, AnimationRequest data, SpineTrackEntry previous) {
    }
}
