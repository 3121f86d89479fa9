// Stand-in for the engine's com.ixledex.light.Lights: an ordered set of lights with a global
// ambient colour.
package com.ixledex.light;

import com.ixledex.camera.View;
import com.ixledex.math.Color3;
import com.ixledex.util.Array;

import java.util.Iterator;

public class Lights<T extends ILight> implements Iterable<T>
{
    private final Array<T> lights = new Array<>();
    private final Color3 ambientGlobal = new Color3(0.2f, 0.2f, 0.2f);

    /** A set of that many default lights. */
    public static Lights<Light> create(int count)
    {
        Lights<Light> lights = new Lights<>();
        for (int i = 0; i < count; i++) lights.addLight(new Light());
        return lights;
    }

    public void addLight(T light)
    {
        lights.add(light);
    }

    public T getLight(int i)
    {
        return lights.get(i);
    }

    public int getNumLights()
    {
        return lights.size();
    }

    @Override
    public Iterator<T> iterator()
    {
        return lights.iterator();
    }

    public Color3 getAmbientGlobal(Color3 out)
    {
        return out.set(ambientGlobal);
    }

    public void setAmbientGlobal(Color3 color)
    {
        ambientGlobal.set(color);
    }

    /** Copies the other set's values into these lights (the first ones), and its ambient colour. */
    public void set(Lights<T> other)
    {
        ambientGlobal.set(other.ambientGlobal);
        for (int i = 0; i < Math.min(lights.size(), other.lights.size()); i++)
        {
            T mine = lights.get(i), theirs = other.lights.get(i);
            if (mine instanceof Light && theirs instanceof Light) ((Light) mine).set((Light) theirs);
            else lights.set(i, theirs);
        }
        for (int i = lights.size(); i < other.lights.size(); i++) lights.add(other.lights.get(i));
    }

    /** Places the lights for the view: the GPU-side transform, nothing to do on the stand-in. */
    public void updateToView(View view)
    {
    }
}
