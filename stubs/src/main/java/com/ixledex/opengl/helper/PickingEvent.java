// Stand-in for the engine's com.ixledex.opengl.helper.PickingEvent: the pointer events a picker reports.
package com.ixledex.opengl.helper;

public enum PickingEvent
{
    Move, LeftPress, RightPress, LeftClick, DoubleLeftClick, Drag, Area
}
