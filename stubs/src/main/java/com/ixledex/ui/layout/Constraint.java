// Stand-in for the engine's com.ixledex.ui.layout.Constraint: a child's place in a grid layout (cell, span, weight,
// fill, anchor).
package com.ixledex.ui.layout;

import com.ixledex.font.Anchor;

public class Constraint
{
    public int gridX, gridY, gridWidth = 1, gridHeight = 1;
    public float weightX, weightY;
    public boolean fillWidth, fillHeight;
    public Anchor anchor = Anchor.Center;

    public Constraint setGrid(int gridX, int gridY)
    {
        this.gridX = gridX;
        this.gridY = gridY;
        return this;
    }

    public Constraint setWeight(float weightX, float weightY)
    {
        this.weightX = weightX;
        this.weightY = weightY;
        return this;
    }

    public Constraint setFill(boolean fillWidth, boolean fillHeight)
    {
        this.fillWidth = fillWidth;
        this.fillHeight = fillHeight;
        return this;
    }

    public Constraint setAnchor(Anchor anchor)
    {
        this.anchor = anchor;
        return this;
    }
}
