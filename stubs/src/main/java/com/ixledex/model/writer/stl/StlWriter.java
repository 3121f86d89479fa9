// Stand-in for the engine's com.ixledex.model.writer.stl.StlWriter: writes the model's meshes (level of detail 0,
// child models included) as an ASCII STL file, one facet per triangle with its face normal.
package com.ixledex.model.writer.stl;

import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.model.util.Utils;
import com.ixledex.model.writer.IModelWriter;
import com.ixledex.model.writer.ModelWriterSettings;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class StlWriter implements IModelWriter
{
    @Override
    public void write(Model model, ModelWriterSettings settings) throws IOException
    {
        String name = model.name != null ? model.name : "model";
        try (OutputStream out = settings.stream.openOut();
             Writer w = new OutputStreamWriter(out, StandardCharsets.US_ASCII))
        {
            w.write("solid " + name + "\n");
            for (Model m : Utils.listModels(model))
                for (Mesh mesh : Utils.listMeshes(m, 0, false))
                    for (GeometryData g : mesh.getGeometries())
                    {
                        VertexData vd = g.getVertices();
                        if (vd == null || vd.positions == null) continue;
                        float[] p = vd.positions.raw();
                        int[] faces = g.getFaceData().faces.raw();
                        for (int i = 0; i + 2 < faces.length; i += 3)
                            facet(w, p, faces[i] * 3, faces[i + 1] * 3, faces[i + 2] * 3);
                    }
            w.write("endsolid " + name + "\n");
        }
    }

    private static void facet(Writer w, float[] p, int a, int b, int c) throws IOException
    {
        float ux = p[b] - p[a], uy = p[b + 1] - p[a + 1], uz = p[b + 2] - p[a + 2];
        float vx = p[c] - p[a], vy = p[c + 1] - p[a + 1], vz = p[c + 2] - p[a + 2];
        float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
        float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (length > 0)
        {
            nx /= length;
            ny /= length;
            nz /= length;
        }
        w.write(String.format(Locale.ROOT, " facet normal %g %g %g\n  outer loop\n", nx, ny, nz));
        for (int i : new int[] {a, b, c})
            w.write(String.format(Locale.ROOT, "   vertex %g %g %g\n", p[i], p[i + 1], p[i + 2]));
        w.write("  endloop\n endfacet\n");
    }
}
