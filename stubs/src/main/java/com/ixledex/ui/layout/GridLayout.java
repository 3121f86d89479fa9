// Stand-in for the engine's com.ixledex.ui.layout.GridLayout: children placed on a grid by their Constraint.
package com.ixledex.ui.layout;

public class GridLayout implements ILayout
{
}
