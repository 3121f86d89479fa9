// Stand-in for the engine's com.ixledex.model.reader.ObjReader: reads Wavefront OBJ: positions,
// normals, texture coordinates, polygon faces (fanned into triangles), groups and objects as meshes,
// usemtl as one geometry per material, and from mtllib each material's name, diffuse colour and
// diffuse map. Missing normals are computed from the faces when the options ask for them.
package com.ixledex.model.reader;

import com.ixledex.io.Stream;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.FaceData;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.texture.Texture;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class ObjReader
{
    private final List<float[]> v = new ArrayList<>(), vt = new ArrayList<>(), vn = new ArrayList<>();

    /** One geometry being built: its vertices are unique (position, uv, normal) triples. */
    private static final class Part
    {
        final String material;
        final HashMap<String, Integer> index = new HashMap<>();
        final List<int[]> vertices = new ArrayList<>();
        final List<Integer> triangles = new ArrayList<>();

        Part(String material)
        {
            this.material = material;
        }
    }

    private static final class Group
    {
        final String name;
        final LinkedHashMap<String, Part> parts = new LinkedHashMap<>();

        Group(String name)
        {
            this.name = name;
        }
    }

    public void read(Model model, ModelReaderSettings settings) throws IOException
    {
        Stream stream = settings.stream;
        v.clear();
        vt.clear();
        vn.clear();
        List<Group> groups = new ArrayList<>();
        Group group = null;
        String material = null;
        List<String> libraries = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(stream.open(), StandardCharsets.UTF_8)))
        {
            String line;
            int lineNumber = 0;
            while ((line = in.readLine()) != null)
            {
                lineNumber++;
                int hash = line.indexOf('#');
                if (hash >= 0) line = line.substring(0, hash);
                line = line.trim();
                if (line.isEmpty()) continue;
                String[] t = line.split("\\s+");
                try
                {
                    switch (t[0])
                    {
                        case "v": v.add(floats(t, 3)); break;
                        case "vt": vt.add(floats(t, 2)); break;
                        case "vn": vn.add(floats(t, 3)); break;
                        case "g":
                        case "o":
                            group = new Group(t.length > 1 ? line.substring(t[0].length()).trim() : null);
                            groups.add(group);
                            break;
                        case "usemtl": material = line.substring(6).trim(); break;
                        case "mtllib": libraries.add(line.substring(6).trim()); break;
                        case "f":
                            if (group == null) groups.add(group = new Group(null));
                            face(group.parts.computeIfAbsent(material, Part::new), t);
                            break;
                        default: break;
                    }
                } catch (RuntimeException ex)
                {
                    throw new IOException(stream.getName() + ":" + lineNumber + ": bad line: " + line, ex);
                }
            }
        }
        model.name = stream.getName();
        for (String library : libraries) readMaterials(model, new Stream(stream.getLocation(), library));
        boolean computeNormals = settings.options == null || settings.options.isReaderObjNormals();
        String baseName = stream.trimExtension().getName();
        for (Group g : groups)
        {
            Mesh mesh = null;
            for (Part part : g.parts.values())
            {
                if (part.triangles.isEmpty()) continue;
                if (mesh == null)
                {
                    mesh = new Mesh(g.name != null ? g.name : baseName);
                    model.addMesh(0, mesh);
                }
                mesh.addGeometry(build(model, part, computeNormals));
            }
        }
    }

    private static float[] floats(String[] t, int n)
    {
        float[] f = new float[n];
        for (int i = 0; i < n && i + 1 < t.length; i++) f[i] = Float.parseFloat(t[i + 1]);
        return f;
    }

    private void face(Part part, String[] t)
    {
        int[] corners = new int[t.length - 1];
        for (int i = 1; i < t.length; i++)
        {
            String[] refs = t[i].split("/", -1);
            int p = ref(refs[0], v.size());
            int uv = refs.length > 1 && !refs[1].isEmpty() ? ref(refs[1], vt.size()) : -1;
            int n = refs.length > 2 && !refs[2].isEmpty() ? ref(refs[2], vn.size()) : -1;
            String key = p + "/" + uv + "/" + n;
            Integer index = part.index.get(key);
            if (index == null)
            {
                index = part.vertices.size();
                part.vertices.add(new int[]{p, uv, n});
                part.index.put(key, index);
            }
            corners[i - 1] = index;
        }
        for (int i = 1; i + 1 < corners.length; i++)
        {
            part.triangles.add(corners[0]);
            part.triangles.add(corners[i]);
            part.triangles.add(corners[i + 1]);
        }
    }

    /** OBJ indices start at 1; negative ones count back from the last element read. */
    private static int ref(String s, int count)
    {
        int i = Integer.parseInt(s);
        int index = i < 0 ? count + i : i - 1;
        if (index < 0 || index >= count) throw new IndexOutOfBoundsException("index " + i);
        return index;
    }

    private GeometryData build(Model model, Part part, boolean computeNormals)
    {
        int n = part.vertices.size();
        boolean hasUv = false, hasNormal = true;
        for (int[] c : part.vertices)
        {
            hasUv |= c[1] >= 0;
            hasNormal &= c[2] >= 0;
        }
        float[] pos = new float[n * 3], nrm = new float[n * 3], uv = new float[n * 2];
        for (int i = 0; i < n; i++)
        {
            int[] c = part.vertices.get(i);
            System.arraycopy(v.get(c[0]), 0, pos, i * 3, 3);
            if (c[1] >= 0) System.arraycopy(vt.get(c[1]), 0, uv, i * 2, 2);
            if (c[2] >= 0) System.arraycopy(vn.get(c[2]), 0, nrm, i * 3, 3);
        }
        int[] indices = new int[part.triangles.size()];
        for (int i = 0; i < indices.length; i++) indices[i] = part.triangles.get(i);
        if (!hasNormal && computeNormals) computeNormals(pos, indices, nrm);

        VertexData vertices = new VertexData();
        vertices.positions = new Vec3Array(pos);
        if (hasNormal || computeNormals) vertices.normals = new Vec3Array(nrm);
        if (hasUv) vertices.texCoords = new Vec2Array(uv);
        GeometryData geometry = new GeometryData(new FaceData(new Faces(indices), vertices), -1);
        if (part.material != null)
        {
            MaterialStandard m = model.getMaterial(part.material);
            if (m == null) model.addMaterial(m = new MaterialStandard(part.material));
            geometry.setMaterial(m, m.getKey());
            geometry.setMaterialKey(part.material);
        }
        return geometry;
    }

    /** Smooth normals: the normalised sum of the face normals around each vertex. */
    private static void computeNormals(float[] p, int[] tri, float[] out)
    {
        for (int f = 0; f + 2 < tri.length; f += 3)
        {
            int a = tri[f] * 3, b = tri[f + 1] * 3, c = tri[f + 2] * 3;
            float ux = p[b] - p[a], uy = p[b + 1] - p[a + 1], uz = p[b + 2] - p[a + 2];
            float vx = p[c] - p[a], vy = p[c + 1] - p[a + 1], vz = p[c + 2] - p[a + 2];
            float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
            for (int k : new int[]{a, b, c})
            {
                out[k] += nx;
                out[k + 1] += ny;
                out[k + 2] += nz;
            }
        }
        for (int i = 0; i < out.length; i += 3)
        {
            float l = (float) Math.sqrt(out[i] * out[i] + out[i + 1] * out[i + 1] + out[i + 2] * out[i + 2]);
            if (l > 0)
            {
                out[i] /= l;
                out[i + 1] /= l;
                out[i + 2] /= l;
            }
        }
    }

    /** Reads newmtl, Kd and map_Kd; a missing library is skipped. */
    private static void readMaterials(Model model, Stream library) throws IOException
    {
        if (!library.exists()) return;
        MaterialStandard current = null;
        try (InputStream raw = library.open();
             BufferedReader in = new BufferedReader(new InputStreamReader(raw, StandardCharsets.UTF_8)))
        {
            String line;
            while ((line = in.readLine()) != null)
            {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] t = line.split("\\s+");
                if (t[0].equals("newmtl"))
                {
                    String name = line.substring(6).trim();
                    current = model.getMaterial(name);
                    if (current == null) model.addMaterial(current = new MaterialStandard(name));
                } else if (current != null && t[0].equals("Kd") && t.length >= 4)
                {
                    SurfaceStandard s = current.getSurfaceDefault();
                    s.diffuse.set(Float.parseFloat(t[1]), Float.parseFloat(t[2]), Float.parseFloat(t[3]));
                } else if (current != null && t[0].equals("map_Kd") && t.length >= 2)
                {
                    // Options such as -s u v come first; the file name is last.
                    Map map = new Map(Map.MapType.Diffuse);
                    String texture = t[t.length - 1];
                    if (model.assets != null) map.setTexture(model.assets, texture);
                    else map.setTexture(new Texture(texture));
                    current.getSurfaceDefault().getMapList().put(map);
                }
            }
        }
    }
}
