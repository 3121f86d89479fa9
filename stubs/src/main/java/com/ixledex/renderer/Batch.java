// Stand-in for the engine's com.ixledex.renderer.Batch: a vertex buffer filled with primitives, then drawn. It
// counts what is put in it (vertices, primitives) and draws nothing.
package com.ixledex.renderer;

import com.ixledex.math.Vec3;
import com.ixledex.opengl.IGLApi;

public class Batch
{
    public enum PolygonType
    {
        POINTS, LINES, TRIANGLES
    }

    public enum CreateType
    {
        /** Kept after drawing, to draw again. */
        PERSISTENT,
        /** Refilled every frame. */
        DYNAMIC
    }

    private final CreateType createType;
    private PolygonType polygonType = PolygonType.TRIANGLES;
    private int numVertices;
    private int numPrimitives;
    private boolean allocated;

    public Batch()
    {
        this(CreateType.DYNAMIC);
    }

    public Batch(CreateType createType)
    {
        this.createType = createType;
    }

    public CreateType getCreateType()
    {
        return createType;
    }

    /** Gets the buffers for vertices with or without normals, texture coordinates and colours. */
    public void alloc(boolean normals, boolean texCoords, boolean colors)
    {
        allocated = true;
        numVertices = 0;
        numPrimitives = 0;
    }

    public void free()
    {
        allocated = false;
    }

    public boolean isAllocated()
    {
        return allocated;
    }

    /** Makes room for vertices and indices of one kind of primitive. */
    public void reserve(int vertices, int indices, PolygonType type)
    {
        polygonType = type;
    }

    public PolygonType getPolygonType()
    {
        return polygonType;
    }

    /** Normal and texture coordinates are Vec3/Vec2 or float[] and come in either order across engine versions; only the vertex counts here. */
    public void putVertex(Vec3 position, Object normalOrUv, Object uvOrNormal, byte[] color)
    {
        numVertices++;
    }

    public void putVertex(float[] position, Object normal, Object uv, byte[] color)
    {
        numVertices++;
    }

    /** Puts count vertices whose positions are packed in the array. */
    public void putVertex(int count, float[] positions, Object normals, Object uvs, byte[] colors)
    {
        numVertices += count;
    }

    public int getNumVertices()
    {
        return numVertices;
    }

    public int getNumPrimitives()
    {
        return numPrimitives;
    }

    public void putPoint(int index)
    {
        numPrimitives++;
    }

    public void putPoints()
    {
        numPrimitives++;
    }

    public void putLine(int a, int b)
    {
        numPrimitives++;
    }

    public void putLines()
    {
        numPrimitives++;
    }

    public void putLineStrip()
    {
        numPrimitives++;
    }

    public void putLineLoop()
    {
        numPrimitives++;
    }

    public void putTriangle(int a, int b, int c)
    {
        numPrimitives++;
    }

    public void putTriangles()
    {
        numPrimitives++;
    }

    public void putTriangleStrip()
    {
        numPrimitives++;
    }

    public void putTriangleFan()
    {
        numPrimitives++;
    }

    public void putQuadAsTriangle(int a, int b, int c, int d)
    {
        numPrimitives += 2;
    }

    public void disableColors()
    {
    }

    /** Ends filling: true when there is something to draw. The counts start again. */
    public boolean rewind()
    {
        boolean any = numVertices > 0;
        numVertices = 0;
        numPrimitives = 0;
        return any;
    }

    public void render(IGLApi api, boolean lighting, boolean texturing)
    {
    }

    public void render(IGLApi api, boolean lighting, boolean texturing, boolean blending, Object state)
    {
    }

    public void destroy(IGLApi api)
    {
        allocated = false;
    }
}
