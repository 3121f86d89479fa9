// Stand-in for the engine's com.ixledex.model.writer.ds3.Ds3Writer: writes the model's meshes (level
// of detail 0, child models included) as a 3DS file: one object per geometry with its vertices,
// texture coordinates, faces and material group, and the materials' names, diffuse colours and
// diffuse maps. Geometries over 65535 vertices or faces cannot be written in 3DS.
package com.ixledex.model.writer.ds3;

import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.model.util.Utils;
import com.ixledex.model.writer.IModelWriter;
import com.ixledex.model.writer.ModelWriterSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class Ds3Writer implements IModelWriter
{
    /** A chunk being built: little-endian data, then its sub-chunks. */
    private static final class Chunk
    {
        final int id;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        Chunk(int id)
        {
            this.id = id;
        }

        Chunk u16(int v)
        {
            data.write(v);
            data.write(v >> 8);
            return this;
        }

        Chunk u32(int v)
        {
            return u16(v).u16(v >>> 16);
        }

        Chunk f32(float f)
        {
            return u32(Float.floatToIntBits(f));
        }

        Chunk string(String s)
        {
            data.writeBytes(s.getBytes(StandardCharsets.ISO_8859_1));
            data.write(0);
            return this;
        }

        Chunk add(Chunk child)
        {
            data.writeBytes(child.bytes());
            return this;
        }

        byte[] bytes()
        {
            byte[] body = data.toByteArray();
            Chunk head = new Chunk(0);
            head.u16(id).u32(body.length + 6);
            byte[] out = new byte[body.length + 6];
            System.arraycopy(head.data.toByteArray(), 0, out, 0, 6);
            System.arraycopy(body, 0, out, 6, body.length);
            return out;
        }
    }

    @Override
    public void write(Model model, ModelWriterSettings settings) throws IOException
    {
        Chunk editor = new Chunk(0x3D3D).add(new Chunk(0x3D3E).u32(3));
        for (MaterialStandard m : Utils.listMaterials(model, true))
        {
            if (m.getName() == null) continue;
            Chunk material = new Chunk(0xAFFF).add(new Chunk(0xA000).string(m.getName()));
            SurfaceStandard s = m.getSurfaceDefault();
            material.add(new Chunk(0xA020).add(color(s.diffuse.r, s.diffuse.g, s.diffuse.b)));
            Map diffuse = s.getMapList().get(Map.MapType.Diffuse);
            if (diffuse != null && diffuse.getTextureName() != null)
                material.add(new Chunk(0xA200).add(new Chunk(0xA300).string(diffuse.getTextureName())));
            editor.add(material);
        }
        int index = 0;
        for (Model m : Utils.listModels(model))
            for (Mesh mesh : Utils.listMeshes(m, 0, false))
                for (GeometryData g : mesh.getGeometries())
                {
                    String name = (mesh.name != null ? mesh.name : "mesh") + (mesh.getNumGeometries() > 1 ? "_" + index : "");
                    Chunk object = object(g, name);
                    if (object != null) editor.add(object);
                    index++;
                }
        Chunk main = new Chunk(0x4D4D).add(new Chunk(0x0002).u32(3)).add(editor);
        try (OutputStream out = settings.stream.openOut())
        {
            out.write(main.bytes());
        }
    }

    private static Chunk color(float r, float g, float b)
    {
        Chunk c = new Chunk(0x0011);
        c.data.write(Math.round(r * 255));
        c.data.write(Math.round(g * 255));
        c.data.write(Math.round(b * 255));
        return c;
    }

    private static Chunk object(GeometryData g, String name) throws IOException
    {
        VertexData vd = g.getVertices();
        if (vd == null || vd.positions == null) return null;
        float[] p = vd.positions.raw();
        int[] faces = g.getFaceData().faces.raw();
        int count = p.length / 3, numFaces = faces.length / 3;
        if (count > 0xFFFF || numFaces > 0xFFFF) throw new IOException("Too many vertices or faces for 3DS: " + name);
        Chunk vertices = new Chunk(0x4110).u16(count);
        for (float f : p) vertices.f32(f);
        Chunk mesh = new Chunk(0x4100).add(vertices);
        if (vd.texCoords != null)
        {
            Chunk uv = new Chunk(0x4140).u16(count);
            for (float f : vd.texCoords.raw()) uv.f32(f);
            mesh.add(uv);
        }
        Chunk faceList = new Chunk(0x4120).u16(numFaces);
        for (int i = 0; i < numFaces; i++) faceList.u16(faces[i * 3]).u16(faces[i * 3 + 1]).u16(faces[i * 3 + 2]).u16(0);
        String material = g.getMaterial() instanceof MaterialStandard ? ((MaterialStandard) g.getMaterial()).getName()
                : g.getMaterialKey() != null ? g.getMaterialKey().toString() : null;
        if (material != null)
        {
            Chunk group = new Chunk(0x4130).string(material).u16(numFaces);
            for (int i = 0; i < numFaces; i++) group.u16(i);
            faceList.add(group);
        }
        mesh.add(faceList);
        return new Chunk(0x4000).string(name).add(mesh);
    }
}
