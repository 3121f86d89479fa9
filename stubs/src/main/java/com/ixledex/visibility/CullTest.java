// Stand-in for the engine's com.ixledex.visibility.CullTest: the result of testing a volume against a frustum.
package com.ixledex.visibility;

public enum CullTest
{
    Visible, Culled
}
