// Stand-in for the engine's com.ixledex.model.util.Utils.
package com.ixledex.model.util;

import com.ixledex.model.asset.AssetManager;

public final class Utils
{
    private Utils()
    {
    }

    /** An asset manager with no GPU behind it. */
    public static AssetManager simpleAssets()
    {
        return new AssetManager();
    }
}
