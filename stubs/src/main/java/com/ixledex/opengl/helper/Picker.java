// Stand-in for the engine's com.ixledex.opengl.helper.Picker: colour-id picking. It hands out a distinct colour
// id per picked object; the pickable draws its objects in their colours and the picker reads back what lies under
// the pointer. With no pixels to read, the read-back is done geometrically: each model drawn in the pass is kept
// with its colour and modelview, and the ray through a pixel of the area (from the view's projection and
// viewport) is met with the model's bounding box; the nearest hit is the object of that pixel.
package com.ixledex.opengl.helper;

import com.ixledex.camera.Viewport;
import com.ixledex.math.Area;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.model.Model;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.SceneView;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.IVolume;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Picker
{
    /** The picker whose pass is being drawn on this thread. */
    private static final ThreadLocal<Picker> PASS = new ThreadLocal<>();

    private final Pickable pickable;
    private final HashMap<Object, Integer> ids = new HashMap<>();
    /** What the pass drew: colour id, modelview, bounding box. */
    private final List<Object[]> drawn = new ArrayList<>();
    private int pickAccuracy = 1;
    private boolean clearAfterPicking = true;

    public Picker(Pickable pickable)
    {
        this.pickable = pickable;
    }

    public Pickable getPickable()
    {
        return pickable;
    }

    public void setPickAccuracy(int pickAccuracy)
    {
        this.pickAccuracy = pickAccuracy;
    }

    public int getPickAccuracy()
    {
        return pickAccuracy;
    }

    public void setClearAfterPicking(boolean clear)
    {
        clearAfterPicking = clear;
    }

    /** The colour id (opaque RGBA) standing for the object in the picking pass. */
    public int getColorId(Object object)
    {
        return ids.computeIfAbsent(object, o -> ((ids.size() + 1) << 8) | 0xff);
    }

    /** A model drawn in the context's current colour and modelview; kept when a picking pass is being drawn. */
    public static void drawn(GLc glc, Model model)
    {
        Picker picker = PASS.get();
        IVolume<?> volume = model == null ? null : model.getVolume(0);
        if (picker == null || !(volume instanceof Box)) return;
        int color = 0;
        for (float c : glc.getColor()) color = color << 8 | Math.round(c * 255);
        picker.drawn.add(new Object[] {color, new Mat4x4(glc.getModelview().peek()), volume});
    }

    /** Asks the pickable whether it wants the event, lets it draw, then reports the objects under the area or a miss. */
    public void processPicking(IGLApi api, SceneView view, PickingEvent event, Area area)
    {
        if (!pickable.pickEvent(api, event, area)) return;
        drawn.clear();
        PASS.set(this);
        try
        {
            pickable.renderObjects(api, view, this);
        } finally
        {
            PASS.remove();
        }
        Set<Object> picked = new LinkedHashSet<>();
        for (int y = area.y; y < area.y + Math.max(area.height, 1); y++)
            for (int x = area.x; x < area.x + Math.max(area.width, 1); x++)
            {
                Object hit = hit(view, x, y);
                if (hit != null) picked.add(hit);
            }
        drawn.clear();
        if (picked.isEmpty()) pickable.pickMissed(api, event, area);
        else pickable.processPicked(api, event, area, picked.iterator().next(), picked);
        if (clearAfterPicking) ids.clear();
    }

    /** The object whose drawn box the ray through the pixel (y down from the viewport's top) meets first, or null. */
    private Object hit(SceneView view, int x, int y)
    {
        Viewport viewport = view.getViewport();
        float nx = 2f * (x - viewport.x) / Math.max(viewport.width, 1) - 1;
        float ny = 1 - 2f * (y - viewport.y) / Math.max(viewport.height, 1);
        Object nearest = null;
        float nearestT = Float.MAX_VALUE;
        for (Object[] item : drawn)
        {
            Mat4x4 inverse = Mat4x4.multiply(new Mat4x4(), view.getProjection().getMatrix(), (Mat4x4) item[1]).inverse();
            Vec3 a = inverse.multiplyDivW(new Vec3(), new Vec3(nx, ny, -1)), b = inverse.multiplyDivW(new Vec3(), new Vec3(nx, ny, 1));
            Box box = (Box) item[2];
            float[] from = {a.x, a.y, a.z}, to = {b.x, b.y, b.z};
            float[] min = {box.getMin().x, box.getMin().y, box.getMin().z}, max = {box.getMax().x, box.getMax().y, box.getMax().z};
            float t0 = 0, t1 = 1;
            for (int i = 0; i < 3 && t0 <= t1; i++)
            {
                float d = to[i] - from[i];
                if (Math.abs(d) < 1e-9f)
                {
                    if (from[i] < min[i] || from[i] > max[i]) t0 = 2;
                    continue;
                }
                float u = (min[i] - from[i]) / d, v = (max[i] - from[i]) / d;
                t0 = Math.max(t0, Math.min(u, v));
                t1 = Math.min(t1, Math.max(u, v));
            }
            if (t0 > t1 || t0 >= nearestT) continue;
            for (var entry : ids.entrySet())
                if (entry.getValue().equals(item[0]))
                {
                    nearest = entry.getKey();
                    nearestT = t0;
                }
        }
        return nearest;
    }
}
