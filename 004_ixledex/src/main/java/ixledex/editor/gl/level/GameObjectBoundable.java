/*
 * Adapts a scene node to the visibility system's bounding interface and reports its volume in
 * local or world space.
 */
package ixledex.editor.gl.level;

import app.SceneNode;

import com.ixledex.math.Mat4x4;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.OrientedVolume;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

/**
 * Boundable wrapper for a level game object.
 */
public class GameObjectBoundable implements IBoundable {

    final SceneNode gameObject;

    public GameObjectBoundable(SceneNode gameObject) {
        this.gameObject = gameObject;
    }

    @Override
    public IVolume<?> getVolume(int volumeOptions) {
        // A node without a volume falls back to a size-1 volume, using box as the default type in
        // the options.
        IVolume<?> volume = gameObject.getVolume(volumeOptions);
        if (volume == null) {
            volumeOptions = VolumeOptions.withDefaultType(volumeOptions, VolumeType.BOX);
            VolumeType type = VolumeOptions.getType(volumeOptions);
            volume = Volumes.createVolume(type, 1.f);
        }
        // With the oriented flag, the local volume is returned as is; otherwise it is wrapped with
        // the node's world matrix.
        if (VolumeOptions.hasOrientedFlag(volumeOptions)) {
            return volume;
        }

        Mat4x4 world = gameObject.getWorldMatrix(new Mat4x4());
        return OrientedVolume.of(volume, world);
    }
}
