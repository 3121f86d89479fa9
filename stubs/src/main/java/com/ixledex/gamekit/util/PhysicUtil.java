// Stand-in for the engine's com.ixledex.gamekit.util.PhysicUtil: helpers between models and physics.
package com.ixledex.gamekit.util;

import com.ixledex.math.Vec3Array;
import com.ixledex.model.FaceData;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;

import java.util.Arrays;

public final class PhysicUtil
{
    private PhysicUtil()
    {
    }

    /** The meshes of a level of detail (and their children) merged into one geometry for physics: positions and triangles; null when there are none. */
    public static GeometryData modelToGeometry(Model model, int lod)
    {
        float[] positions = new float[0];
        int[] indices = new int[0];
        java.util.ArrayDeque<Mesh> meshes = new java.util.ArrayDeque<>();
        for (Mesh mesh : model.getMeshes(lod)) meshes.add(mesh);
        while (!meshes.isEmpty())
        {
            Mesh mesh = meshes.poll();
            for (Mesh child : mesh.getChilds()) meshes.add(child);
            for (GeometryData geometry : mesh.getGeometries())
            {
                Vec3Array at3 = geometry.getVertices().positions;
                float[] p = Arrays.copyOf(at3.raw(), at3.length * 3);
                int[] f = geometry.getFaceData().faces.raw();
                int base = positions.length / 3, at = indices.length;
                positions = Arrays.copyOf(positions, positions.length + p.length);
                System.arraycopy(p, 0, positions, base * 3, p.length);
                indices = Arrays.copyOf(indices, at + f.length);
                for (int i = 0; i < f.length; i++) indices[at + i] = f[i] + base;
            }
        }
        if (indices.length == 0) return null;
        VertexData vertices = new VertexData();
        vertices.positions = new Vec3Array(positions);
        return new GeometryData(new FaceData(new Faces(indices), vertices), -1);
    }
}
