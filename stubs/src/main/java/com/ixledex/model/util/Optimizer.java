// Stand-in for the engine's com.ixledex.model.util.Optimizer: model optimisation flags (one bit
// each). optimize applies the material ones (remove unused, merge duplicated, remove maps not
// loaded), hidden and empty mesh removal, the mesh transforms baked into the vertices, the model and
// mesh hierarchies flattened, the meshes merged per material, animation removal and key frame
// compression; the vertex range and attribute ones are held only.
package com.ixledex.model.util;

import com.ixledex.animation.KeyFrame;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.FaceData;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.util.Array;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class Optimizer
{
    public static final int OPTIMIZE_VERTEX_RANGE = 1 << 0;
    public static final int REMOVE_HIDDEN_OBJECT = 1 << 1;
    public static final int REMOVE_EMPTY_OBJECT = 1 << 2;
    public static final int REMOVE_UNUSED_MATERIAL = 1 << 3;
    public static final int REMOVE_MAP_NOT_LOADED = 1 << 4;
    public static final int MERGE_DUPLICATED_MATERIALS = 1 << 5;
    public static final int REMOVE_UNUSED_VERTEX_ATTRIBUTES = 1 << 6;
    public static final int REMOVE_UNUSED_SHADER_VERTEX_ATTRIBUTES = 1 << 7;
    public static final int REMOVE_ADVANCED_MAPS = 1 << 8;
    public static final int REMOVE_ANIMATION = 1 << 9;
    public static final int REMOVE_UNUSED_SKELETON_ATTRIBUTES = 1 << 10;
    public static final int FLATTEN_MESH_HIERARCHY = 1 << 11;
    public static final int FLATTEN_MODEL_HIERARCHY = 1 << 12;
    public static final int MERGE_MESH_PER_MATERIAL_ID = 1 << 13;
    public static final int TRANSFORM_ALL = 1 << 14;

    private int optimizations;
    /** -1: none; from 0 on, the keys that their neighbours give within 10^(level-3) are removed. */
    private int animationCompressionLevel = -1;

    /** The usual flags: everything but animation removal, hierarchy flattening and transforms. */
    public static Optimizer getBestOptions(boolean animated)
    {
        Optimizer o = new Optimizer();
        o.optimizations = OPTIMIZE_VERTEX_RANGE | REMOVE_HIDDEN_OBJECT | REMOVE_EMPTY_OBJECT | REMOVE_UNUSED_MATERIAL
                | MERGE_DUPLICATED_MATERIALS | REMOVE_UNUSED_VERTEX_ATTRIBUTES | (animated ? 0 : REMOVE_UNUSED_SKELETON_ATTRIBUTES);
        return o;
    }

    public static Optimizer getBestOptions(Model model)
    {
        return getBestOptions(model != null && model.isAnimated());
    }

    public int getOptimizations()
    {
        return optimizations;
    }

    public void setOptimizations(int optimizations)
    {
        this.optimizations = optimizations;
    }

    private void set(int flag, boolean on)
    {
        optimizations = on ? optimizations | flag : optimizations & ~flag;
    }

    public boolean isSet(int flag)
    {
        return (optimizations & flag) != 0;
    }

    public void setOptimizeVertexRange(boolean on)
    {
        set(OPTIMIZE_VERTEX_RANGE, on);
    }

    public void setRemoveHiddenObject(boolean on)
    {
        set(REMOVE_HIDDEN_OBJECT, on);
    }

    public void setRemoveEmptyObject(boolean on)
    {
        set(REMOVE_EMPTY_OBJECT, on);
    }

    public void setRemoveUnusedMaterial(boolean on)
    {
        set(REMOVE_UNUSED_MATERIAL, on);
    }

    public void setRemoveMapNotLoaded(boolean on)
    {
        set(REMOVE_MAP_NOT_LOADED, on);
    }

    public void setMergeDuplicatedMaterials(boolean on)
    {
        set(MERGE_DUPLICATED_MATERIALS, on);
    }

    public void setRemoveUnusedVertexAttributes(boolean on)
    {
        set(REMOVE_UNUSED_VERTEX_ATTRIBUTES, on);
    }

    public void setRemoveUnusedShaderVertexAttributes(boolean on)
    {
        set(REMOVE_UNUSED_SHADER_VERTEX_ATTRIBUTES, on);
    }

    public void setRemoveAdvancedMaps(boolean on)
    {
        set(REMOVE_ADVANCED_MAPS, on);
    }

    public void setRemoveAnimation(boolean on)
    {
        set(REMOVE_ANIMATION, on);
    }

    public void setRemoveUnusedSkeletonAttributes(boolean on)
    {
        set(REMOVE_UNUSED_SKELETON_ATTRIBUTES, on);
    }

    public void setFlattenMeshHierarchy(boolean on)
    {
        set(FLATTEN_MESH_HIERARCHY, on);
    }

    public void setFlattenModelHierarchy(boolean on)
    {
        set(FLATTEN_MODEL_HIERARCHY, on);
    }

    public void setMergeMeshPerMaterialId(boolean on)
    {
        set(MERGE_MESH_PER_MATERIAL_ID, on);
    }

    public void setTransformAll(boolean on)
    {
        set(TRANSFORM_ALL, on);
    }

    public int getAnimationCompressionLevel()
    {
        return animationCompressionLevel;
    }

    public void setAnimationCompressionLevel(int level)
    {
        animationCompressionLevel = level;
    }

    /** Applies the flags to the model; the transform flag (Z up) is not used. */
    public void optimize(Model model, boolean zUp)
    {
        if (isSet(REMOVE_HIDDEN_OBJECT))
            for (Model m : Utils.listModels(model))
                for (int lod = 0; lod < m.getNumLodLevels(); lod++) removeHidden(m.getMeshes(lod));
        if (isSet(FLATTEN_MODEL_HIERARCHY))
            for (Model child : Utils.listModels(model))
                if (child != model)
                {
                    for (int lod = 0; lod < child.getNumLodLevels(); lod++) model.getMeshes(lod).addAll(child.getMeshes(lod));
                    for (var material : child.getMaterials()) if (!model.getMaterials().contains(material)) model.addMaterial(material);
                    child.getChilds().clear();
                    model.getChilds().remove(child);
                }
        for (Model m : Utils.listModels(model))
            for (int lod = 0; lod < m.getNumLodLevels(); lod++)
            {
                Array<Mesh> meshes = m.getMeshes(lod);
                if (isSet(FLATTEN_MESH_HIERARCHY))
                    for (int i = 0; i < meshes.size(); i++)
                        for (Mesh child : meshes.get(i).getChilds())
                        {
                            child.getMatrix().multiplyLeft(meshes.get(i).getMatrix());
                            meshes.add(child);
                        }
                if (isSet(FLATTEN_MESH_HIERARCHY)) for (Mesh mesh : meshes) mesh.getChilds().clear();
                if (isSet(TRANSFORM_ALL)) for (Mesh mesh : meshes) transform(mesh, new Mat4x4());
                if (isSet(MERGE_MESH_PER_MATERIAL_ID)) mergePerMaterial(meshes);
            }
        if (isSet(REMOVE_MAP_NOT_LOADED)) Utils.removeMapsNotLoaded(model);
        if (isSet(MERGE_DUPLICATED_MATERIALS)) Utils.mergeDuplicatedMaterials(model);
        if (isSet(REMOVE_UNUSED_MATERIAL)) Utils.removeUnusedMaterials(model);
        if (isSet(REMOVE_EMPTY_OBJECT))
            for (Model m : Utils.listModels(model))
                for (int lod = 0; lod < m.getNumLodLevels(); lod++)
                    for (Mesh mesh : new ArrayList<>(m.getMeshes(lod)))
                        if (mesh.getNumGeometries() == 0 && mesh.getNumChilds() == 0) m.getMeshes(lod).remove(mesh);
        if (isSet(REMOVE_ANIMATION))
            for (Model m : Utils.listModels(model))
            {
                m.getAnimations().clear();
                if (m.skeleton != null) m.skeleton.getMotions().clear();
            }
        if (animationCompressionLevel >= 0)
            for (Model m : Utils.listModels(model))
                for (int i = 0; m.skeleton != null && i < m.skeleton.getNumMotions(); i++)
                    for (Joint joint : m.skeleton.getMotion(i).joints) if (joint.keys != null) compress(joint.keys, (float) Math.pow(10, animationCompressionLevel - 3));
    }

    /** Removes each inner key that interpolating between the keys beside it gives within the tolerance. */
    private static void compress(KeyFrame<Transform> keys, float tolerance)
    {
        JointMotion one = new JointMotion(null, new Joint[]{new Joint(null, -1)});
        for (int k = 1; k + 1 < keys.size(); k++)
        {
            one.joints[0].keys = new KeyFrame<>();
            one.joints[0].keys.insert(keys.getIndex(k - 1));
            one.joints[0].keys.insert(keys.getIndex(k + 1));
            Transform at = one.getLocal(new Transform(), 0, keys.getTimeAt(k)), key = keys.getValueAt(k);
            Quat q = at.getRotation(new Quat());
            if (Math.abs(q.dot(key.getRotation(new Quat()))) < 1 - tolerance) continue;
            if (at.getPosition(new Vec3()).distance(key.getPosition(new Vec3())) > tolerance) continue;
            if (at.getScale(new Vec3()).distance(key.getScale(new Vec3())) > tolerance) continue;
            keys.removeIndex(k--);
        }
    }

    private static void removeHidden(Array<Mesh> meshes)
    {
        meshes.removeIf(mesh -> !mesh.isVisible());
        for (Mesh mesh : meshes) removeHidden(mesh.getChilds());
    }

    /** Moves the vertices of the mesh and its children by their matrices (under parent), which become the identity. */
    private static void transform(Mesh mesh, Mat4x4 parent)
    {
        Mat4x4 matrix = Mat4x4.multiply(new Mat4x4(), parent, mesh.getMatrix());
        for (GeometryData geometry : mesh.getGeometries())
            geometry.getFaceData().vertices = transformed(geometry.getVertices(), matrix);
        mesh.getMatrix().setIdentity();
        for (Mesh child : mesh.getChilds()) transform(child, matrix);
    }

    /** A copy of the vertices with their positions and normals moved by the matrix (the vertices when it is the identity). */
    private static VertexData transformed(VertexData vertices, Mat4x4 matrix)
    {
        if (matrix.isIdentity() || vertices == null) return vertices;
        VertexData out = new VertexData();
        out.texCoords = vertices.texCoords;
        out.texCoords2 = vertices.texCoords2;
        out.colors = vertices.colors;
        Vec3 v = new Vec3();
        if (vertices.positions != null)
        {
            out.positions = new Vec3Array(vertices.positions.length);
            for (int i = 0; i < vertices.positions.length; i++) out.positions.set(i, matrix.multiply(v, vertices.positions.get(i, v)));
        }
        if (vertices.normals != null)
        {
            out.normals = new Vec3Array(vertices.normals.length);
            for (int i = 0; i < vertices.normals.length; i++)
            {
                matrix.transform(v, vertices.normals.get(i, v)).normalize();
                out.normals.set(i, v);
            }
        }
        return out;
    }

    /**
     * Joins the geometries of the meshes (without children) that share a material into one mesh of one geometry per
     * material, placed where their matrices put them; positions, normals and texture coordinates are kept when every
     * joined geometry has them.
     */
    private static void mergePerMaterial(Array<Mesh> meshes)
    {
        LinkedHashMap<Object, java.util.List<GeometryData>> byMaterial = new LinkedHashMap<>();
        for (Mesh mesh : meshes)
            if (mesh.getNumChilds() == 0)
                for (GeometryData g : mesh.getGeometries())
                    byMaterial.computeIfAbsent(g.getMaterial() != null ? g.getMaterial() : g.getMaterialKey(), k -> new java.util.ArrayList<>())
                            .add(g.with(transformed(g.getVertices(), mesh.getMatrix())));
        meshes.removeIf(mesh -> mesh.getNumChilds() == 0);
        for (java.util.List<GeometryData> group : byMaterial.values())
        {
            int numVertices = 0, numIndices = 0;
            boolean normals = true, uvs = true;
            for (GeometryData g : group)
            {
                numVertices += g.getVertices().getNumVertices();
                numIndices += g.getFaceData().faces.raw().length;
                normals &= g.getVertices().normals != null;
                uvs &= g.getVertices().texCoords != null;
            }
            float[] p = new float[numVertices * 3], n = normals ? new float[numVertices * 3] : null, t = uvs ? new float[numVertices * 2] : null;
            int[] indices = new int[numIndices];
            int vertex = 0, index = 0;
            for (GeometryData g : group)
            {
                VertexData vd = g.getVertices();
                System.arraycopy(vd.positions.raw(), 0, p, vertex * 3, vd.getNumVertices() * 3);
                if (n != null) System.arraycopy(vd.normals.raw(), 0, n, vertex * 3, vd.getNumVertices() * 3);
                if (t != null) System.arraycopy(vd.texCoords.raw(), 0, t, vertex * 2, vd.getNumVertices() * 2);
                for (int i : g.getFaceData().faces.raw()) indices[index++] = vertex + i;
                vertex += vd.getNumVertices();
            }
            VertexData merged = new VertexData();
            merged.positions = new Vec3Array(p);
            merged.normals = n == null ? null : new Vec3Array(n);
            merged.texCoords = t == null ? null : new Vec2Array(t);
            GeometryData geometry = new GeometryData(new FaceData(new Faces(indices), merged), -1);
            geometry.setMaterial(group.get(0).getMaterial(), null);
            geometry.setMaterialKey(group.get(0).getMaterialKey());
            Mesh mesh = new Mesh(group.get(0).getMaterial() != null ? group.get(0).getMaterial().getName() : "mesh" + meshes.size());
            mesh.addGeometry(geometry);
            meshes.add(mesh);
        }
    }
}
