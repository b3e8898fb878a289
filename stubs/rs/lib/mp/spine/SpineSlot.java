// Stand-in for the engine: a skeleton slot (records its attachment and colour transform).
package rs.lib.mp.spine;

import shading.ColorTransform;

public class SpineSlot {
    private final String name;
    private String attachmentName;
    private ColorTransform colorTransform;
    private boolean colorTransformFlag;

    SpineSlot(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The attachment shown in the slot; null = the setup attachment, "" = none. */
    public String getAttachmentName() {
        return attachmentName;
    }

    void setAttachmentName(String attachmentName) {
        this.attachmentName = attachmentName;
    }

    public ColorTransform getColorTransform() {
        return colorTransform;
    }

    /** The flag given with the last colour transform. */
    public boolean getColorTransformFlag() {
        return colorTransformFlag;
    }

    void setColorTransform(ColorTransform ct, boolean flag) {
        colorTransform = ct;
        colorTransformFlag = flag;
    }
}
