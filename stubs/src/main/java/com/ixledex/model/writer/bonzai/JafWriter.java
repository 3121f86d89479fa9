// Stand-in for the engine's com.ixledex.model.writer.bonzai.JafWriter: writes a motion in the
// stand-in .jaf layout that JafReader reads: "IXJAF" (UTF), version int 1, motion name UTF, pose
// name UTF, the joints (see writeJoints), then the animation (see writeAnimation) after a boolean
// saying there is one. Encrypted when the settings carry a key (see AssetCipher).
package com.ixledex.model.writer.bonzai;

import com.ixledex.animation.Animation;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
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
        out.writeUTF(motion.jointMotion == null || motion.jointMotion.name == null ? "" : motion.jointMotion.name);
        writeJoints(out, motion.jointMotion == null ? new Joint[0] : motion.jointMotion.joints);
        out.writeBoolean(motion.animation != null);
        if (motion.animation != null) writeAnimation(out, motion.animation);
        out.flush();
        JmfWriter.writeFile(settings.stream, bytes.toByteArray(), settings.key);
    }

    /**
     * Joints: int n, each: name UTF, parent int, key count int (-1 without keys), each key: time,
     * position xyz, rotation xyzw floats, a boolean saying there is a scale, then its xyz.
     */
    public static void writeJoints(DataOutputStream out, Joint[] joints) throws IOException
    {
        out.writeInt(joints.length);
        for (Joint j : joints)
        {
            out.writeUTF(j.name == null ? "" : j.name);
            out.writeInt(j.parent);
            out.writeInt(j.keys == null ? -1 : j.keys.size());
            for (int k = 0; j.keys != null && k < j.keys.size(); k++)
            {
                Transform t = j.keys.getValueAt(k);
                Vec3 p = t.getPosition(new Vec3()), s = t.getScale(new Vec3());
                Quat q = t.getRotation(new Quat());
                for (float f : new float[]{j.keys.getTimeAt(k), p.x, p.y, p.z, q.x, q.y, q.z, q.w}) out.writeFloat(f);
                out.writeBoolean(t.hasScale());
                if (t.hasScale()) for (float f : new float[]{s.x, s.y, s.z}) out.writeFloat(f);
            }
        }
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
