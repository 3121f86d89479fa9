// Stand-in for the engine's com.ixledex.model.writer.bonzai.JmfWriter: writes the stand-in .jmf
// layout that JmfReader reads, encrypted when the settings carry a key (see AssetCipher).
//
// Layout (DataOutputStream, big-endian): "IXJMF" (UTF), version int 1, then the model:
//   model:    name UTF; materials int n, each: name UTF, diffuse r g b floats, diffuse map UTF;
//             levels of detail int n, each: meshes int n, each mesh; children int n, each model;
//             skeleton boolean, if true: pose name UTF, its joints (JafWriter.writeJoints), then
//             joint motions int n, each: name UTF and its own joints;
//             animations int n, each as JafWriter.writeAnimation
//   mesh:     name UTF, joint link UTF; geometries int n, each: material key UTF, positions,
//             normals, tangents, texCoords, texCoords2 as float arrays, face indices as int array,
//             skin vertices int n (-1 without a skin), each: 4 times joint id int and weight float;
//             children int n, each mesh
//   arrays:   length int (-1 for none), then the values
// Strings are written "" for null. Motions go to motionsDir as .jaf files when it is set.
package com.ixledex.model.writer.bonzai;

import com.ixledex.io.Stream;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.GeometryData;
import com.ixledex.model.SkinVertices;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.Motion;
import com.ixledex.model.VertexData;
import com.ixledex.model.util.AssetCipher;
import com.ixledex.model.writer.IModelWriter;
import com.ixledex.model.writer.ModelWriterSettings;
import com.ixledex.model.writer.WriterSettings;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class JmfWriter implements IModelWriter
{
    public static final String MAGIC = "IXJMF";
    public static final int VERSION = 1;

    @Override
    public void write(Model model, ModelWriterSettings settings) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(MAGIC);
        out.writeInt(VERSION);
        writeModel(out, model);
        out.flush();
        writeFile(settings.stream, bytes.toByteArray(), settings.key);
        if (settings.motionsDir != null && model.skeleton != null)
        {
            for (JointMotion motion : model.skeleton.getMotions())
            {
                WriterSettings ws = settings.clone();
                ws.stream = new Stream(settings.motionsDir.getPath(), motion.name + ".jaf");
                new JafWriter().write(new Motion(motion.name, animationOf(model, motion.name), motion), ws);
                settings.motionsOut.add(ws.stream);
            }
        }
    }

    /** The model's animation playing that skeleton motion, or null. */
    private static com.ixledex.animation.Animation animationOf(Model model, String motion)
    {
        for (com.ixledex.animation.Animation a : model.getAnimations())
            if (motion != null && motion.equals(a.skeletonMotion)) return a;
        return null;
    }

    static void writeFile(Stream stream, byte[] plain, byte[] key) throws IOException
    {
        byte[] data = AssetCipher.seal(plain, key);
        try (OutputStream out = stream.openOut())
        {
            out.write(data);
        }
    }

    private static void writeModel(DataOutputStream out, Model model) throws IOException
    {
        out.writeUTF(str(model.name));
        out.writeInt(model.getNumMaterials());
        for (MaterialStandard m : model.getMaterials())
        {
            out.writeUTF(str(m.getName()));
            SurfaceStandard s = m.getSurfaceDefault();
            out.writeFloat(s.diffuse.r);
            out.writeFloat(s.diffuse.g);
            out.writeFloat(s.diffuse.b);
            Map diffuse = s.getMapList().get(Map.MapType.Diffuse);
            out.writeUTF(str(diffuse == null ? null : diffuse.getTextureName()));
        }
        out.writeInt(model.getNumLodLevels());
        for (int lod = 0; lod < model.getNumLodLevels(); lod++)
        {
            out.writeInt(model.getMeshes(lod).size());
            for (Mesh mesh : model.getMeshes(lod)) writeMesh(out, mesh);
        }
        out.writeInt(model.getNumChilds());
        for (Model child : model.getChilds()) writeModel(out, child);
        out.writeBoolean(model.skeleton != null);
        if (model.skeleton != null)
        {
            out.writeUTF(str(model.skeleton.getBindPose().name));
            JafWriter.writeJoints(out, model.skeleton.getBindPose().joints);
            out.writeInt(model.skeleton.getNumMotions());
            for (JointMotion motion : model.skeleton.getMotions())
            {
                out.writeUTF(str(motion.name));
                JafWriter.writeJoints(out, motion.joints);
            }
        }
        out.writeInt(model.getNumAnimations());
        for (com.ixledex.animation.Animation a : model.getAnimations()) JafWriter.writeAnimation(out, a);
    }

    private static void writeMesh(DataOutputStream out, Mesh mesh) throws IOException
    {
        out.writeUTF(str(mesh.name));
        out.writeUTF(str(mesh.getLinkToJoint()));
        out.writeInt(mesh.getNumGeometries());
        for (GeometryData g : mesh.getGeometries())
        {
            out.writeUTF(g.getMaterialKey() == null ? "" : g.getMaterialKey().toString());
            VertexData vd = g.getVertices();
            writeFloats(out, vd.positions == null ? null : vd.positions.raw());
            writeFloats(out, vd.normals == null ? null : vd.normals.raw());
            writeFloats(out, vd.tangents == null ? null : vd.tangents.raw());
            writeFloats(out, vd.texCoords == null ? null : vd.texCoords.raw());
            writeFloats(out, vd.texCoords2 == null ? null : vd.texCoords2.raw());
            int[] faces = g.getFaceData().faces.raw();
            out.writeInt(faces.length);
            for (int i : faces) out.writeInt(i);
            SkinVertices skin = vd.skin == null ? null : vd.skin.skinVertices;
            out.writeInt(skin == null ? -1 : skin.length);
            for (int v = 0; skin != null && v < skin.length; v++)
                for (int c = 0; c < 4; c++)
                {
                    out.writeInt(skin.getMatrixID(v, c));
                    out.writeFloat(skin.getWeight(v, c));
                }
        }
        out.writeInt(mesh.getNumChilds());
        for (Mesh child : mesh.getChilds()) writeMesh(out, child);
    }

    private static void writeFloats(DataOutputStream out, float[] values) throws IOException
    {
        if (values == null)
        {
            out.writeInt(-1);
            return;
        }
        out.writeInt(values.length);
        for (float f : values) out.writeFloat(f);
    }

    private static String str(String s)
    {
        return s == null ? "" : s;
    }
}
