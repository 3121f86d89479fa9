// Stand-in for the engine's com.ixledex.model.reader.LightingMode: how a reader computes normals.
package com.ixledex.model.reader;

public enum LightingMode
{
    Default, PerFace, PerVertex, SmoothAngle
}
