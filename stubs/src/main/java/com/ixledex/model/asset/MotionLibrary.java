// Stand-in for the engine's com.ixledex.model.asset.MotionLibrary: motions by id.
package com.ixledex.model.asset;

import com.ixledex.util.ReaderSettings;

public class MotionLibrary extends AssetLibrary<String, AsyncMotion>
{
    public void add(ReaderSettings settings, AsyncMotion motion)
    {
        add(motion.getID(), motion);
    }
}
