package app;

import java.util.TreeMap;

/**
 * Material map entries keyed by name.
 */
public final class PlatformMaterials {
    /**
     * Kept sorted by key. getEntry returns null for a name with no entry.
     */
    public final TreeMap<String, MaterialMap> entries = new TreeMap<String, MaterialMap>();

    public MaterialMap getEntry(String platform) {
        return entries.get(platform);
    }
}
