// Stand-in for the engine: a skeleton (skin, slots and bones; placeholder art has every slot and bone name).
package rs.lib.mp.spine;

import java.util.Collection;
import java.util.LinkedHashMap;

public class SpineSkeleton {
    private String skin = "default";
    private final LinkedHashMap<String, SpineSlot> slots = new LinkedHashMap<>();
    private final LinkedHashMap<String, SpineBone> bones = new LinkedHashMap<>();

    public String getSkin() {
        return skin;
    }

    public void setSkin(String skin) {
        this.skin = skin;
    }

    /** Puts every slot back to its setup attachment. */
    public void setToSetupPose() {
        for (SpineSlot s : slots.values()) s.setAttachmentName(null);
    }

    public SpineSlot findSlot(String name) {
        return slots.computeIfAbsent(name, SpineSlot::new);
    }

    public SpineBone findBone(String name) {
        return bones.computeIfAbsent(name, SpineBone::new);
    }

    public Collection<SpineSlot> getSlots() {
        return slots.values();
    }
}
