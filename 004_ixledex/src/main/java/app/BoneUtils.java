/*
 * Finds a joint by name in a model's skeleton bind pose and derives data for it: a world matrix
 * from the model matrix and the joint's skin matrix, a rotation from the model and bind-pose
 * rotations, or a bounding volume gathered over the whole mesh hierarchy. The matrix and rotation
 * lookups throw IllegalArgumentException for an unknown joint name, while the volume lookup
 * returns null. Scratch matrices come from LocalMemory or MemoryStack, and each MemoryStack matrix
 * taken is freed before returning.
 */
package app;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.Quat;
import com.ixledex.math.Vec3;
import com.ixledex.memory.LocalMemory;
import com.ixledex.memory.MemoryStack;
import com.ixledex.model.GeometryData;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

public final class BoneUtils {

    private BoneUtils() {
    }


    public static Mat4x4 getBoneMatrix(Mat4x4 bone, Model model, String name) {
        // The bone argument is both output and left operand: it first holds the model matrix, then
        // that matrix times the joint's skin matrix as a 3x4 product, and is returned.
        model.getMatrix(bone);
        int i = model.skeleton.getBindPose().indexOf(name);
        if (i < 0) {
            throw new IllegalArgumentException();
        }
        bone.multiply3x4(bone, model.skinMatrices[i]);
        return bone;
    }


    public static Quat getBoneRotation(Quat rotation, Model model, String name) {
        // Starting from identity makes the result the model rotation followed by the joint's
        // bind-pose absolute rotation; the scale from both decompositions lands in temp2 and is
        // dropped, and the LocalMemory scratch objects are overwritten.
        rotation.setIdentity();
        LocalMemory mem = LocalMemory.get();
        Mat4x4 temp = mem.mtx_1;
        Mat4x4 bone = mem.mtx_2;
        Quat modelRotation = mem.q_1;
        Quat boneRotation = mem.q_2;
        Vec3 temp2 = mem.vec_1;
        model.getMatrix(temp);
        temp.getRotationAndScale(modelRotation, temp2);
        rotation.multiply(rotation, modelRotation);
        JointMotion bindPose = model.skeleton.getBindPose();
        int i = bindPose.indexOf(name);
        if (i < 0) {
            throw new IllegalArgumentException();
        }
        bindPose.getAbsoluteMatrix(bone, i, 0f);
        bone.getRotationAndScale(boneRotation, temp2);
        rotation.multiply(rotation, boneRotation);
        return rotation;
    }

    public static IVolume<?> getBoneVolume(Model model, String jointName, VolumeType volumeType) {
        if (model.skeleton == null) {
            return null;
        }
        int joint = model.skeleton.getBindPose().indexOf(jointName);
        if (joint < 0) {
            return null;
        }
        IVolume<?> volume = null;
        // Taken only after the null checks, so the early returns need no freeMat.
        Mat4x4 matrix = MemoryStack.useMat();
        Mat4x4.multiply(matrix, model.getMatrix(), null);
        for (Mesh mesh : model.getMeshes()) {
            // volume accumulates across all meshes and stays null if no geometry carries skinning.
            volume = collectBoneVolume(model, mesh, volume, matrix, volumeType, joint);
        }
        MemoryStack.freeMat(matrix);
        return volume;
    }

    private static IVolume<?> collectBoneVolume(Model model, Mesh mesh, IVolume<?> volume,
                                                Mat4x4 parentMatrix, VolumeType volumeType, int joint) {
        Mat4x4 temp_2 = MemoryStack.useMat();
        Mat4x4 meshMatrix = Mat4x4.multiply(MemoryStack.useMat(), parentMatrix,
                mesh.getMatrix());
        // Only the matrix handed to the volume includes the joint's skin matrix; children receive
        // meshMatrix, so the skin matrix is applied once per mesh instead of compounding down the
        // hierarchy.
        Mat4x4 matrix = model.skinMatrices != null ? Mat4x4.multiply(temp_2, meshMatrix,
                model.skinMatrices[joint]) : meshMatrix;
        for (GeometryData geometryData : mesh.getGeometries()) {
            if (geometryData.getVertices().hasSkinning()) {
                volume = Volumes.concatenate(volume, geometryData.getVertices().skin
                        .getBoneBvs(model.skeleton, geometryData, volumeType)[joint], matrix);
            }
        }
        for (Mesh child : mesh.getChilds()) {
            volume = collectBoneVolume(model, child, volume, meshMatrix, volumeType, joint);
        }
        // Freed in the reverse of the order they were taken.
        MemoryStack.freeMat(meshMatrix);
        MemoryStack.freeMat(temp_2);
        return volume;
    }
}
