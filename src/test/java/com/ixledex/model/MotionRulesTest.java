/*
 * Builds motions from hand-written keys with joint, or loads one from a BVH resource, and checks
 * positions and rotations read back through place and getAbsoluteMatrix against values worked out
 * from the keys. The first test compares the loaded motion with the one reread from the written
 * model file and the one from the written motion file. The second traces a three-joint chain. The
 * third retargets a three-joint source onto a four-joint target with each option.
 */
package com.ixledex.model;

import com.ixledex.animation.KeyFrame;
import com.ixledex.io.Stream;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.bonzai.JafReader;
import com.ixledex.model.writer.ModelWriterSettings;
import com.ixledex.model.writer.bonzai.JmfWriter;
import com.ixledex.util.ReaderSettings;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The rules the motion jobs rest on: a motion read from a BVH keeps its keys through the engine's
 * model and motion files, a posed chain's model-space matrix, and retargeting onto a skeleton
 * whose joints are named differently, with its options.
 */
class MotionRulesTest
{
    /**
     * Every five floats make one key inserted at its own time, the angle turned into radians about
     * Vec3.AXIS_Z; e.g. 1, 0, 1, 0, 90 is a key at time 1, one unit up y, a quarter turn about z.
     * A length that is not a multiple of five fails on the last group.
     */
    static Joint joint(String name, int parent, float... keys)
    {
        // keys: time, position xyz, angle about z (degrees), repeated
        Joint joint = new Joint(name, parent);
        joint.keys = new KeyFrame<>();
        for (int i = 0; i < keys.length; i += 5)
            joint.keys.insert(keys[i], new Transform(new Vec3(keys[i + 1], keys[i + 2], keys[i + 3]),
                    new Quat().setAxisAngle(Vec3.AXIS_Z, (float) Math.toRadians(keys[i + 4])), null));
        return joint;
    }

    static Vec3 place(JointMotion motion, int joint, float time)
    {
        return motion.getAbsoluteMatrix(new Mat4x4(), joint, time).getTranslationWorld(new Vec3());
    }

    @Test
    void aBvhMotionKeepsItsJointsAndKeysThroughTheModelAndMotionFiles() throws Exception
    {
        Path dir = Files.createTempDirectory("motion-rules");
        // Hips moves along z; Spine turns 90 degrees about z at the second frame, Head about y at the third.
        Files.copy(MotionRulesTest.class.getResourceAsStream("/motion/walk.bvh"), dir.resolve("walk.bvh"));
        Model model = AssetManager.create(false).loadModelSync(new ModelReaderSettings(new Stream(dir.resolve("walk.bvh").toString())));
        JointMotion walk = model.skeleton.getMotion(0);
        assertEquals("Hips", model.skeleton.getBindPose().joints[0].name);
        assertEquals(0, model.skeleton.getBindPose().getJoint("Spine").parent);
        // Three keys for three frames; the check at 0.5 below finds Spine's turn there, so the
        // frames fall at 0, 0.5 and 1.
        assertEquals(3, walk.getJoint("Spine").keys.size(), "one key a frame");
        assertEquals(1f, model.getAnimation(0).end, 1e-5f, "two frame times");
        assertEquals(walk.name, model.getAnimationContext().getAnimation().skeletonMotion, "the load plays the motion");

        ModelWriterSettings settings = new ModelWriterSettings();
        settings.stream = new Stream(dir.resolve("walk.jmf").toString());
        settings.motionsDir = new Stream(dir.resolve("motions").toString());
        settings.motionsDir.mkdirs();
        new JmfWriter().write(model, settings);
        Model built = AssetManager.create(false).loadModelSync(new ModelReaderSettings(settings.stream));
        Motion motion = new JafReader().read(new ReaderSettings(settings.motionsOut.get(0)));
        for (JointMotion read : new JointMotion[]{built.skeleton.getMotion(0), motion.jointMotion})
        {
            assertEquals(walk.getNumJoints(), read.getNumJoints());
            // 0, 0.5 and 1 are key times and 0.75 lies between two, so interpolation is compared
            // as well.
            for (float t : new float[]{0, 0.5f, 0.75f, 1})
                assertEquals(place(walk, 2, t), place(read, 2, t), "the head's place at " + t);
        }
        assertEquals(walk.name, motion.animation.skeletonMotion);
        // Spine turned 90 degrees about z moves the head from (0, 2, 1) to (-1, 1, 1).
        assertTrue(new Vec3(-1, 1, 1).equals(place(motion.jointMotion, 2, 0.5f), 1e-5f));
    }

    @Test
    void theAbsoluteMatrixComposesTheInterpolatedKeysOfTheParentChain()
    {
        // Each child sits one unit up its parent's y: the shoulder turns about z from 0 degrees at
        // time 0 to 90 at time 1, the elbow holds still, and the hand turns from 0 to -90.
        JointMotion chain = new JointMotion("arm", new Joint[]{
                joint("shoulder", -1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 90),
                joint("elbow", 0, 0, 0, 1, 0, 0),
                joint("hand", 1, 0, 0, 1, 0, 0, 1, 0, 1, 0, -90)});
        assertTrue(new Vec3(0, 2, 0).equals(place(chain, 2, 0), 1e-5f));
        // At time 1 the shoulder's 90 degrees about z takes (0, 2, 0) to (-2, 0, 0).
        assertTrue(new Vec3(-2, 0, 0).equals(place(chain, 2, 1), 1e-5f), "the hand follows the shoulder's turn");
        float h = (float) Math.sqrt(0.5);
        // Halfway the shoulder is at 45 degrees, giving (-2 sin 45°, 2 cos 45°), with h = sin 45°
        // = cos 45°.
        assertTrue(new Vec3(-2 * h, 2 * h, 0).equals(place(chain, 2, 0.5f), 1e-5f), "keys are interpolated");
        Quat hand = chain.getAbsoluteMatrix(new Mat4x4(), 2, 1).getRotation(new Quat());
        // 90 and -90 cancel, so the hand's model-space rotation is the identity or its negation,
        // which is the same rotation.
        assertTrue(hand.equals(new Quat(), 1e-5f) || hand.equals(new Quat(0, 0, 0, -1), 1e-5f), "the hand's own turn undoes the shoulder's");
    }

    @Test
    void retargetingPutsTheMappedJointsRotationsOnTheTargetBindPose()
    {
        // The source's reference pose is its first key; its chest turns 90 degrees and its root moves by 1.
        JointMotion source = new JointMotion("source", new Joint[]{
                joint("Hips", -1, 0, 0, 0, 0, 0, 1, 0, 0, 1, 0),
                joint("Spine", 0, 0, 0, 1, 0, 0, 1, 0, 1, 0, 90),
                joint("Head", 1, 0, 0, 1, 0, 0, 1, 0, 1, 0, 0)});
        Motion motion = new Motion("walk", new com.ixledex.animation.Animation(), source);
        motion.animation.end = 1;
        // Target bind pose: pelvis 3 up, chest 2 up and turned 30 degrees, skull 2 up, and tail 1
        // down from the pelvis, which the mapping leaves out.
        Skeleton target = new Skeleton(new JointMotion("pose", new Joint[]{
                joint("pelvis", -1, 0, 0, 3, 0, 0),
                joint("chest", 0, 0, 0, 2, 0, 30),
                joint("skull", 1, 0, 0, 2, 0, 0),
                joint("tail", 0, 0, 0, -1, 0, 0)}));
        // Target joint name to source joint name, iterated in sorted key order.
        Map<String, String> mapping = new TreeMap<>(Map.of("pelvis", "Hips", "chest", "Spine", "skull", "Head"));

        Motion result = target.retarget(null, motion, source, mapping, Set.of(), 0, 0, true, "walk-on-pose");
        JointMotion moved = result.jointMotion;
        assertEquals("walk-on-pose", result.animation.skeletonMotion);
        assertTrue(target.getMotions().contains(moved));
        assertEquals("chest", moved.joints[1].name);
        assertNotSame(source.joints[1], moved.joints[1], "new joints, not the source's");
        Quat chest = moved.getLocal(new Transform(), 1, 1).getRotation(new Quat());
        // Spine turns from 0 at its reference key to 90; added to chest's bind 30 degrees this
        // gives 120.
        assertTrue(chest.equals(new Quat().setAxisAngle(Vec3.AXIS_Z, (float) Math.toRadians(120)), 1e-5f), "the bind turn and the source's turn");
        assertEquals(3, moved.getLocal(new Transform(), 0, 1).getPosition(new Vec3()).y, 1e-5f, "the root keeps its bind height");
        assertEquals(1, moved.getLocal(new Transform(), 0, 1).getPosition(new Vec3()).z, 1e-5f, "and moves as the source's");
        assertEquals(2, moved.getLocal(new Transform(), 2, 1).getPosition(new Vec3()).y, 1e-5f, "a joint keeps its bind offset");
        assertEquals(new Transform(target.getBindPose().joints[3].keys.getValueAt(0)), moved.getLocal(new Transform(), 3, 1), "an unmapped joint keeps its bind pose");

        JointMotion ignored = target.retarget(null, motion, source, mapping, Set.of(), Skeleton.IGNORE_FIRST_FRAME, 0, false, "b").jointMotion;
        // The source has two keys a joint; with IGNORE_FIRST_FRAME only the one at time 1 is left.
        assertEquals(1, ignored.joints[1].keys.size(), "the first frame is left out");

        JointMotion kept = target.retarget(null, motion, source, mapping, Set.of("chest"), 0, 0, false, "c").jointMotion;
        Transform chestKept = kept.getLocal(new Transform(), 1, 1);
        assertTrue(chestKept.getRotation(new Quat()).equals(new Quat().setAxisAngle(Vec3.AXIS_Z, (float) Math.toRadians(30)), 1e-5f), "a kept joint keeps its bind rotation");
        // Spine's offset (0, 1, 0) has length 1; scaled to chest's bind length 2 it gives y = 2.
        assertEquals(2, chestKept.getPosition(new Vec3()).y, 1e-5f, "its offset is the source's scaled to its bind length");

        JointMotion reoriented = target.retarget(null, motion, source, mapping, Set.of("chest"), 0, Skeleton.REORIENT_LAST_JOINT, false, "d").jointMotion;
        Quat skull = reoriented.getAbsoluteMatrix(new Mat4x4(), 2, 1).getRotation(new Quat());
        Quat expected = new Quat().setAxisAngle(Vec3.AXIS_Z, (float) Math.toRadians(120));
        // 120 is the skull's bind model-space turn of 30, from the chest, plus the source Head's
        // model-space turn of 0 + 90 + 0 = 90; either sign of the quaternion is accepted.
        assertTrue(skull.equals(expected, 1e-5f) || skull.equals(new Quat(expected).negate(), 1e-5f), "the last joint turns in model space as the source's");
        Quat plain = kept.getAbsoluteMatrix(new Mat4x4(), 2, 1).getRotation(new Quat());
        // Without the option the kept chest gives 30 and Head's local turn adds 0, so the skull
        // stays at 30 degrees.
        assertFalse(plain.equals(skull, 1e-3f), "and not as its kept parent alone gives");
    }
}
