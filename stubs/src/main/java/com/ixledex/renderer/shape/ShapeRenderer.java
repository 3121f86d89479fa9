// Stand-in for the engine's com.ixledex.renderer.shape.ShapeRenderer: draws shape representations (nothing here)
// or bakes them into a batch.
package com.ixledex.renderer.shape;

import com.ixledex.math.Mat4x4;
import com.ixledex.opengl.IGLApi;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.Renderer;
import com.ixledex.shape.IShapeRepresentation;
import com.ixledex.texture.TextureID;

public final class ShapeRenderer
{
    private ShapeRenderer()
    {
    }

    public static void renderShape(IGLApi api, boolean depthTest, Mat4x4 matrix, IShapeRepresentation... shapes)
    {
    }

    /** Draws textured shapes; dimension is 2 for a 2D texture, 3 for a cube map. */
    public static void renderShape(IGLApi api, TextureID texture, int dimension, Mat4x4 matrix, IShapeRepresentation... shapes)
    {
    }

    public static void renderShape(Renderer renderer, boolean lighting, boolean depthTest, Mat4x4 matrix, IShapeRepresentation... shapes)
    {
    }

    /** A batch holding the shapes, to draw many times. */
    public static Batch toBatch(Batch.CreateType type, boolean lighting, boolean depthTest, IShapeRepresentation... shapes)
    {
        return new Batch(type);
    }
}
