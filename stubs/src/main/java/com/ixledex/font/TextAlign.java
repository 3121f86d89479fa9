// Stand-in for the engine's com.ixledex.font.TextAlign: how lines of text are placed against their anchor.
package com.ixledex.font;

public enum TextAlign
{
    Left, Center, Right, OnLine
}
