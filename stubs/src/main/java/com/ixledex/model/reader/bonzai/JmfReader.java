// Stand-in for the engine's com.ixledex.model.reader.bonzai.JmfReader: reads the stand-in .jmf layout
// written by JmfWriter (layout described there). An encrypted file is decrypted with the settings'
// key or the engine key store's; without the right key the read fails.
package com.ixledex.model.reader.bonzai;

import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.FaceData;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.Motion;
import com.ixledex.model.Skeleton;
import com.ixledex.model.Skin;
import com.ixledex.model.SkinVertices;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.AssetCipher;
import com.ixledex.model.writer.bonzai.JmfWriter;
import com.ixledex.texture.Texture;

import java.io.DataInputStream;
import java.io.IOException;

public class JmfReader
{
    public void read(Model model, ModelReaderSettings settings) throws IOException
    {
        try (DataInputStream in = new DataInputStream(AssetCipher.open(settings.stream, settings.key)))
        {
            if (!JmfWriter.MAGIC.equals(in.readUTF()) || in.readInt() != JmfWriter.VERSION)
                throw new IOException("Not a stand-in JMF file: " + settings.stream.getPath());
            readModel(in, model);
        }
        if (model.name == null) model.name = settings.stream.getName();
    }

    private static void readModel(DataInputStream in, Model model) throws IOException
    {
        model.name = str(in.readUTF());
        int materials = in.readInt();
        for (int i = 0; i < materials; i++)
        {
            MaterialStandard m = new MaterialStandard(str(in.readUTF()));
            m.getSurfaceDefault().diffuse.set(in.readFloat(), in.readFloat(), in.readFloat());
            String texture = str(in.readUTF());
            if (texture != null)
            {
                Map map = new Map(Map.MapType.Diffuse);
                if (model.assets != null) map.setTexture(model.assets, texture);
                else map.setTexture(new Texture(texture));
                m.getSurfaceDefault().getMapList().put(map);
            }
            model.addMaterial(m);
        }
        int lods = in.readInt();
        for (int lod = 0; lod < lods; lod++)
        {
            int meshes = in.readInt();
            model.getMeshes(lod);
            for (int i = 0; i < meshes; i++) model.addMesh(lod, readMesh(in, model));
        }
        int childs = in.readInt();
        for (int i = 0; i < childs; i++)
        {
            Model child = new Model(model.assets);
            readModel(in, child);
            model.addChild(child);
        }
        if (in.readBoolean())
        {
            String pose = str(in.readUTF());
            model.skeleton = new Skeleton(new JointMotion(pose, JafReader.readJoints(in)));
            int motions = in.readInt();
            for (int i = 0; i < motions; i++) model.skeleton.addMotion(new JointMotion(in.readUTF(), JafReader.readJoints(in)));
        }
        int animations = in.readInt();
        for (int i = 0; i < animations; i++) model.addAnimation(JafReader.readAnimation(in));
    }

    private static Mesh readMesh(DataInputStream in, Model model) throws IOException
    {
        Mesh mesh = new Mesh(str(in.readUTF()));
        mesh.setLinkToJoint(str(in.readUTF()));
        int geometries = in.readInt();
        for (int i = 0; i < geometries; i++)
        {
            String key = str(in.readUTF());
            VertexData vd = new VertexData();
            float[] f;
            if ((f = readFloats(in)) != null) vd.positions = new Vec3Array(f);
            if ((f = readFloats(in)) != null) vd.normals = new Vec3Array(f);
            if ((f = readFloats(in)) != null) vd.tangents = new Vec3Array(f);
            if ((f = readFloats(in)) != null) vd.texCoords = new Vec2Array(f);
            if ((f = readFloats(in)) != null) vd.texCoords2 = new Vec2Array(f);
            int[] faces = new int[in.readInt()];
            for (int k = 0; k < faces.length; k++) faces[k] = in.readInt();
            int skinned = in.readInt();
            if (skinned >= 0) vd.skin = new Skin(new SkinVertices(skinned));
            for (int v = 0; v < skinned; v++)
                for (int c = 0; c < 4; c++)
                {
                    vd.skin.skinVertices.setMatrixID(v, c, in.readInt());
                    vd.skin.skinVertices.setWeight(v, c, in.readFloat());
                }
            GeometryData g = new GeometryData(new FaceData(new Faces(faces), vd), -1);
            if (key != null)
            {
                MaterialStandard m = model.getMaterial(key);
                if (m != null) g.setMaterial(m, m.getKey());
                g.setMaterialKey(key);
            }
            mesh.addGeometry(g);
        }
        int childs = in.readInt();
        for (int i = 0; i < childs; i++) mesh.addChild(readMesh(in, model));
        return mesh;
    }

    private static float[] readFloats(DataInputStream in) throws IOException
    {
        int n = in.readInt();
        if (n < 0) return null;
        float[] f = new float[n];
        for (int i = 0; i < n; i++) f[i] = in.readFloat();
        return f;
    }

    private static String str(String s)
    {
        return s.isEmpty() ? null : s;
    }
}
