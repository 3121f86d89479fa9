// Stand-in for the engine's com.ixledex.gamekit.component.Dof6ConstraintComponent: a six-degrees-of-freedom joint between game objects.
package com.ixledex.gamekit.component;


public class Dof6ConstraintComponent extends ScriptComponent implements IConstraintComponent
{
}
