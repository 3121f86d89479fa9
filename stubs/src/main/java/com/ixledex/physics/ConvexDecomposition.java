// Stand-in for the engine's com.ixledex.physics.ConvexDecomposition: a mesh split into convex hulls, and the
// settings of the two decomposition algorithms (HACD, V-HACD). No decomposition is computed here.
package com.ixledex.physics;

import com.ixledex.math.Vec3Array;
import com.ixledex.util.Array;

public class ConvexDecomposition
{
    /** Settings of the hierarchical approximate convex decomposition. */
    public static class HACD
    {
        public int minNumClusters = 2;
        public float maxConcavity = 100;
        public boolean addExtraDistPoints;
        public boolean addFacePoints;
        public float connectDistance = 30;
        public int numTrianglesDecimatedMesh = 2000;
    }

    /** Settings of the volumetric hierarchical approximate convex decomposition. */
    public static class VHACD
    {
        public float maxConcavity = 0.0025f;
        public float alpha = 0.05f;
        public float beta = 0.05f;
        public float gamma = 0.00125f;
        public float delta = 0.05f;
        public float minVolumePerConvexHull = 0.0001f;
        public int resolution = 100000;
        public int maxVerticesPerConvexHull = 64;
        public int depth = 20;
        public int planeDownsampling = 4;
        public int convexHullDownsampling = 4;
        public boolean pca;
        public int mode;
        public boolean convexHullApproximation = true;
        public int numTrianglesDecimatedMesh = 2000;
    }

    /** The points of each hull. */
    public final Array<Vec3Array> hulls = new Array<>();

    public int getNumConvexHulls()
    {
        return hulls.size();
    }

    public int getNumPoints()
    {
        int n = 0;
        for (Vec3Array hull : hulls) n += hull.size();
        return n;
    }
}
