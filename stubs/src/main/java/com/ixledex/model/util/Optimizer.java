// Stand-in for the engine's com.ixledex.model.util.Optimizer: model optimisation flags (one bit
// each). optimize applies the material ones (remove unused, merge duplicated, remove maps not
// loaded), empty-mesh removal, animation removal and key frame compression; the geometry ones are
// held only.
package com.ixledex.model.util;

import com.ixledex.animation.KeyFrame;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;

import java.util.ArrayList;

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
}
