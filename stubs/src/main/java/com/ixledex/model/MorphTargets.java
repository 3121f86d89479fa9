// Stand-in for the engine's com.ixledex.model.MorphTargets: the named morph targets of a geometry.
package com.ixledex.model;

import com.ixledex.math.Vec3Array;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;

public class MorphTargets
{
    public final Map<String, Vec3Array> targets = new LinkedHashMap<>();

    public List<String> getTargetNames()
    {
        return new ArrayList<>(targets.keySet());
    }
}
