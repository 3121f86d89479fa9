// Stand-in for the engine's com.ixledex.model.reader.bonzai.JafReader: reads the stand-in .jaf layout
// written by JafWriter (a motion's name, joints and animation timing, no key frames). An encrypted file is decrypted
// with the settings' key or the engine key store's.
package com.ixledex.model.reader.bonzai;

import com.ixledex.animation.Animation;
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
            Joint[] joints = new Joint[in.readInt()];
            for (int i = 0; i < joints.length; i++) joints[i] = new Joint(in.readUTF(), in.readInt());
            Animation animation = in.readBoolean() ? readAnimation(in) : null;
            return new Motion(name, animation, new JointMotion(pose, joints));
        }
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
