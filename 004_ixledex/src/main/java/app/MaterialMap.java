package app;

import com.ixledex.material.MapList;
import com.ixledex.texture.TextureID;

/**
 * A material map list with two names and an alpha mode.
 */
public final class MaterialMap {
    public String materialGraph, copyOfPlatform;
    public final MapList maps = new MapList();
    /**
     * Starts as No until a caller sets another mode.
     */
    public TextureID.AlphaMode alphaMode = TextureID.AlphaMode.No;
}
