/*
 * Maps mouse positions and camera rays to world points: a mouse ray cut at the depth of a
 * reference point, or the camera-to-point ray met with a given line or plane, falling back to the
 * point itself.
 */
package app;

import com.ixledex.camera.IViewable;
import com.ixledex.camera.View;
import com.ixledex.math.Line;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Plane;
import com.ixledex.math.Point;
import com.ixledex.math.Vec3;

public final class ViewRays {

    public static Vec3 mouseToWorld(Point relPos, Vec3 worldPos, View view) {
        if (relPos == null) {
            return null;
        }

        Mat4x4 modelview = new Mat4x4();
        Vec3 normal = new Vec3();
        Vec3 origin = new Vec3();
        Vec3 temp = new Vec3();

        modelview.set(view.modelview.getMatrix());
        modelview.getLookAtPosition(origin);
        modelview.getLookAtForward(normal);

        // worldVec is the reference point's distance along the camera's forward axis; zero or less
        // means it lies on or behind the camera plane, giving null.
        float worldVec = temp.subtract(worldPos, origin).dot(normal);
        if (worldVec <= 0.0f) {
            return null; // behind camera
        }

        Line ray = new Line();
        view.getRayFromMouse(ray, relPos.x, relPos.y);

        float rayVec = ray.getDirection().dot(normal);
        // k scales the ray so it reaches the same forward depth. Example: worldVec 10 and a ray
        // direction whose forward component is 0.5 give k = 20.
        float k = worldVec / rayVec;
        return new Vec3().addScale(ray.getOrigin(), ray.getDirection(), k);
    }


    public static Vec3 closestPointToLine(Line line, Vec3 worldPos, IViewable camera) {
        Mat4x4 modelview = new Mat4x4();
        Vec3 cameraPos = new Vec3();

        camera.getLookAt(modelview);
        modelview.getLookAtPosition(cameraPos);

        Line ray = new Line();
        ray.setPoints(cameraPos, worldPos);

        Vec3 point = new Vec3();
        // When no closest point is found, the input point is returned instead.
        if (!line.closestDistance(ray, point, null)) {
            point.set(worldPos);
        }
        return point;
    }


    public static Vec3 intersectPlane(Plane plane, Vec3 worldPos, IViewable camera) {
        Mat4x4 modelview = new Mat4x4();
        Vec3 cameraPos = new Vec3();

        camera.getLookAt(modelview);
        modelview.getLookAtPosition(cameraPos);

        Line ray = new Line();
        ray.setPoints(cameraPos, worldPos);

        Vec3 point = new Vec3();
        if (!plane.intersect(point, ray)) {
            point.set(worldPos);
        }
        return point;
    }
}
