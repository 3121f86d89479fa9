// Stand-in for the engine's com.ixledex.renderer.BatchProfile: counts of what the batches drew in the last frame
// (nothing is drawn, so 0).
package com.ixledex.renderer;

public final class BatchProfile
{
    private static final BatchProfile INSTANCE = new BatchProfile();

    public static BatchProfile get()
    {
        return INSTANCE;
    }

    public int getPrevNumBatches()
    {
        return 0;
    }

    public int getPrevNumIndices()
    {
        return 0;
    }

    public int getPrevNumVertices()
    {
        return 0;
    }
}
