// Stand-in for the engine: a skeleton-animation display object on blank placeholder art (state, skeleton, slots, attached skeletons).
package rs.lib.mp.spine;

import java.util.LinkedHashMap;
import java.util.Map;
import rs.core.event.Signal;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Texture;
import shading.ColorTransform;

/**
 * Keeps an animation state, a skeleton whose slots only record attachments and colour transforms,
 * and a map of attached skeletons, without reading files or drawing anything. load only records
 * the names, so isLoaded turns true at once. update advances the state only while playing, always
 * applies it, then dispatches onPostUpdate; a disposed object ignores updates.
 * attachSkeletonToSlot only records the arguments, replacing any earlier entry for the slot.
 * dispose clears the tracks, which ends their entries, before the base dispose.
 */
public class SpineObject extends DisplayObject {
    /** A skeleton attached to a slot of this one. */
    public static class SlotSkeleton {
        public final String slot, bone;
        public final float mass, scale, angBias, sx, sy, x, y, mixDuration;
        public final boolean discardSlot;
        public final SpineObject skeleton;

        SlotSkeleton(String slot, String bone, float mass, float scale, float angBias, float sx, float sy,
                     float x, float y, float mixDuration, boolean discardSlot, SpineObject skeleton) {
            this.slot = slot;
            this.bone = bone;
            this.mass = mass;
            this.scale = scale;
            this.angBias = angBias;
            this.sx = sx;
            this.sy = sy;
            this.x = x;
            this.y = y;
            this.mixDuration = mixDuration;
            this.discardSlot = discardSlot;
            this.skeleton = skeleton;
        }
    }

    private final SpineAnimationState state = new SpineAnimationState();
    private final SpineSkeleton skeleton = new SpineSkeleton();
    private final Signal<SpineObject> onPostUpdate = new Signal<>();
    private final LinkedHashMap<String, SlotSkeleton> slotSkeletons = new LinkedHashMap<>();
    private String skeletonName;
    private Texture texture;
    private boolean playing = true;
    private boolean useCulling;

    /** Marks the skeleton loaded from the named file; the atlas page becomes its texture. */
    public void load(String skeletonName, String atlasName) {
        this.skeletonName = skeletonName;
        texture = new Texture(atlasName == null ? skeletonName : atlasName);
    }

    public boolean isLoaded() {
        return texture != null;
    }

    public String getSkeletonName() {
        return skeletonName;
    }

    public Texture getTexture() {
        return texture;
    }

    public SpineAnimationState getState() {
        return state;
    }

    public SpineSkeleton getSkeleton() {
        return skeleton;
    }

    public float getDefaultMix() {
        return state.getDefaultMix();
    }

    public void setDefaultMix(float mix) {
        state.setDefaultMix(mix);
    }

    public SpineTrackEntry setAnimation(int track, String name, boolean loop) {
        return state.setAnimation(track, name, loop);
    }

    /** With queue, the animation is added after the track's last entry instead of replacing it. */
    public SpineTrackEntry setAnimation(int track, String name, boolean loop, boolean queue) {
        return queue ? state.addAnimation(track, name, loop, 0f) : state.setAnimation(track, name, loop);
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isUseCulling() {
        return useCulling;
    }

    public void setUseCulling(boolean useCulling) {
        this.useCulling = useCulling;
    }

    /** Dispatched after every update. */
    public Signal<SpineObject> getOnPostUpdate() {
        return onPostUpdate;
    }

    /** Advances the animation state by dt seconds (while playing) and applies it. */
    public void update(float dt) {
        if (isDisposed()) return;
        if (playing) state.update(dt);
        state.apply();
        onPostUpdate.dispatch(this);
    }

    @Override
    public void tick(long dtMs) {
        update(dtMs / 1000f);
    }

    public void setAttachment(String slot, String attachment) {
        skeleton.findSlot(slot).setAttachmentName(attachment);
    }

    public void setSlotColorTransform(String slot, ColorTransform ct, boolean flag) {
        skeleton.findSlot(slot).setColorTransform(ct, flag);
    }

    public void setSlotColorTransform(String slot, ColorTransform ct) {
        setSlotColorTransform(slot, ct, false);
    }

    /** The 8 values as in {@link ColorTransform}. */
    public void setSlotColorTransform(String slot, float[] values) {
        setSlotColorTransform(slot, new ColorTransform(values), false);
    }

    public void attachSkeletonToSlot(String slot, String bone, float mass, float scale, float angBias, float sx, float sy,
                                     float x, float y, float mixDuration, boolean discardSlot, SpineObject obj) {
        slotSkeletons.put(slot, new SlotSkeleton(slot, bone, mass, scale, angBias, sx, sy, x, y, mixDuration, discardSlot, obj));
    }

    public void removeSkeletonFromSlot(String slot) {
        slotSkeletons.remove(slot);
    }

    /** The skeletons attached to slots, by slot name. */
    public Map<String, SlotSkeleton> getSlotSkeletons() {
        return slotSkeletons;
    }

    @Override
    public void dispose() {
        if (isDisposed()) return;
        state.clearTracks();
        slotSkeletons.clear();
        onPostUpdate.removeAll();
        super.dispose();
    }
}
