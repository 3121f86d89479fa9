// CloudsManager, part of SkyX: the flat cloud layers of a SkyX sky (settings
// held; nothing is drawn).
package com.ixledex.effects.skyx;

import com.ixledex.math.Vec2;
import com.ixledex.util.Array;

/**
 * Layers keep the order they were added in. registerAll and update do nothing.
 */
public class CloudsManager
{
    /** One cloud layer. */
    public static class CloudLayer
    {
        /** Layer settings (SkyX defaults). */
        public static class Options
        {
            public float height = 100;
            public float scale = 0.001f;
            public Vec2 windDirection = new Vec2(1, 1);
            public float timeMultiplier = 0.125f;
            public float distanceAttenuation = 0.05f;
            public float detailAttenuation = 1;
            public float heightVolume = 0.25f;
            public float volumetricDisplacement = 0.01f;
        }

        private final Options options;

        public CloudLayer(Options options)
        {
            // The options object is kept, not copied, so edits through getOptions or the caller's
            // reference change the layer.
            this.options = options;
        }

        public Options getOptions()
        {
            return options;
        }
    }

    private final SkyX skyX;
    private final Array<CloudLayer> layers = new Array<>();

    public CloudsManager(SkyX skyX)
    {
        this.skyX = skyX;
    }

    public SkyX getSkyX()
    {
        return skyX;
    }

    public CloudLayer add(CloudLayer.Options options)
    {
        // Each call makes a new layer, so two layers can share one options object.
        CloudLayer layer = new CloudLayer(options);
        layers.add(layer);
        return layer;
    }

    public void remove(CloudLayer layer)
    {
        layers.remove(layer);
    }

    public void removeAll()
    {
        layers.clear();
    }

    public Array<CloudLayer> getCloudLayers()
    {
        // This is the live list, so changes to it change the manager's layers.
        return layers;
    }

    /** Registers the layers' materials with the sky; nothing to do without drawing. */
    public void registerAll()
    {
    }

    public void update()
    {
    }

    public void destroy()
    {
        // Drops the layers just as removeAll does.
        layers.clear();
    }
}
