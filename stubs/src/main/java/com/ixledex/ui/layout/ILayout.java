// Stand-in for the engine's com.ixledex.ui.layout.ILayout: places a panel's children (no layout pass runs in the
// stand-in).
package com.ixledex.ui.layout;

public interface ILayout
{
}
