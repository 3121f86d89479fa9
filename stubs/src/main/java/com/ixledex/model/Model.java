// Stand-in for the engine's com.ixledex.model.Model: meshes per level of detail, child models,
// materials, animations, an optional skeleton, and the bounding box of its vertices.
package com.ixledex.model;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyFrame;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.ITransformable;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.util.Array;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.ICullable;
import com.ixledex.visibility.IVolume;

import java.util.TreeSet;

public class Model implements ITransformable, ICullable
{
    public String name;
    public AssetManager assets;
    public Skeleton skeleton;
    public Mat4x4[] skinMatrices;
    public Mat4x4[] skeletonAbsoluteMatrices;

    private final Array<Array<Mesh>> lods = new Array<>();
    private int lodLevel;
    private float lodDistance;
    private final Array<Model> childs = new Array<>();
    private Array<MaterialStandard> materials = new Array<>();
    private final Array<Animation> animations = new Array<>();
    private final Array<MorphMotion> morphMotions = new Array<>();
    private final AnimationContext animationContext = new AnimationContext();
    private final Mat4x4 matrix = new Mat4x4();
    private Transform transform;
    private KeyFrame<Transform> transforms;
    private boolean drawBoundingVolume, cullBackFace = true, cullFrontFace, culled, visible = true;

    public Model(AssetManager assets)
    {
        this.assets = assets;
        lods.add(new Array<>());
    }

    // Meshes, levels of detail and children.

    public Array<Mesh> getMeshes()
    {
        return getMeshes(lodLevel);
    }

    public Array<Mesh> getMeshes(int lod)
    {
        while (lods.size() <= lod) lods.add(new Array<>());
        return lods.get(lod);
    }

    public void addMesh(int lod, Mesh mesh)
    {
        getMeshes(lod).add(mesh);
    }

    public int getNumLodLevels()
    {
        return lods.size();
    }

    public int getLodLevel()
    {
        return lodLevel;
    }

    public void setLodLevel(int lodLevel)
    {
        this.lodLevel = lodLevel;
    }

    public float getLodDistance()
    {
        return lodDistance;
    }

    public void setLodDistance(float lodDistance)
    {
        this.lodDistance = lodDistance;
    }

    public Array<Model> getChilds()
    {
        return childs;
    }

    public int getNumChilds()
    {
        return childs.size();
    }

    public void addChild(Model child)
    {
        childs.add(child);
    }

    // Materials.

    public Array<MaterialStandard> getMaterials()
    {
        return materials;
    }

    public void setMaterials(Array<MaterialStandard> materials)
    {
        this.materials = materials;
    }

    public int getNumMaterials()
    {
        return materials.size();
    }

    public MaterialStandard getMaterial(int i)
    {
        return materials.get(i);
    }

    /** The material of that name, or null. */
    public MaterialStandard getMaterial(String name)
    {
        for (MaterialStandard m : materials)
            if (name.equals(m.getName())) return m;
        return null;
    }

    public void addMaterial(MaterialStandard material)
    {
        materials.add(material);
    }

    // Animations.

    public AnimationContext getAnimationContext()
    {
        return animationContext;
    }

    public Array<Animation> getAnimations()
    {
        return animations;
    }

    public int getNumAnimations()
    {
        return animations.size();
    }

    public Animation getAnimation(int i)
    {
        return animations.get(i);
    }

    public void addAnimation(Animation animation)
    {
        animations.add(animation);
    }

    /** The animations of this model and all its children. */
    public int getNumAnimationsRec()
    {
        int n = animations.size();
        for (Model child : childs) n += child.getNumAnimationsRec();
        return n;
    }

    public boolean isAnimated()
    {
        return getNumAnimationsRec() > 0 || skeleton != null && skeleton.getNumMotions() > 0 || !morphMotions.isEmpty();
    }

    public int getNumMorphMotions()
    {
        return morphMotions.size();
    }

    public MorphMotion getMorphMotion(int i)
    {
        return morphMotions.get(i);
    }

    public void addMorphMotion(MorphMotion motion)
    {
        morphMotions.add(motion);
    }

    public void removeMorphMotion(int i)
    {
        morphMotions.remove(i);
    }

    public void onAnimationChanged()
    {
    }

    /**
     * Advances the animation. The joints stand at the bind pose (the stand-in plays no motion on
     * them): their model-space matrices, and skinning matrices that are then identity.
     */
    public void update(long timeMillis)
    {
        animationContext.update(timeMillis);
        JointMotion bind = skeleton == null ? null : skeleton.getBindPose();
        if (bind == null) return;
        if (skeletonAbsoluteMatrices == null || skeletonAbsoluteMatrices.length != bind.joints.length)
        {
            skeletonAbsoluteMatrices = new Mat4x4[bind.joints.length];
            skinMatrices = new Mat4x4[bind.joints.length];
            for (int i = 0; i < bind.joints.length; i++)
            {
                skeletonAbsoluteMatrices[i] = new Mat4x4();
                skinMatrices[i] = new Mat4x4();
            }
        }
        for (int i = 0; i < bind.joints.length; i++) bind.getAbsoluteMatrix(skeletonAbsoluteMatrices[i], i, 0);
    }

    // Transform.

    public Mat4x4 getMatrix()
    {
        return matrix;
    }

    public Mat4x4 getMatrix(Mat4x4 out)
    {
        return out.set(matrix);
    }

    /** The model's transform, or null when none was set. */
    public Transform getTransform()
    {
        return transform;
    }

    /** Writes the transform (identity when none was set) into out. */
    @Override
    public Transform getTransform(Transform out)
    {
        return transform == null ? out.setIdentity() : out.set(transform);
    }

    @Override
    public void setTransform(Transform transform)
    {
        this.transform = transform;
    }

    public KeyFrame<Transform> getTransforms()
    {
        return transforms;
    }

    public void setTransforms(KeyFrame<Transform> transforms)
    {
        this.transforms = transforms;
    }

    // Flags.

    public boolean isDrawBoundingVolume()
    {
        return drawBoundingVolume;
    }

    public void setDrawBoundingVolume(boolean draw)
    {
        drawBoundingVolume = draw;
    }

    public boolean isCullBackFace()
    {
        return cullBackFace;
    }

    public boolean isCullFrontFace()
    {
        return cullFrontFace;
    }

    /** Sets back face culling on this model and, when recursive, on its children. */
    public void setCullBackFace(boolean cull, boolean recursive)
    {
        cullBackFace = cull;
        if (recursive) for (Model child : childs) child.setCullBackFace(cull, true);
    }

    public void setCullFrontFace(boolean cull, boolean recursive)
    {
        cullFrontFace = cull;
        if (recursive) for (Model child : childs) child.setCullFrontFace(cull, true);
    }

    @Override
    public void setCulled(boolean culled)
    {
        this.culled = culled;
    }

    public boolean isVisibleAndNotCulled()
    {
        return visible && !culled;
    }

    // Bounds.

    /**
     * The box around the positions of every geometry of the current level of detail, in this
     * model's space, children included; null when there is no vertex.
     */
    @Override
    public IVolume<?> getVolume(int options)
    {
        float[] bounds = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        if (!computeBounds(bounds)) return null;
        return new Box(new Vec3(bounds[0], bounds[1], bounds[2]), new Vec3(bounds[3], bounds[4], bounds[5]));
    }

    /** Grows bounds (minX, minY, minZ, maxX, maxY, maxZ) by the vertices; false when none. */
    public boolean computeBounds(float[] bounds)
    {
        boolean any = false;
        for (Mesh mesh : getMeshes()) any |= computeBounds(mesh, bounds);
        for (Model child : childs) any |= child.computeBounds(bounds);
        return any;
    }

    private static boolean computeBounds(Mesh mesh, float[] bounds)
    {
        boolean any = false;
        Vec3 v = new Vec3();
        for (GeometryData g : mesh.getGeometries())
        {
            Vec3Array positions = g.getVertices() == null ? null : g.getVertices().positions;
            if (positions == null) continue;
            for (int i = 0; i < positions.length; i++)
            {
                positions.get(i, v);
                bounds[0] = Math.min(bounds[0], v.x);
                bounds[1] = Math.min(bounds[1], v.y);
                bounds[2] = Math.min(bounds[2], v.z);
                bounds[3] = Math.max(bounds[3], v.x);
                bounds[4] = Math.max(bounds[4], v.y);
                bounds[5] = Math.max(bounds[5], v.z);
                any = true;
            }
        }
        for (Mesh child : mesh.getChilds()) any |= computeBounds(child, bounds);
        return any;
    }

    /** Frees the GPU side (none here) and empties the model. */
    public void destroy(Object gl)
    {
        destroy();
    }

    public void destroy()
    {
        for (Array<Mesh> meshes : lods)
            for (Mesh mesh : meshes) mesh.destroy();
        for (Model child : childs) child.destroy();
    }

    @Override
    public String toString()
    {
        return name;
    }

    public void removeAnimation(Animation animation)
    {
        animations.remove(animation);
    }

    /** Adds the key times, from the animation's start to its end, of its skeleton motion and morph motions. */
    public void getAnimationKeys(TreeSet<Float> times, Animation animation)
    {
        TreeSet<Float> all = new TreeSet<>();
        for (int i = 0; skeleton != null && i < skeleton.getNumMotions(); i++)
            if (skeleton.getMotion(i).name.equals(animation.skeletonMotion))
                for (Joint joint : skeleton.getMotion(i).joints) if (joint.keys != null) joint.keys.listKeyTimes(all);
        for (MorphMotion motion : morphMotions)
            if (animation.morphMotions.contains(motion.name)) for (KeyFrame<?> keys : motion.targetKeys.values()) keys.listKeyTimes(all);
        for (float time : all) if (time >= animation.start && time <= animation.end) times.add(time);
    }

    /** A copy with its own meshes, geometries and vertex arrays; skeleton, materials and animations are shared. */
    Model copy()
    {
        Model copy = new Model(assets);
        copy.name = name;
        copy.skeleton = skeleton;
        copy.lods.clear();
        for (Array<Mesh> meshes : lods)
        {
            Array<Mesh> copies = new Array<>();
            for (Mesh mesh : meshes) copies.add(mesh.copy());
            copy.lods.add(copies);
        }
        for (Model child : childs) copy.childs.add(child.copy());
        copy.materials = new Array<>(materials);
        copy.animations.addAll(animations);
        copy.morphMotions.addAll(morphMotions);
        copy.matrix.set(matrix);
        copy.transform = transform == null ? null : new Transform().set(transform);
        copy.transforms = transforms;
        copy.lodLevel = lodLevel;
        copy.lodDistance = lodDistance;
        copy.drawBoundingVolume = drawBoundingVolume;
        copy.cullBackFace = cullBackFace;
        copy.cullFrontFace = cullFrontFace;
        copy.visible = visible;
        return copy;
    }

    /** Moves every position of every level of detail by the transform. */
    public void transform(Transform t)
    {
        Mat4x4 m = t.getMatrix(new Mat4x4());
        Vec3 v = new Vec3();
        java.util.HashSet<Vec3Array> done = new java.util.HashSet<>();
        for (int lod = 0; lod < getNumLodLevels(); lod++)
            for (GeometryData g : com.ixledex.model.util.Utils.listGeometryDatas(com.ixledex.model.util.Utils.listMeshes(this, lod, false)))
            {
                Vec3Array p = g.getVertices() == null ? null : g.getVertices().positions;
                if (p == null || !done.add(p)) continue;
                for (int i = 0; i < p.length; i++) p.set(i, m.multiply(v, p.get(i, v)));
            }
        for (Model child : childs) child.transform(t);
    }
}
