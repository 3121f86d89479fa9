// Stand-in for the engine's com.ixledex.model.util.Utils: walks a model's tree to list, count, move,
// remove and edit its models, meshes, geometries, materials and maps.
package com.ixledex.model.util;

import com.ixledex.animation.Animation;
import com.ixledex.camera.ICamera;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.texture.ITexture;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

public final class Utils
{
    public enum BoxPosition
    {
        Origin, Center, BottomCenter
    }

    private Utils()
    {
    }

    /** An asset manager with no GPU behind it. */
    public static AssetManager simpleAssets()
    {
        return new AssetManager();
    }

    // Listing.

    /** The model and all its descendants; none for no model (one not loaded yet). */
    public static HashSet<Model> listModels(Model model)
    {
        HashSet<Model> out = new LinkedHashSet<>();
        if (model != null) addModels(model, out);
        return out;
    }

    private static void addModels(Model model, HashSet<Model> out)
    {
        out.add(model);
        for (Model child : model.getChilds()) addModels(child, out);
    }

    /** The meshes of that level of detail (a negative level: of every level), child meshes and, when recursive, child models' included. */
    public static HashSet<Mesh> listMeshes(Model model, int lod, boolean recursive)
    {
        HashSet<Mesh> out = new LinkedHashSet<>();
        for (Model m : recursive ? listModels(model) : List.of(model))
            if (lod < 0)
                for (int l = 0; l < m.getNumLodLevels(); l++) for (Mesh mesh : m.getMeshes(l)) addMeshes(mesh, out);
            else if (lod < m.getNumLodLevels())
                for (Mesh mesh : m.getMeshes(lod)) addMeshes(mesh, out);
        return out;
    }

    private static void addMeshes(Mesh mesh, HashSet<Mesh> out)
    {
        out.add(mesh);
        for (Mesh child : mesh.getChilds()) addMeshes(child, out);
    }

    public static HashSet<GeometryData> listGeometryDatas(Collection<Mesh> meshes)
    {
        HashSet<GeometryData> out = new LinkedHashSet<>();
        for (Mesh mesh : meshes) out.addAll(mesh.getGeometries());
        return out;
    }

    /** The materials of the model and, when recursive, of its descendants. */
    public static HashSet<MaterialStandard> listMaterials(Model model, boolean recursive)
    {
        HashSet<MaterialStandard> out = new LinkedHashSet<>();
        for (Model m : recursive ? listModels(model) : List.of(model)) out.addAll(m.getMaterials());
        return out;
    }

    public static HashSet<Map> listMaps(Collection<? extends MaterialStandard> materials)
    {
        HashSet<Map> out = new LinkedHashSet<>();
        for (MaterialStandard m : materials)
            for (Map map : m.getSurfaceDefault().getMapList()) out.add(map);
        return out;
    }

    public static Animation[] getAnimations(Model model)
    {
        List<Animation> out = new ArrayList<>();
        for (Model m : listModels(model)) out.addAll(m.getAnimations());
        return out.toArray(new Animation[0]);
    }

    /** The mesh holding that geometry, or null. */
    public static Mesh getMeshParent(Model model, GeometryData geometry)
    {
        for (Model m : listModels(model))
            for (int lod = 0; lod < m.getNumLodLevels(); lod++)
                for (Mesh mesh : listMeshes(m, lod, false))
                    if (mesh.getGeometries().contains(geometry)) return mesh;
        return null;
    }

    /** The model holding that mesh (directly or as a child mesh), or null. */
    public static Model getModelParent(Model model, Mesh mesh)
    {
        for (Model m : listModels(model))
            for (int lod = 0; lod < m.getNumLodLevels(); lod++)
                if (listMeshes(m, lod, false).contains(mesh)) return m;
        return null;
    }

    // Counting.

    public static int getNumTotalMeshes(Model model, int lod)
    {
        return listMeshes(model, lod, true).size();
    }

    public static int getNumTotalFaces(Model model, int lod)
    {
        int n = 0;
        for (GeometryData g : listGeometryDatas(listMeshes(model, lod, true))) n += g.getFaceData().getNumFaces();
        return n;
    }

    public static int getNumTotalVertices(Model model, int lod)
    {
        int n = 0;
        for (GeometryData g : listGeometryDatas(listMeshes(model, lod, true)))
            n += g.getVertices() == null ? 0 : g.getVertices().getNumVertices();
        return n;
    }

    /** Bytes held by the vertex and index arrays of every level of detail. */
    public static long memoryUsage(Model model)
    {
        long bytes = 0;
        HashSet<GeometryData> all = new HashSet<>();
        for (Model m : listModels(model))
            for (int lod = 0; lod < m.getNumLodLevels(); lod++) all.addAll(listGeometryDatas(listMeshes(m, lod, false)));
        for (GeometryData g : all)
        {
            VertexData v = g.getVertices();
            if (v != null)
            {
                if (v.positions != null) bytes += 4L * v.positions.raw().length;
                if (v.normals != null) bytes += 4L * v.normals.raw().length;
                if (v.tangents != null) bytes += 4L * v.tangents.raw().length;
                if (v.texCoords != null) bytes += 4L * v.texCoords.raw().length;
                if (v.texCoords2 != null) bytes += 4L * v.texCoords2.raw().length;
                if (v.colors != null) bytes += 4L * v.colors.length;
                if (v.skin != null) bytes += 32L * v.skin.skinVertices.length;
            }
            bytes += 4L * g.getFaceData().faces.raw().length;
        }
        return bytes;
    }

    /** Materials whose diffuse map's pixels have an alpha channel. */
    public static int getNumTextureWithDiffuseAlphaChannel(Model model)
    {
        int n = 0;
        for (MaterialStandard m : listMaterials(model, true))
        {
            Map map = m.getSurfaceDefault().getMapList().get(Map.MapType.Diffuse);
            if (map == null || map.getTexture() == null || model.assets == null) continue;
            ITexture[] pixels = model.assets.textures.getTextureSw(map.getTexture());
            if (pixels != null && pixels.length > 0 && (pixels[0].getComponents() == 2 || pixels[0].getComponents() == 4)) n++;
        }
        return n;
    }

    // Moving.

    /**
     * Moves every vertex so that the model's bounding box has its minimum corner (Origin), its
     * centre (Center) or the centre of its bottom face (BottomCenter, bottom along Z when zUp,
     * else along Y) at the origin.
     */
    public static void moveToOrigin(Model model, BoxPosition position, boolean zUp)
    {
        float[] b = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        if (model == null || !model.computeBounds(b)) return;
        float[] d = new float[3];
        for (int i = 0; i < 3; i++)
        {
            float centre = (b[i] + b[i + 3]) / 2;
            d[i] = position == BoxPosition.Origin ? -b[i] : -centre;
        }
        if (position == BoxPosition.BottomCenter) d[zUp ? 2 : 1] = -b[zUp ? 2 : 1];
        HashSet<Vec3Array> moved = new HashSet<>();
        Vec3 v = new Vec3();
        for (GeometryData g : listGeometryDatas(listMeshes(model, model.getLodLevel(), true)))
        {
            Vec3Array p = g.getVertices() == null ? null : g.getVertices().positions;
            if (p == null || !moved.add(p)) continue;
            for (int i = 0; i < p.length; i++)
            {
                p.get(i, v);
                p.set(i, v.x + d[0], v.y + d[1], v.z + d[2]);
            }
            g.onVerticesChanged(true);
        }
    }

    /** The distance from the view to the point along the view's forward axis. */
    public static float getDistanceToViewAlongForwardAxis(Mat4x4 modelview, Vec3 point)
    {
        return -modelview.transform(new Vec3(), point).z;
    }

    public static float getDistanceToViewAlongForwardAxis(ICamera camera, Vec3 point)
    {
        return getDistanceToViewAlongForwardAxis(camera.getLookAt(new Mat4x4()), point);
    }

    // Removing.

    /** Removes the mesh wherever it is in the tree; gives it, or null when not found. */
    public static Mesh removeMesh(Model model, Mesh mesh)
    {
        for (Model m : listModels(model))
            for (int lod = 0; lod < m.getNumLodLevels(); lod++)
            {
                if (m.getMeshes(lod).remove(mesh)) return mesh;
                for (Mesh parent : listMeshes(m, lod, false))
                    if (parent.getChilds().remove(mesh)) return mesh;
            }
        return null;
    }

    /** Removes the child model wherever it is in the tree; gives it, or null when not found. */
    public static Model removeModel(Model model, Model child)
    {
        for (Model m : listModels(model))
            if (m.getChilds().remove(child)) return child;
        return null;
    }

    /** Removes the material from the models holding it and from the geometries using it. */
    public static boolean removeMaterial(Model model, MaterialStandard material)
    {
        return removeAndReplaceMaterial(model, material, null);
    }

    public static boolean removeAndReplaceMaterial(Model model, MaterialStandard material, MaterialStandard replacement)
    {
        boolean removed = false;
        for (Model m : listModels(model))
        {
            if (m.getMaterials().remove(material))
            {
                removed = true;
                if (replacement != null && !m.getMaterials().contains(replacement)) m.addMaterial(replacement);
            }
        }
        for (GeometryData g : allGeometries(model))
            if (g.getMaterial() == material)
                g.setMaterial(replacement, replacement == null ? null : replacement.getKey());
        return removed;
    }

    /** Removes materials no geometry uses by reference or by key name; gives how many. */
    public static int removeUnusedMaterials(Model model)
    {
        HashSet<Object> used = new HashSet<>();
        for (GeometryData g : allGeometries(model))
        {
            if (g.getMaterial() != null) used.add(g.getMaterial());
            if (g.getMaterialKey() != null) used.add(g.getMaterialKey().toString());
        }
        int n = 0;
        for (Model m : listModels(model))
            for (MaterialStandard mat : new ArrayList<>(m.getMaterials()))
                if (!used.contains(mat) && !used.contains(mat.getName()))
                {
                    m.getMaterials().remove(mat);
                    n++;
                }
        return n;
    }

    /**
     * Replaces materials that have the same colours, flags and maps as an earlier one by that
     * one; gives how many were merged.
     */
    public static int mergeDuplicatedMaterials(Model model)
    {
        List<MaterialStandard> kept = new ArrayList<>();
        int n = 0;
        for (MaterialStandard m : listMaterials(model, true))
        {
            MaterialStandard same = null;
            for (MaterialStandard k : kept) if (sameLook(k, m)) same = k;
            if (same == null) kept.add(m);
            else
            {
                removeAndReplaceMaterial(model, m, same);
                n++;
            }
        }
        return n;
    }

    private static boolean sameLook(MaterialStandard a, MaterialStandard b)
    {
        SurfaceStandard x = a.getSurfaceDefault(), y = b.getSurfaceDefault();
        if (!x.ambient.equals(y.ambient) || !x.diffuse.equals(y.diffuse) || !x.specular.equals(y.specular)
                || !x.emission.equals(y.emission) || x.getShininess() != y.getShininess()
                || x.getTransparency() != y.getTransparency() || x.isTwoSided() != y.isTwoSided()
                || x.isReceiveLight() != y.isReceiveLight() || x.isUseDiffuseAlpha() != y.isUseDiffuseAlpha()
                || x.isForceAlphaTest() != y.isForceAlphaTest() || x.getMapList().size() != y.getMapList().size())
            return false;
        for (Map map : x.getMapList())
        {
            Map other = y.getMapList().get(map.type);
            if (other == null || !Objects.equals(map.getTextureName(), other.getTextureName())) return false;
        }
        return true;
    }

    /** Removes maps whose texture has no pixels read; gives how many. */
    public static int removeMapsNotLoaded(Model model)
    {
        int n = 0;
        for (MaterialStandard m : listMaterials(model, true))
            for (Map map : new ArrayList<Map>(toList(m.getSurfaceDefault().getMapList())))
            {
                boolean loaded = map.getTexture() != null && model.assets != null
                        && model.assets.textures.getTextureSw(map.getTexture()) != null;
                if (!loaded)
                {
                    m.getSurfaceDefault().getMapList().remove(map.type);
                    n++;
                }
            }
        return n;
    }

    public static void renameMaterial(Model model, MaterialStandard material, String name)
    {
        String old = material.getName();
        material.setName(name);
        for (GeometryData g : allGeometries(model))
            if (g.getMaterial() == material || g.getMaterialKey() != null && g.getMaterialKey().toString().equals(old))
                g.setMaterial(material, material.getKey());
    }

    // Material flags, on every material of the tree.

    public static void setMaterialsUseDiffuseAlpha(Model model, boolean value)
    {
        for (MaterialStandard m : listMaterials(model, true)) m.getSurfaceDefault().setUseDiffuseAlpha(value);
    }

    public static void setMaterialsForceAlphaTest(Model model, boolean value)
    {
        for (MaterialStandard m : listMaterials(model, true)) m.getSurfaceDefault().setForceAlphaTest(value);
    }

    public static void setMaterialsTwoSided(Model model, boolean value)
    {
        for (MaterialStandard m : listMaterials(model, true)) m.getSurfaceDefault().setTwoSided(value);
    }

    public static void setMaterialsReceiveLight(Model model, boolean value)
    {
        for (MaterialStandard m : listMaterials(model, true)) m.getSurfaceDefault().setReceiveLight(value);
    }

    /** True when every material is two-sided (and there is one at least). */
    public static boolean isMaterialsTwoSided(Model model)
    {
        HashSet<MaterialStandard> all = listMaterials(model, true);
        for (MaterialStandard m : all) if (!m.getSurfaceDefault().isTwoSided()) return false;
        return !all.isEmpty();
    }

    public static boolean isMaterialsReceiveLighting(Model model)
    {
        HashSet<MaterialStandard> all = listMaterials(model, true);
        for (MaterialStandard m : all) if (!m.getSurfaceDefault().isReceiveLight()) return false;
        return !all.isEmpty();
    }

    private static HashSet<GeometryData> allGeometries(Model model)
    {
        HashSet<GeometryData> all = new LinkedHashSet<>();
        for (Model m : listModels(model))
            for (int lod = 0; lod < m.getNumLodLevels(); lod++) all.addAll(listGeometryDatas(listMeshes(m, lod, false)));
        return all;
    }

    private static List<Map> toList(Iterable<Map> maps)
    {
        List<Map> out = new ArrayList<>();
        for (Map m : maps) out.add(m);
        return out;
    }
}
