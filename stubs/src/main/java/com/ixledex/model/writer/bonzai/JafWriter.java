// Stand-in for the engine's com.ixledex.model.writer.bonzai.JafWriter: writes a motion in the
// stand-in .jaf layout that JafReader reads: "IXJAF" (UTF), version int 1, motion name UTF, pose
// name UTF, joints int n, each: name UTF, parent int, then the animation (see writeAnimation) after
// a boolean saying there is one. Key frames are not written. Encrypted when the settings carry a key
// (see AssetCipher).
package com.ixledex.model.writer.bonzai;

import com.ixledex.animation.Animation;
import com.ixledex.model.Joint;
import com.ixledex.model.Motion;
import com.ixledex.model.writer.WriterSettings;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class JafWriter
{
    public static final String MAGIC = "IXJAF";

    public void write(Motion motion, WriterSettings settings) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(MAGIC);
        out.writeInt(1);
        out.writeUTF(motion.name == null ? "" : motion.name);
        Joint[] joints = motion.jointMotion == null ? new Joint[0] : motion.jointMotion.joints;
        out.writeUTF(motion.jointMotion == null || motion.jointMotion.name == null ? "" : motion.jointMotion.name);
        out.writeInt(joints.length);
        for (Joint j : joints)
        {
            out.writeUTF(j.name == null ? "" : j.name);
            out.writeInt(j.parent);
        }
        out.writeBoolean(motion.animation != null);
        if (motion.animation != null) writeAnimation(out, motion.animation);
        out.flush();
        JmfWriter.writeFile(settings.stream, bytes.toByteArray(), settings.key);
    }

    /** An animation's timing: name UTF, skeleton motion UTF, start, end, loop, loop duration, speed floats. */
    static void writeAnimation(DataOutputStream out, Animation a) throws IOException
    {
        out.writeUTF(a.name == null ? "" : a.name);
        out.writeUTF(a.skeletonMotion == null ? "" : a.skeletonMotion);
        out.writeFloat(a.start);
        out.writeFloat(a.end);
        out.writeFloat(a.loop);
        out.writeFloat(a.loopDuration);
        out.writeFloat(a.speed);
    }
}
