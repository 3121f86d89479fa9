// Stand-in for the engine's com.ixledex.shape.geometry.Grid: a grid of cells in the XZ plane.
package com.ixledex.shape.geometry;

import com.ixledex.shape.IShapeRepresentation;

public class Grid extends IShapeRepresentation.Base<Grid>
{
    public final int cellsX;
    public final int cellsZ;
    public final float width;
    public final float depth;
    public final float u;
    public final float v;

    public Grid(int cellsX, int cellsZ, float width, float depth, float u, float v)
    {
        this.cellsX = cellsX;
        this.cellsZ = cellsZ;
        this.width = width;
        this.depth = depth;
        this.u = u;
        this.v = v;
    }
}
