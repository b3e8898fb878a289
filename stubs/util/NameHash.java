// Stand-in for the engine: name hashes of display objects (also serves the files' app.names.NameHash).
package util;

import java.util.ArrayList;
import java.util.List;

public final class NameHash {
    private NameHash() {
    }

    /** 32-bit FNV-1a hash of the name; a null name hashes to 0. */
    public static int fromName(String name) {
        if (name == null) return 0;
        int h = 0x811c9dc5;
        for (int i = 0; i < name.length(); i++) {
            h ^= name.charAt(i);
            h *= 0x01000193;
        }
        return h;
    }

    public static int hashOf(String name) {
        return fromName(name);
    }

    /** prefix + start, prefix + (start + 1), ... count names. */
    public static List<String> buildNames(String prefix, int count, int start) {
        List<String> names = new ArrayList<>(count);
        for (int i = 0; i < count; i++) names.add(prefix + (start + i));
        return names;
    }
}
