// Stand-in for the engine's com.ixledex.gamekit.component.AnimationComponent: the motions a game object plays (no animation runs here).
package com.ixledex.gamekit.component;

import com.ixledex.model.asset.AsyncMotion;
import com.ixledex.util.Array;

public class AnimationComponent extends ScriptComponent
{
    /** The motions the object plays. */
    public Array<AsyncMotion> motions = new Array<>();
}
