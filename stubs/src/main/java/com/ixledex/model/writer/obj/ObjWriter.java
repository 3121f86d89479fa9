// Stand-in for the engine's com.ixledex.model.writer.obj.ObjWriter: writes the model's meshes (level
// of detail 0, child models included) as Wavefront OBJ, one object per mesh and one usemtl per
// geometry, and its materials' names, diffuse colours and diffuse maps to a .mtl file beside it.
package com.ixledex.model.writer.obj;

import com.ixledex.io.Stream;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.model.writer.IModelWriter;
import com.ixledex.model.writer.ModelWriterSettings;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ObjWriter implements IModelWriter
{
    private int vertexBase, uvBase, normalBase;

    @Override
    public void write(Model model, ModelWriterSettings settings) throws IOException
    {
        vertexBase = uvBase = normalBase = 1;
        List<MaterialStandard> materials = new ArrayList<>();
        collectMaterials(model, materials);
        Stream mtl = new Stream(settings.stream.trimExtension().getPath() + ".mtl");
        try (PrintWriter out = new PrintWriter(new OutputStreamWriter(settings.stream.openOut(), StandardCharsets.UTF_8)))
        {
            out.println("# " + (model.name != null ? model.name : settings.stream.getName()));
            if (!materials.isEmpty()) out.println("mtllib " + mtl.getName());
            writeModel(out, model);
            if (out.checkError()) throw new IOException("Cannot write " + settings.stream.getPath());
        }
        if (!materials.isEmpty()) writeMaterials(mtl, materials);
    }

    private static void collectMaterials(Model model, List<MaterialStandard> out)
    {
        for (MaterialStandard m : model.getMaterials())
            if (m.getName() != null && !out.contains(m)) out.add(m);
        for (Model child : model.getChilds()) collectMaterials(child, out);
    }

    private void writeModel(PrintWriter out, Model model)
    {
        for (Mesh mesh : model.getMeshes(0)) writeMesh(out, mesh);
        for (Model child : model.getChilds()) writeModel(out, child);
    }

    private void writeMesh(PrintWriter out, Mesh mesh)
    {
        out.println("o " + (mesh.name != null && !mesh.name.isEmpty() ? mesh.name : "mesh"));
        for (GeometryData g : mesh.getGeometries())
        {
            VertexData vd = g.getVertices();
            if (vd == null || vd.positions == null) continue;
            float[] p = vd.positions.raw();
            float[] uv = vd.texCoords != null ? vd.texCoords.raw() : null;
            float[] n = vd.normals != null ? vd.normals.raw() : null;
            int count = p.length / 3;
            for (int i = 0; i < count; i++) out.println("v " + p[i * 3] + " " + p[i * 3 + 1] + " " + p[i * 3 + 2]);
            if (uv != null) for (int i = 0; i < count; i++) out.println("vt " + uv[i * 2] + " " + uv[i * 2 + 1]);
            if (n != null) for (int i = 0; i < count; i++) out.println("vn " + n[i * 3] + " " + n[i * 3 + 1] + " " + n[i * 3 + 2]);
            Object key = g.getMaterialKey();
            if (g.getMaterial() instanceof MaterialStandard && ((MaterialStandard) g.getMaterial()).getName() != null)
                out.println("usemtl " + ((MaterialStandard) g.getMaterial()).getName());
            else if (key != null) out.println("usemtl " + key);
            Faces faces = g.getFaceData().faces;
            int[] f = new int[3];
            for (int i = 0; i < faces.getNumFaces(); i++)
            {
                faces.get(i, f);
                StringBuilder line = new StringBuilder("f");
                for (int c : f)
                {
                    line.append(' ').append(vertexBase + c);
                    if (uv != null || n != null) line.append('/');
                    if (uv != null) line.append(uvBase + c);
                    if (n != null) line.append('/').append(normalBase + c);
                }
                out.println(line);
            }
            vertexBase += count;
            if (uv != null) uvBase += count;
            if (n != null) normalBase += count;
        }
    }

    private static void writeMaterials(Stream mtl, List<MaterialStandard> materials) throws IOException
    {
        try (PrintWriter out = new PrintWriter(new OutputStreamWriter(mtl.openOut(), StandardCharsets.UTF_8)))
        {
            for (MaterialStandard m : materials)
            {
                out.println("newmtl " + m.getName());
                SurfaceStandard s = m.getSurfaceDefault();
                if (s != null)
                {
                    out.println("Kd " + s.diffuse.r + " " + s.diffuse.g + " " + s.diffuse.b);
                    Map diffuse = s.getMapList().get(Map.MapType.Diffuse);
                    if (diffuse != null && diffuse.getTextureName() != null) out.println("map_Kd " + diffuse.getTextureName());
                }
                out.println();
            }
            if (out.checkError()) throw new IOException("Cannot write " + mtl.getPath());
        }
    }
}
