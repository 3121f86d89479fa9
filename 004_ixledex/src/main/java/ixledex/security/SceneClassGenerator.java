/*
 * Turns a described scene into a class file. The caller first registers models with their
 * animation names, then adds placements that refer to those models. buildClass then copies the
 * AssetHelper class, adds a generated static load method and renames the copy to the requested
 * class name. Both collections are read only while buildClass's transformer runs, so all additions
 * must come before that call. The generated load(AssetManager) calls AssetHelper.loadTextures
 * once, then loadModel for each registered model, then createInstance for each placement, and
 * returns the instances.
 */
package ixledex.security;

import app.ResourceClassLoader2;
import app.ClassTransformer;
import app.AsmUtil;

import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.ModelLibrary;
import com.ixledex.model.asset.TextureLibrary;
import com.ixledex.model.util.Utils;
import com.ixledex.util.Array;
import com.ixledex.util.Reflection;

import java.io.File;
import java.util.HashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LocalVariableNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * A utility to generate java classes which load an embedded asset scene.
 */
public final class SceneClassGenerator implements Opcodes
{

    /**
     * One placement to be created by the generated method; a null transform produces an identity
     * transform.
     */
    static final class SceneEntry
    {
        final String instanceName;
        final String modelName;
        final Transform transform;

        SceneEntry(String istanceName, String modelName, Transform transform)
        {
            this.instanceName = istanceName;
            this.modelName = modelName;
            this.transform = transform;
        }
    }

    private static final String LOAD_METHOD = "load";

    /**
     * Maps each model name to its animation names; HashMap key order fixes each model's index in
     * the generated AsyncModel array.
     */
    private final HashMap<String, String[]> modelDependencies = new HashMap<>();
    private final Array<SceneEntry> placements = new Array<>();

    public SceneClassGenerator()
    {
    }

    /**
     * A second call for the same model replaces its animations; the array must be non-null because
     * injectLoadMethod reads its length.
     */
    public final void addDependencies(String modelName, String[] animations)
    {
        modelDependencies.put(modelName, animations);
    }

    /**
     * Adds a model instance which is created when the scene is loaded, so the {@link ModelInstance} will have the given {@link Transform}.
     * Every model used here must have already been {@link #addDependencies}.
     */
    public final void addPlacement(String instanceName, String modelName, Transform transform)
    {
        // Placements for unregistered models are rejected, which guarantees that injectLoadMethod
        // later finds a model index for every entry.
        if (!modelDependencies.containsKey(modelName))
        {
            throw new IllegalArgumentException();
        }
        placements.add(new SceneEntry(instanceName, modelName, transform));
    }

    /**
     * Generates new class into target directory at the subfolder according to the package-name.
     */
    public final Stream buildClass(File file, final String className)
    {
        // Builds the resource path of the template class, dots turned to slashes; for example
        // ixledex.security.AssetHelper becomes ixledex/security/AssetHelper.class.
        String resName = AssetHelper.class.getName().replace(".", "/") + ".class";
        Stream assetHelper = new Stream(this.getClass().getClassLoader().getResourceAsStream(resName), resName);

        // The output goes under the target directory at the package path, so com.game.Level1 is
        // written as com/game/Level1.class.
        Stream cls = new Stream(file.getPath(), className.replace(".", "/") + ".class");
        ClassTransformer trans = new ClassTransformer()
        {
            @Override
            protected final ClassWriter transformClass(ClassReader pool)
            {
                ClassNode cNode = new ClassNode();
                // Parsing with flags 0 keeps the template's debug information and frames.
                pool.accept(cNode, 0);

                injectLoadMethod(cNode, className); // add new method

                AsmUtil.renameClass(cNode, className.replace(".", "/"));
                // COMPUTE_FRAMES and COMPUTE_MAXS let the writer derive stack map frames, max
                // stack and max locals, none of which the injected instructions set themselves.
                ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS);
                cNode.accept(cw);
                return cw;
            }
        };
        trans.transform(assetHelper, cls);

        return cls;
    }

    private void injectLoadMethod(ClassNode clazz, String className)
    {
        // add the method:
        // public static final ModelInstance[] load(AssetManager am) {
        //     AssetHelper.loadTextures(am, texturePath);
        //     AsyncModel[] models = ...
        //     ModelInstance[] instances = ...
        //     return instances;
        // }

        String[] models = new String[modelDependencies.size()];
        // Takes one snapshot of the key order; the model loop and the placement index search both
        // use this same array, so the indexes agree.
        modelDependencies.keySet().toArray(models);
        SceneEntry[] entries = new SceneEntry[placements.size()];
        placements.toArray(entries);

        InsnList instructions;

        // The two labels bracket the whole body and serve as the scope of the three local variable
        // entries.
        LabelNode lStart = new LabelNode();
        LabelNode lEnd = new LabelNode();
        (instructions = new InsnList()).add(lStart);

        // load texture parameters for the new class
        instructions.add(new VarInsnNode(ALOAD, 0));
        // The texture list path is built from the new class's resource path, starting with a
        // slash, with its extension changed by withExtension.
        instructions.add(new LdcInsnNode(new Stream("/" + className.replace(".", "/") + ".class").
                withExtension("texture.json").getPath()));
        instructions.add(new MethodInsnNode(INVOKESTATIC,
                "ixledex/security/AssetHelper", "loadTextures",
                "(Lcom/ixledex/model/asset/AssetManager;Ljava/lang/String;)V"));

        // Allocates an AsyncModel array with one slot per registered model and stores it in local
        // slot 1.
        instructions.add(AsmUtil.pushInt(models.length));
        instructions.add(new TypeInsnNode(ANEWARRAY, "com/ixledex/model/asset/AsyncModel"));
        instructions.add(new VarInsnNode(ASTORE, 1));
        
        for (int i = 0; i < models.length; i++)
        {
            String model = models[i];
            String[] animations = modelDependencies.get(model);

            // Pushes the array and index for the AASTORE after the call, then the loadModel
            // arguments: the manager and the model file name with ".jmf" appended.
            instructions.add(new VarInsnNode(ALOAD, 1));
            instructions.add(AsmUtil.pushInt(i));
            instructions.add(new VarInsnNode(ALOAD, 0));
            instructions.add(new LdcInsnNode(model + ".jmf"));
            
            // A model with no animations passes null rather than an empty array.
            if (animations.length > 0)
            {
                instructions.add(AsmUtil.pushInt(animations.length));
                instructions.add(new TypeInsnNode(ANEWARRAY, "java/lang/String"));
                for (int j = 0; j < animations.length; j++)
                {
                    // DUP keeps the array reference on the stack after each AASTORE, so the filled
                    // array is left as loadModel's last argument.
                    instructions.add(new InsnNode(DUP));
                    instructions.add(AsmUtil.pushInt(j));
                    instructions.add(new LdcInsnNode(animations[j] + ".jaf"));
                    instructions.add(new InsnNode(AASTORE));
                }
            }
            else
            {
                instructions.add(new InsnNode(ACONST_NULL));
            }
            
            instructions.add(new MethodInsnNode(INVOKESTATIC,
                    "ixledex/security/AssetHelper", "loadModel",
                    "(Lcom/ixledex/model/asset/AssetManager;Ljava/lang/String;"
                    + "[Ljava/lang/String;)Lcom/ixledex/model/asset/AsyncModel;"));
            instructions.add(new InsnNode(AASTORE));
        }

        // Allocates a ModelInstance array with one slot per placement and stores it in local slot
        // 2.
        instructions.add(AsmUtil.pushInt(entries.length));
        instructions.add(new TypeInsnNode(ANEWARRAY, "com/ixledex/model/ModelInstance"));
        instructions.add(new VarInsnNode(ASTORE, 2));

        for (int i = 0; i < entries.length; i++)
        {
            SceneEntry entry = entries[i];

            // This linear search always finds a match, because addPlacement only accepts models
            // that are keys of modelDependencies.
            int modelIndex = -1;
            for (int j = 0; j < models.length; j++)
            {
                if (entry.modelName.equals(models[j]))
                {
                    modelIndex = j;
                    break;
                }
            }

            // Identity defaults are zero translation, the unit quaternion (0,0,0,1) and scale 1;
            // any component the transform lacks keeps its default.
            float tx = 0, ty = 0, tz = 0, rx = 0, ry = 0, rz = 0, rw = 1, sx = 1, sy = 1, sz = 1;
            if (entry.transform != null)
            {
                if (entry.transform.hasPosition())
                {
                    Vec3 tmp = new Vec3();
                    entry.transform.getPosition(tmp);
                    tx = tmp.x;
                    ty = tmp.y;
                    tz = tmp.z;
                }
                if (entry.transform.hasRotation())
                {
                    Quat tmp = new Quat();
                    entry.transform.getRotation(tmp);
                    rx = tmp.getX();
                    ry = tmp.getY();
                    rz = tmp.getZ();
                    rw = tmp.getW();
                }
                if (entry.transform.hasScale())
                {
                    Vec3 tmp = new Vec3();
                    entry.transform.getScale(tmp);
                    sx = tmp.x;
                    sy = tmp.y;
                    sz = tmp.z;
                }
            }
            
            // Stack order for createInstance is the array, the index, the instance name and
            // models[modelIndex], then ten floats in the order tx ty tz rx ry rz rw sx sy sz,
            // matching the FFFFFFFFFF descriptor.
            instructions.add(new VarInsnNode(ALOAD, 2));
            instructions.add(AsmUtil.pushInt(i));
            instructions.add(new LdcInsnNode(entry.instanceName));
            instructions.add(new VarInsnNode(ALOAD, 1));
            instructions.add(AsmUtil.pushInt(modelIndex));
            instructions.add(new InsnNode(AALOAD));
            instructions.add(AsmUtil.pushFloat(tx));
            instructions.add(AsmUtil.pushFloat(ty));
            instructions.add(AsmUtil.pushFloat(tz));
            instructions.add(AsmUtil.pushFloat(rx));
            instructions.add(AsmUtil.pushFloat(ry));
            instructions.add(AsmUtil.pushFloat(rz));
            instructions.add(AsmUtil.pushFloat(rw));
            instructions.add(AsmUtil.pushFloat(sx));
            instructions.add(AsmUtil.pushFloat(sy));
            instructions.add(AsmUtil.pushFloat(sz));
            
            instructions.add(new MethodInsnNode(INVOKESTATIC,
                    "ixledex/security/AssetHelper", "createInstance",
                    "(Ljava/lang/String;Lcom/ixledex/model/asset/AsyncModel;"
                    + "FFFFFFFFFF)Lcom/ixledex/model/ModelInstance;"));
            instructions.add(new InsnNode(AASTORE));
        }

        // Returns the instances array; lEnd is placed after ARETURN so the variable scopes cover
        // every instruction.
        instructions.add(new VarInsnNode(ALOAD, 2));
        instructions.add(new InsnNode(ARETURN));
        instructions.add(lEnd);

        // The method takes an AssetManager and returns ModelInstance[]; it has no generic
        // signature and declares no exceptions.
        MethodNode loadMethod = new MethodNode(ACC_PUBLIC | ACC_STATIC | ACC_FINAL, LOAD_METHOD,
                "(Lcom/ixledex/model/asset/AssetManager;)[Lcom/ixledex/model/ModelInstance;",
                null, null);
        loadMethod.instructions.add(instructions);
        // The local variable table names slots 0, 1 and 2 for debuggers; the slot numbers must
        // match the loads and stores above.
        loadMethod.localVariables.add(new LocalVariableNode(
                "assets", "Lcom/ixledex/model/asset/AssetManager;", 
                null, lStart, lEnd, 0));
        loadMethod.localVariables.add(new LocalVariableNode(
                "models", "[Lcom/ixledex/model/asset/AsyncModel;", 
                null, lStart, lEnd, 1));
        loadMethod.localVariables.add(new LocalVariableNode(
                "instances", "[Lcom/ixledex/model/ModelInstance;", 
                null, lStart, lEnd, 2));
        // The method is appended to the template's existing methods before the class is renamed
        // and written.
        clazz.methods.add(loadMethod);
    }

    /**
     * For developing and testing the class generator
     */
    private void verifyLoader(Stream classFile, String className)
    {
        // Loads the generated class through a ResourceClassLoader2 over two relative Windows-style
        // bin directories, calls its load method by reflection with a fresh asset manager that has
        // empty texture and model libraries, and logs how many instances it got. Any failure is
        // rethrown as a RuntimeException.
        Log.print("Testing scene loader:");
        File[] cp = {
            new File("..\\bonzaiengine-core-graphic\\bin"),
            new File("..\\bonzaiengine-core-model\\bin"),
            };
        ResourceClassLoader2 cl = new ResourceClassLoader2(cp, className, classFile);
        Class<?> aClass = cl.loadMainClass();
        try
        {
            AssetManager am = Utils.simpleAssets();
            am.textures.setTextureLibrary(new TextureLibrary());
            am.models = new ModelLibrary();
            ModelInstance[] instances = (ModelInstance[]) Reflection.invoke(
                    null, Reflection.getMethod(aClass, LOAD_METHOD, AssetManager.class), am);
            Log.print(" Found " + instances.length + " instances.");
        }
        catch (Throwable t)
        {
            throw new RuntimeException(t);
        }
        Log.println(" ok.");
    }

}
