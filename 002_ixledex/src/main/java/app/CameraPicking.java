package app;

import com.ixledex.camera.IViewable;
import com.ixledex.camera.View;
import com.ixledex.math.Line;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Plane;
import com.ixledex.math.Point;
import com.ixledex.math.Vec3;

/**
 * Provides functions for picking points in 3D space from a view.
 */
public final class CameraPicking {

    /**
     * Picks a point under the mouse cursor on the plane through the given position that faces the camera.
     */
    public static Vec3 mouseToPlanePoint(Point windowPos, Vec3 planePos, View view) {
        // A null cursor position yields null, the same result as a plane behind the camera.
        if(windowPos==null) {
            return null;
        }

        // get camera's direction vector
        Mat4x4 cameraMatrix = new Mat4x4();
        Vec3 cameraDir      = new Vec3();
        Vec3 lookAt         = new Vec3();
        Vec3 normal         = new Vec3();

        cameraMatrix.set(view.modelview.getMatrix());
        cameraMatrix.getLookAtPosition(lookAt);
        cameraMatrix.getLookAtForward(cameraDir);

        // distance of plane from camera in "camera space"
        float planeDistInCamSpace = normal.subtract(planePos, lookAt).dot(cameraDir);

        // if plane is behind camera, cancel
        if(planeDistInCamSpace<=0.0f) {
            return null;
        }

        // get a ray through the mouse cursor
        Line mray = new Line();
        view.getRayFromMouse(mray, windowPos.x, windowPos.y);

        // project the mouse ray's direction onto the camera's direction
        float proj = mray.getDirection().dot(cameraDir);

        // Scaling by distance/proj lands the point at the same camera-space depth as planePos,
        // e.g. distance 5 with proj 0.8 gives a ray length of 6.25.
        return new Vec3().addScale(mray.getOrigin(), mray.getDirection(), planeDistInCamSpace / proj);
    }

    /**
     * Picks the point on a line that is closest to the ray from the camera through the given point.
     */
    public static Vec3 closestPointOnLine(Line l, Vec3 view, IViewable camera) {
        Mat4x4 camMatrix = new Mat4x4();
        Vec3 camPos = new Vec3();

        camera.getLookAt(camMatrix);
        camMatrix.getLookAtPosition(camPos);

        Line viewLine = new Line();
        viewLine.setPoints(camPos, view);

        Vec3 res = new Vec3();
        // When no closest point is found, for example with parallel lines, the view position
        // itself is returned.
        if(!l.closestDistance(viewLine, res, null))
            res.set(view);
        return res;
    }

    /**
     * Intersects a ray from the camera to the view pos with the plane.
     */
    public static Vec3 intersectPlaneFromView(Plane plane, Vec3 view, IViewable camera) {
        Mat4x4 camMatrix = new Mat4x4();
        Vec3 camPos = new Vec3();

        camera.getLookAt(camMatrix);
        camMatrix.getLookAtPosition(camPos);

        Line viewLine = new Line();
        viewLine.setPoints(camPos, view);

        Vec3 res = new Vec3();
        // When the ray misses the plane, the view position itself is returned instead of null.
        if(!plane.intersect(res, viewLine))
            res.set(view);
        return res;
    }
}
