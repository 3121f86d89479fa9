// Stand-in for the engine's com.ixledex.gamekit.component.HingeConstraintComponent: a hinge joint between game objects.
package com.ixledex.gamekit.component;


public class HingeConstraintComponent extends ScriptComponent implements IConstraintComponent
{
}
