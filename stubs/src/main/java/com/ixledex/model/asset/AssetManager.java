// Stand-in for the engine's com.ixledex.model.asset.AssetManager: the asset libraries and finders,
// and synchronous model loading (OBJ and the stand-in JMF/JMA layout; every other format through
// Assimp, with its skeleton, skins and animations), with the textures the model names.
package com.ixledex.model.asset;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.ObjReader;
import com.ixledex.model.reader.bonzai.JmfReader;
import com.ixledex.shader.ShaderGenerator;
import com.ixledex.shader.ShaderList;
import com.ixledex.spline.Spline;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureParam;
import com.ixledex.util.Array;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.io.Stream;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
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
import com.ixledex.model.Skeleton;
import com.ixledex.model.Skin;
import com.ixledex.model.SkinVertices;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.AnimationSplitInfo;
import com.ixledex.model.reader.bonzai.JafReader;
import com.ixledex.util.ReaderSettings;
import org.lwjgl.assimp.*;
import org.lwjgl.system.MemoryStack;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.IntBuffer;

public class AssetManager
{
    public TextureLibrary textures = new TextureLibrary();
    private final Finder textureFinder = new Finder();
    public MaterialLibrary materials = new MaterialLibrary();
    public ModelLibrary models = new ModelLibrary();
    public MotionLibrary motions = new MotionLibrary();
    public ShaderList shaders = new ShaderList();
    public Array<Spline> splines = new Array<>();
    public Array<AnimGraph> animGraphs = new Array<>();
    /** The class loader of the project's scripts, when one is set. */
    public ClassLoader context;
    private ShaderGenerator shaderGenerator;
    private boolean readTextureAsync;

    /**
     * The flag asks for GPU loading, which this stand-in does not do. The manager comes with a library of texture
     * parameters, which a generated scene loader fills from its texture.json.
     */
    public static AssetManager create(boolean gpu)
    {
        AssetManager assets = new AssetManager();
        assets.textures.setTextureLibrary(new TextureLibrary());
        return assets;
    }

    public Finder getTextureFinder()
    {
        return textureFinder;
    }

    /**
     * Reads the model now, with the animation rows of the settings, and sets its animation context
     * playing its first animation through a graph. A missing file gives null; a file that neither
     * the obj and jmf readers nor Assimp can read throws.
     */
    public Model loadModelSync(ModelReaderSettings settings)
    {
        if (settings.stream == null || !settings.stream.exists()) return null;
        Model model = new Model(this);
        read(model, settings);
        ModelReaderSettings[] lods = {settings.lod1, settings.lod2, settings.lod3};
        for (int i = 0; i < lods.length && lods[i] != null && lods[i].stream != null; i++)
        {
            Model lod = new Model(this);
            read(lod, lods[i]);
            for (Mesh mesh : lod.getMeshes(0)) model.addMesh(i + 1, mesh);
            for (var m : lod.getMaterials()) if (model.getMaterial(m.getName()) == null) model.addMaterial(m);
        }
        readAnimations(model, settings);
        if (model.getNumAnimations() > 0)
        {
            AnimNode node = new AnimNode();
            node.setAnimationName(model.getAnimation(0).name);
            node.getTrack().useAnimation(model.getAnimation(0));
            node.getTrack().setLoop(true);
            AnimGraph graph = new AnimGraph();
            graph.setKeyFrameNode(node);
            model.getAnimationContext().setAnimation(model.getAnimation(0));
            model.getAnimationContext().setAnimGraph(graph);
        }
        // The textures the model names are read with it, from the model's folder too.
        textureFinder.addFolder(new java.io.File(settings.stream.getPath()).getAbsoluteFile().getParent());
        readTextures(model);
        return model;
    }

    private static void read(Model model, ModelReaderSettings settings)
    {
        String ext = settings.getFormatExtension();
        try
        {
            switch (ext)
            {
                case "obj": new ObjReader().read(model, settings); break;
                case "jmf":
                case "jma": new JmfReader().read(model, settings); break;
                default:
                    if (!readAssimp(model, settings))
                        throw new UnsupportedOperationException("Cannot read model format '" + ext + "': " + settings.stream.getPath() + ": " + Assimp.aiGetErrorString());
            }
        } catch (IOException ex)
        {
            throw new UncheckedIOException(ex.getMessage(), ex);
        }
    }

    /**
     * The animation rows of the import: the separate animation file and the additional ones (a .jaf
     * is the engine's motion, any other is read through Assimp) add their motions and animations;
     * the splits then cut the animation of the split index into named frame ranges, which replace it.
     */
    private static void readAnimations(Model model, ModelReaderSettings settings)
    {
        Array<Stream> streams = new Array<>();
        if (settings.animationStream != null) streams.add(settings.animationStream);
        if (settings.animationAdditional != null) for (Stream s : settings.animationAdditional) if (s != null) streams.add(s);
        for (Stream stream : streams)
        {
            Model other = new Model(model.assets);
            if ("jaf".equalsIgnoreCase(stream.getExtension()))
            {
                ReaderSettings rs = new ReaderSettings(stream);
                rs.key = settings.key;
                try
                {
                    other.skeleton = new Skeleton(null);
                    new JafReader().read(rs).load(other);
                } catch (IOException ex)
                {
                    throw new UncheckedIOException(ex.getMessage(), ex);
                }
            }
            else if (!readAssimp(other, new ModelReaderSettings(stream)))
                throw new UnsupportedOperationException("Cannot read animation: " + stream.getPath() + ": " + Assimp.aiGetErrorString());
            if (model.skeleton == null && other.skeleton != null && other.skeleton.getBindPose() != null) model.skeleton = new Skeleton(other.skeleton.getBindPose());
            if (model.skeleton != null && other.skeleton != null) for (JointMotion m : other.skeleton.getMotions()) model.skeleton.addMotion(m);
            for (Animation a : other.getAnimations()) model.addAnimation(a);
        }
        if (settings.animationSplit == null || settings.animationSplit.length == 0 || model.getNumAnimations() == 0) return;
        Animation whole = model.getAnimation(settings.animationSplitIndex);
        JointMotion motion = null;
        for (int i = 0; model.skeleton != null && i < model.skeleton.getNumMotions(); i++)
            if (model.skeleton.getMotion(i).name.equals(whole.skeletonMotion)) motion = model.skeleton.getMotion(i);
        int frames = 1;
        for (int i = 0; motion != null && i < motion.joints.length; i++) if (motion.joints[i].keys != null) frames = Math.max(frames, motion.joints[i].keys.size());
        float frameTime = frames > 1 ? (whole.end - whole.start) / (frames - 1) : 1 / 25f;
        model.removeAnimation(whole);
        for (AnimationSplitInfo split : settings.animationSplit)
        {
            Animation a = new Animation();
            a.name = split.name;
            a.skeletonMotion = whole.skeletonMotion;
            a.start = whole.start + split.start * frameTime;
            a.end = whole.start + split.end * frameTime;
            a.loop = whole.start + split.loop * frameTime;
            a.loopDuration = a.end - a.loop;
            a.speed = split.speed;
            model.addAnimation(a);
        }
    }

    /**
     * Reads the file through Assimp: materials with their diffuse colour and map, one mesh per node
     * holding meshes (the node tree below the scene's root, with each node's matrix), the skeleton (the nodes that bones
     * or animation channels name, with the nodes between them; the bind pose is their node
     * transforms), each mesh's skin weights, and per clip one joint motion with its key frames and
     * one animation. False when Assimp refuses the file.
     */
    private static boolean readAssimp(Model model, ModelReaderSettings settings)
    {
        AIScene scene = Assimp.aiImportFile(new java.io.File(settings.stream.getPath()).getAbsolutePath(),
                Assimp.aiProcess_Triangulate | Assimp.aiProcess_LimitBoneWeights);
        if (scene == null) return false;
        try
        {
            if (model.name == null) model.name = settings.stream.getName();
            for (int i = 0; i < scene.mNumMaterials(); i++) model.addMaterial(material(model, AIMaterial.create(scene.mMaterials().get(i)), i));
            java.util.Set<String> named = new java.util.HashSet<>();
            for (int i = 0; i < scene.mNumMeshes(); i++)
            {
                AIMesh mesh = AIMesh.create(scene.mMeshes().get(i));
                for (int b = 0; b < mesh.mNumBones(); b++) named.add(AIBone.create(mesh.mBones().get(b)).mName().dataString());
            }
            for (int i = 0; i < scene.mNumAnimations(); i++)
            {
                AIAnimation a = AIAnimation.create(scene.mAnimations().get(i));
                for (int c = 0; c < a.mNumChannels(); c++) named.add(AINodeAnim.create(a.mChannels().get(c)).mNodeName().dataString());
            }
            Array<Joint> joints = new Array<>();
            collectJoints(scene.mRootNode(), -1, true, named, joints);
            JointMotion pose = joints.isEmpty() ? null : new JointMotion(model.name, joints.toArray(new Joint[0]));
            if (pose != null) model.skeleton = new Skeleton(pose);
            AINode root = scene.mRootNode();
            if (root.mNumMeshes() > 0) model.addMesh(0, mesh(scene, root, model, pose));
            else for (int i = 0; i < root.mNumChildren(); i++)
            {
                AINode child = AINode.create(root.mChildren().get(i));
                if (hasMeshes(child)) model.addMesh(0, mesh(scene, child, model, pose));
            }
            for (int i = 0; pose != null && i < scene.mNumAnimations(); i++)
            {
                AIAnimation a = AIAnimation.create(scene.mAnimations().get(i));
                String name = a.mName().dataString();
                if (name.isEmpty() || name.equals(pose.name)) name = settings.stream.getNameWithoutExtension() + (scene.mNumAnimations() > 1 ? "-" + i : "");
                double ticks = a.mTicksPerSecond() > 0 ? a.mTicksPerSecond() : 25;
                Joint[] keyed = new Joint[pose.joints.length];
                for (int j = 0; j < keyed.length; j++) keyed[j] = new Joint(pose.joints[j].name, pose.joints[j].parent);
                for (int c = 0; c < a.mNumChannels(); c++)
                {
                    AINodeAnim channel = AINodeAnim.create(a.mChannels().get(c));
                    int j = pose.indexOf(channel.mNodeName().dataString());
                    if (j >= 0) keyed[j].keys = keys(channel, ticks, pose.joints[j].keys.getValueAt(0));
                }
                for (int j = 0; j < keyed.length; j++) if (keyed[j].keys == null) keyed[j].keys = pose.joints[j].keys;
                model.skeleton.addMotion(new JointMotion(name, keyed));
                Animation animation = new Animation();
                animation.name = name;
                animation.skeletonMotion = name;
                animation.end = (float) (a.mDuration() / ticks);
                animation.loopDuration = animation.end;
                model.addAnimation(animation);
            }
            return true;
        } finally
        {
            Assimp.aiReleaseImport(scene);
        }
    }

    private static MaterialStandard material(Model model, AIMaterial from, int index)
    {
        try (MemoryStack stack = MemoryStack.stackPush())
        {
            AIString text = AIString.malloc(stack);
            String name = Assimp.aiGetMaterialString(from, Assimp.AI_MATKEY_NAME, 0, 0, text) == Assimp.aiReturn_SUCCESS ? text.dataString() : "";
            MaterialStandard material = new MaterialStandard(name.isEmpty() || model.getMaterial(name) != null ? "material" + index : name);
            AIColor4D color = AIColor4D.malloc(stack);
            if (Assimp.aiGetMaterialColor(from, Assimp.AI_MATKEY_COLOR_DIFFUSE, Assimp.aiTextureType_NONE, 0, color) == Assimp.aiReturn_SUCCESS)
                material.getSurfaceDefault().diffuse.set(color.r(), color.g(), color.b());
            if (Assimp.aiGetMaterialTexture(from, Assimp.aiTextureType_DIFFUSE, 0, text, (IntBuffer) null, null, null, null, null, null) == Assimp.aiReturn_SUCCESS)
            {
                Map map = new Map(Map.MapType.Diffuse);
                if (model.assets != null) map.setTexture(model.assets, text.dataString());
                else map.setTexture(new Texture(text.dataString()));
                material.getSurfaceDefault().getMapList().put(map);
            }
            return material;
        }
    }

    /** Adds the nodes that are joints, parents first; the scene's root only when it is named itself. */
    private static void collectJoints(AINode node, int parent, boolean root, java.util.Set<String> named, Array<Joint> joints)
    {
        String name = node.mName().dataString();
        if (named.contains(name) || !root && holdsJoint(node, named))
        {
            Joint joint = new Joint(name, parent);
            joint.keys = new KeyFrame<>();
            joint.keys.insert(0, new Transform().set(matrix(node.mTransformation())));
            joints.add(joint);
            parent = joints.size() - 1;
        }
        for (int i = 0; i < node.mNumChildren(); i++) collectJoints(AINode.create(node.mChildren().get(i)), parent, false, named, joints);
    }

    private static boolean holdsJoint(AINode node, java.util.Set<String> named)
    {
        if (named.contains(node.mName().dataString())) return true;
        for (int i = 0; i < node.mNumChildren(); i++) if (holdsJoint(AINode.create(node.mChildren().get(i)), named)) return true;
        return false;
    }

    private static boolean hasMeshes(AINode node)
    {
        if (node.mNumMeshes() > 0) return true;
        for (int i = 0; i < node.mNumChildren(); i++) if (hasMeshes(AINode.create(node.mChildren().get(i)))) return true;
        return false;
    }

    private static Mat4x4 matrix(AIMatrix4x4 m)
    {
        return new Mat4x4(new float[]{m.a1(), m.b1(), m.c1(), m.d1(), m.a2(), m.b2(), m.c2(), m.d2(), m.a3(), m.b3(), m.c3(), m.d3(), m.a4(), m.b4(), m.c4(), m.d4()});
    }

    /** The node's meshes as geometries, its children holding meshes as child meshes. */
    private static Mesh mesh(AIScene scene, AINode node, Model model, JointMotion pose)
    {
        Mesh mesh = new Mesh(node.mName().dataString());
        mesh.getMatrix().set(matrix(node.mTransformation()));
        for (int i = 0; i < node.mNumMeshes(); i++) mesh.addGeometry(geometry(AIMesh.create(scene.mMeshes().get(node.mMeshes().get(i))), model, pose));
        for (int i = 0; i < node.mNumChildren(); i++)
        {
            AINode child = AINode.create(node.mChildren().get(i));
            if (hasMeshes(child)) mesh.addChild(mesh(scene, child, model, pose));
        }
        return mesh;
    }

    private static GeometryData geometry(AIMesh from, Model model, JointMotion pose)
    {
        int n = from.mNumVertices();
        VertexData vd = new VertexData();
        vd.positions = new Vec3Array(floats(from.mVertices(), n, 3));
        if (from.mNormals() != null) vd.normals = new Vec3Array(floats(from.mNormals(), n, 3));
        if (from.mTextureCoords(0) != null) vd.texCoords = new Vec2Array(floats(from.mTextureCoords(0), n, 2));
        Array<Integer> indices = new Array<>();
        for (int f = 0; f < from.mNumFaces(); f++)
        {
            AIFace face = from.mFaces().get(f);
            if (face.mNumIndices() == 3) for (int k = 0; k < 3; k++) indices.add(face.mIndices().get(k));
        }
        int[] faces = new int[indices.size()];
        for (int i = 0; i < faces.length; i++) faces[i] = indices.get(i);
        if (from.mNumBones() > 0 && pose != null)
        {
            SkinVertices skin = new SkinVertices(n);
            for (int b = 0; b < from.mNumBones(); b++)
            {
                AIBone bone = AIBone.create(from.mBones().get(b));
                int joint = pose.indexOf(bone.mName().dataString());
                for (int w = 0; w < bone.mNumWeights(); w++)
                {
                    AIVertexWeight weight = bone.mWeights().get(w);
                    for (int c = 0; c < 4; c++)
                        if (skin.getWeight(weight.mVertexId(), c) == 0)
                        {
                            skin.setMatrixID(weight.mVertexId(), c, joint);
                            skin.setWeight(weight.mVertexId(), c, weight.mWeight());
                            break;
                        }
                }
            }
            vd.skin = new Skin(skin);
        }
        GeometryData g = new GeometryData(new FaceData(new Faces(faces), vd), -1);
        if (from.mMaterialIndex() < model.getNumMaterials())
        {
            MaterialStandard m = model.getMaterial(from.mMaterialIndex());
            g.setMaterial(m, m.getKey());
            g.setMaterialKey(m.getName());
        }
        return g;
    }

    private static float[] floats(AIVector3D.Buffer values, int n, int size)
    {
        float[] f = new float[n * size];
        for (int i = 0; i < n; i++)
        {
            AIVector3D v = values.get(i);
            f[i * size] = v.x();
            f[i * size + 1] = v.y();
            if (size == 3) f[i * size + 2] = v.z();
        }
        return f;
    }

    /** A channel's keys in seconds: at each time one of its position, rotation or scale keys has, the last of each at or before it. */
    private static KeyFrame<Transform> keys(AINodeAnim channel, double ticks, Transform bind)
    {
        java.util.TreeSet<Double> times = new java.util.TreeSet<>();
        for (int i = 0; i < channel.mNumPositionKeys(); i++) times.add(channel.mPositionKeys().get(i).mTime());
        for (int i = 0; i < channel.mNumRotationKeys(); i++) times.add(channel.mRotationKeys().get(i).mTime());
        for (int i = 0; i < channel.mNumScalingKeys(); i++) times.add(channel.mScalingKeys().get(i).mTime());
        KeyFrame<Transform> keys = new KeyFrame<>();
        for (double time : times)
        {
            Transform t = new Transform(bind);
            AIVectorKey.Buffer p = channel.mPositionKeys(), s = channel.mScalingKeys();
            AIQuatKey.Buffer r = channel.mRotationKeys();
            int i = last(channel.mNumPositionKeys(), k -> p.get(k).mTime(), time);
            if (i >= 0) t.setPosition(new Vec3(p.get(i).mValue().x(), p.get(i).mValue().y(), p.get(i).mValue().z()));
            i = last(channel.mNumRotationKeys(), k -> r.get(k).mTime(), time);
            if (i >= 0) t.setRotation(new Quat(r.get(i).mValue().x(), r.get(i).mValue().y(), r.get(i).mValue().z(), r.get(i).mValue().w()));
            i = last(channel.mNumScalingKeys(), k -> s.get(k).mTime(), time);
            Vec3 scale = i < 0 ? null : new Vec3(s.get(i).mValue().x(), s.get(i).mValue().y(), s.get(i).mValue().z());
            if (scale != null) t.setScale(scale.equals(Vec3.ONE, 1e-5f) ? null : scale);
            keys.insert((float) (time / ticks), t);
        }
        return keys;
    }

    private static int last(int n, java.util.function.IntToDoubleFunction time, double at)
    {
        int found = n > 0 ? 0 : -1;
        for (int k = 0; k < n && time.applyAsDouble(k) <= at; k++) found = k;
        return found;
    }

    /** Reads the texture's pixels through the texture finder; false when not found or not readable. */
    public boolean readTexture(Texture texture, TextureParam param)
    {
        return textures.read(textureFinder, texture, param);
    }

    public boolean isReadTextureAsync()
    {
        return readTextureAsync;
    }

    public void setReadTextureAsync(boolean async)
    {
        readTextureAsync = async;
    }

    public ShaderGenerator getShaderGenerator()
    {
        return shaderGenerator;
    }

    public void setShaderGenerator(ShaderGenerator generator)
    {
        shaderGenerator = generator;
    }

    /** Generates the shaders of the model's materials with the manager's generator, when one is set. */
    public void generateShadersAsync(Model model)
    {
        if (shaderGenerator != null) shaderGenerator.generate(model);
    }

    /** Whether a model finished loading since the last call: models load on demand here. */
    public boolean hasAsyncModelLoaded()
    {
        return false;
    }

    public void onContextLost()
    {
    }

    public void onContextLost(Model model)
    {
    }

    /** Frees the GPU side of the assets: nothing on the stand-in. */
    public void destroy(Object gl)
    {
    }

    public void destroy(Object gl, boolean all)
    {
    }

    /** Whether loads are running: loads run on demand here. */
    public boolean isWorking()
    {
        return false;
    }

    /** Reads the pixels of every texture the model's materials use; gives how many were read. */
    public int readTextures(Model model)
    {
        int n = 0;
        for (com.ixledex.material.Map map : com.ixledex.model.util.Utils.listMaps(com.ixledex.model.util.Utils.listMaterials(model, true)))
            if (map.getTexture() != null && readTexture(map.getTexture(), textures.getDefaultTextureParam())) n++;
        return n;
    }
}
