// Stand-in for the engine's com.ixledex.model.reader.bonzai.JafReader: reads the stand-in .jaf layout
// written by JafWriter (a motion's name, joints with their key frames and animation timing). An encrypted file is decrypted
// with the settings' key or the engine key store's.
package com.ixledex.model.reader.bonzai;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyFrame;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Motion;
import com.ixledex.model.util.AssetCipher;
import com.ixledex.model.writer.bonzai.JafWriter;
import com.ixledex.util.ReaderSettings;

import java.io.DataInputStream;
import java.io.IOException;

public class JafReader
{
    public Motion read(ReaderSettings settings) throws IOException
    {
        try (DataInputStream in = new DataInputStream(AssetCipher.open(settings.stream, settings.key)))
        {
            if (!JafWriter.MAGIC.equals(in.readUTF()) || in.readInt() != 1)
                throw new IOException("Not a stand-in JAF file: " + settings.stream.getPath());
            String name = in.readUTF();
            String pose = in.readUTF();
            Joint[] joints = readJoints(in);
            Animation animation = in.readBoolean() ? readAnimation(in) : null;
            return new Motion(name, animation, new JointMotion(pose, joints));
        }
    }

    /** Joints as JafWriter.writeJoints writes them. */
    static Joint[] readJoints(DataInputStream in) throws IOException
    {
        Joint[] joints = new Joint[in.readInt()];
        for (int i = 0; i < joints.length; i++)
        {
            joints[i] = new Joint(in.readUTF(), in.readInt());
            int keys = in.readInt();
            if (keys >= 0) joints[i].keys = new KeyFrame<>();
            for (int k = 0; k < keys; k++)
            {
                float time = in.readFloat();
                Transform t = new Transform(new Vec3(in.readFloat(), in.readFloat(), in.readFloat()),
                        new Quat(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat()), null);
                if (in.readBoolean()) t.setScale(new Vec3(in.readFloat(), in.readFloat(), in.readFloat()));
                joints[i].keys.insert(time, t);
            }
        }
        return joints;
    }

    static Animation readAnimation(DataInputStream in) throws IOException
    {
        Animation a = new Animation();
        a.name = in.readUTF();
        String motion = in.readUTF();
        a.skeletonMotion = motion.isEmpty() ? null : motion;
        a.start = in.readFloat();
        a.end = in.readFloat();
        a.loop = in.readFloat();
        a.loopDuration = in.readFloat();
        a.speed = in.readFloat();
        return a;
    }
}
