// Stand-in for the engine's com.ixledex.texture.ITexture: pixels held in memory. Colours are
// packed as 0xAARRGGBB.
package com.ixledex.texture;

public interface ITexture
{
    int getWidth();

    int getHeight();

    int getDepth();

    int getComponents();

    int getColor(int face, int level, int x, int y, int z);

    void setColor(int face, int level, int x, int y, int z, int color);
}
