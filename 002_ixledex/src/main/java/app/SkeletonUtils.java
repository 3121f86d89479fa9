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

/**
 * Skeleton related utility functions
 */
public final class SkeletonUtils {

    private SkeletonUtils() {
        // no instances
    }

    /**
     * Gets the matrix of a bone.
     *
     * @param out    the calculated matrix.
     * @param model  the model to read the matrix from.
     * @param boneId the id of the bone.
     */
    private static Mat4x4 getBoneMatrix(Mat4x4 out, Model model, String boneId) {
        // The model transform comes first so that the skin matrix is applied in model space on top
        // of it.
        model.getMatrix(out);

        int boneIndex = model.skeleton.getBindPose().indexOf(boneId);
        // An unknown bone is a caller error here, while getBoneVolume returns null in the same
        // case.
        if(boneIndex<0) {
            throw new IllegalArgumentException();
        }

        out.multiply3x4(out, model.skinMatrices[boneIndex]);
        return out;
    }

    /**
     * Gets the rotation of a bone.
     *
     * @param out    the calculated rotation.
     * @param model  the model to read the matrix from.
     * @param boneId the id of the bone.
     */
    private static Quat getBoneRotation(Quat out, Model model, String boneId) {
        // Rotations are accumulated onto identity: the model rotation first, then the bind pose
        // rotation.
        out.setIdentity();

        // These are shared scratch objects from LocalMemory, so nothing called here may use the
        // same slots.
        LocalMemory mem = LocalMemory.get();
        Mat4x4 temp  = mem.mtx_1;
        Mat4x4 temp2 = mem.mtx_2;
        Quat qt      = mem.q_1;
        Quat qt2     = mem.q_2;
        Vec3 vec     = mem.vec_1;

        // model transformation node rotation
        model.getMatrix(temp);
        temp.getRotationAndScale(qt, vec);
        out.multiply(out, qt);

        // bone bind pose rotation
        JointMotion pose = model.skeleton.getBindPose();
        int boneIndex = pose.indexOf(boneId);
        if (boneIndex<0) {
            throw new IllegalArgumentException();
        }

        // The bind pose is sampled at time 0, so the result ignores the current animation.
        pose.getAbsoluteMatrix(temp2, boneIndex, 0.0f);
        temp2.getRotationAndScale(qt2, vec);
        out.multiply(out, qt2);

        return out;
    }

    /**
     * Gets a bone bounding volume.
     * If there are multiple vertex attributes/meshes refering to that bone the result will
     * be appended to the BV object.
     *
     * @param model  The model.
     * @param boneId The id of the bone to get the bounding volume for.
     * @param type   The type of the bounding volume.
     * @return The bounding volume.
     */
    private static IVolume<?> getBoneVolume(Model model, String boneId, VolumeType type) {
        // no bones available
        if(model.skeleton==null) {
            return null;
        }

        // get bone index
        int boneIndex = model.skeleton.getBindPose().indexOf(boneId);
        if(boneIndex<0) {
            return null;
        }

        // transformation matrix
        Mat4x4 matrix = MemoryStack.useMat();
        // The matrix is copied into a pooled slot so the caller's model matrix is never changed.
        Mat4x4.multiply(matrix, model.getMatrix(), null);

        // apply all meshes
        IVolume<?> bv = null;
        // The volume is null until a mesh with skinned geometry adds to it, so a model with no
        // such geometry returns null.
        for(Mesh mesh : model.getMeshes()) {
            bv = collectBoneVolume(model, mesh, bv, matrix, type, boneIndex);
        }

        MemoryStack.freeMat(matrix);
        return bv;
    }

    /**
     * Walks the mesh hierarchy and merges the bone volume of every skinned geometry. Every useMat
     * here is paired with a freeMat before returning.
     */
    private static IVolume<?> collectBoneVolume(Model model, Mesh mesh, IVolume<?> bv, Mat4x4 matrix, VolumeType type, int boneIndex) {
        // transformation matrix
        Mat4x4 matrixLocal  = MemoryStack.useMat();
        Mat4x4 matrixLocal2 = MemoryStack.useMat();

        // Children get matrixLocal2, the parent transform without the skin matrix, so the skin
        // matrix is applied only once per geometry.
        Mat4x4.multiply(matrixLocal2, matrix, mesh.getMatrix());

        // world matrix
        Mat4x4 worldMatrix;
        if(model.skinMatrices==null) {
            worldMatrix = matrixLocal2;
        } else {
            worldMatrix = Mat4x4.multiply(matrixLocal, matrixLocal2, model.skinMatrices[boneIndex]);
        }

        for(GeometryData data : mesh.getGeometries()) {
            if(data.getVertices().hasSkinning()) {
                bv = Volumes.concatenate(bv, data.getVertices().skin.getBoneBvs(model.skeleton, data, type)[boneIndex], worldMatrix);
            }
        }
        for(Mesh c : mesh.getChilds()) {
            bv = collectBoneVolume(model, c, bv, matrixLocal2, type, boneIndex);
        }

        MemoryStack.freeMat(matrixLocal2);
        MemoryStack.freeMat(matrixLocal );

        return bv;
    }
}
