// Stand-in for the engine's com.ixledex.font.IFont: a loaded font; no glyphs are rendered in the stand-in.
package com.ixledex.font;

public interface IFont
{
    int getFontSize();
}
