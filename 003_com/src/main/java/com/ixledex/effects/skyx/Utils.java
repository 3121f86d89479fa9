/*
 * Static helpers that read and write camera state through a View's modelview matrix and
 * perspective projection, plus random ranges, perpendicular vectors, a plane-reflection matrix and
 * node positions. Helpers that need temporaries take them from MemoryStack and free them before
 * returning.
 */
package com.ixledex.effects.skyx;

import com.ixledex.camera.View;
import com.ixledex.math.ITransformable;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Plane;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryStack;

public class Utils {
	
	/**
	 * @return Random float in range [a; b) 
	 */
	public static final float randomRange(float a, float b) {
		// nextFloat is in [0, 1), so a = 2, b = 5 gives values in [2, 5); with b < a the range is
		// (b, a].
		return a + MathFunc.random().nextFloat() * (b - a);
	}
	
	/**
	 * Get perpendicular direction
	 */
	public static final void perpendicular(Vec3 to) {
		Vec3 tmp = MemoryStack.useVec3();
		
		// If the cross product with the X axis is nearly zero, `to` is almost parallel to X, so
		// the Y axis is used instead. Example: (1, 0, 0) crossed with X is zero, so the Y axis
		// supplies the result.
		tmp.cross(to, Vec3.AXIS_X);
		if (tmp.magnitudeSqr() < 1e-12f)
			tmp.cross(to, Vec3.AXIS_Y);
		
		tmp.normalize();
		to.set(tmp);
		
		MemoryStack.freeVec3(tmp);
	}
	
	public static final void perpendicular(Vec2 to) {
		// Rotates by a quarter turn without normalizing: (1, 0) becomes (0, 1), and (3, 4) becomes
		// (-4, 3).
		to.set(-to.y, to.x);
	}

	/**
	 * Creates a reflected modelview matrix
	 * @param dest Reflected modelview matrix
	 * @param view Source camera
	 * @param plane Reflection plane
	 */
	public static final void reflectView(Mat4x4 dest, View view, Plane plane) {
		Vec3 n = plane.getNormal();
		
		float a = n.x;
		float b = n.y;
		float c = n.z;
		float d = plane.getD();

		// Builds the reflection I − 2nnᵀ with translation −2dn in m[12..14], which assumes a unit
		// normal. Example: normal (0, 1, 0) with d = 0 leaves only m[5] = −1, flipping y.
		dest.m[0] = -2*a*a + 1; dest.m[4] = -2*a*b    ; dest.m[8 ] = -2*a*c    ; dest.m[12] = -2*a*d;
		dest.m[1] = -2*b*a    ; dest.m[5] = -2*b*b + 1; dest.m[9 ] = -2*b*c    ; dest.m[13] = -2*b*d;
		dest.m[2] = -2*c*a    ; dest.m[6] = -2*c*b    ; dest.m[10] = -2*c*c + 1; dest.m[14] = -2*c*d;
		dest.m[3] = 0         ; dest.m[7] = 0         ; dest.m[11] = 0         ; dest.m[15] = 1;
		
		// The reflection is combined with the view's modelview matrix, and the result is stored in
		// dest.
		dest.multiply(view.modelview.getMatrix(), dest);
	}
	
	/**
	 * Get camera position
	 */
	public static final Vec3 getCameraPosition(Vec3 to, View view) {
		view.modelview.getMatrix().getLookAtPosition(to);
		return to;
	}
	
	/**
	 * Set camera position
	 */
	public static void setCameraPos( Vec3 pos, View view) {
		// The input is saved because mat.transform overwrites pos in place, and it is restored at
		// the end so the caller's vector is left unchanged.
		float x = pos.x, y = pos.y, z = pos.z;

		Mat4x4 mat = view.modelview.getMatrix();
		// The transformed position is negated into the translation column m[12..14].
		mat.transform(pos, pos);   
		mat.m[12] = -pos.x;
		mat.m[13] = -pos.y;
		mat.m[14] = -pos.z;
		
		pos.set(x, y, z);
	}
	
	/**
	 * Get camera direction
	 */
	public static final Vec3 getCameraDirection(Vec3 dest, View view) {
		view.modelview.getMatrix().getLookAtForward(dest);
		return dest;
	}
	
	/**
	 * Set camera direction
	 */
	public static void setCameraDirection(Vec3 dir, View view) {
		
		Vec3 right = MemoryStack.useVec3();
		Vec3 up = MemoryStack.useVec3();
		Vec3 dir2 = MemoryStack.useVec3();
		Quat quat = MemoryStack.useQuat();
		
		dir2.set(dir);
		dir2.normalize();
		
		// right and up are built from the world Y axis and the normalized direction, and form the
		// basis for the orientation quaternion.
		right.normal(Vec3.AXIS_Y, dir2);
		up.normal(dir2, right);
		
		quat.setAxis(right, up, dir2);
		setCameraOrientation(quat, view);
		
		MemoryStack.freeVec3(right);
		MemoryStack.freeVec3(up);
		MemoryStack.freeVec3(dir2);
		MemoryStack.freeQuat(quat);
	}
	
	
	/**
	 * Get camera orientation
	 */
	public static final Quat getCameraOrientation(Quat dest, View view) {
		view.modelview.getMatrix().getLookAtRotation(dest);
		return dest;
	}
	
	/**
	 * Set camera orientation
	 */
	public static final void setCameraOrientation(Quat ori, View view) {
		Vec3 position = MemoryStack.useVec3();
		
		// Keeps the current camera position and rebuilds the matrix with only the new orientation.
		view.modelview.getMatrix().getLookAtPosition(position);
		view.modelview.getMatrix().lookAt(ori, position);
		
		MemoryStack.freeVec3(position);
	}
	
	/**
	 * Get camera near
	 */
	public static final float getCameraNear(View view) {
		return view.projection.getPerspective().getZNear();
	}
	
	/**
	 * Set camera near
	 */
	public static final void setCameraNear(View view, float value) {
		view.projection.getPerspective().setZNear(value);
	}
	/**
	 * Get camera far
	 */
	public static final float getCameraFar(View view) {
		return view.projection.getPerspective().getZFar();
	}
	
	/**
	 * Set camera far
	 */
	public static final void setCameraFar(View view, float value) {
		view.projection.getPerspective().setZFar(value);
	}
	
	/**
	 * Get node's position
	 * @param out The output vector
	 * @param node The node 
	 * @return out 
	 */
	public static final Vec3 getNodePosition(Vec3 out, ITransformable node) {
		Transform t = MemoryStack.useTransform();
		// The node's transform is copied into a scratch Transform, and only its position is
		// written to out.
		node.getTransform(t);
		t.getPosition(out);
		MemoryStack.freeTransform(t);
		
		return out;
	}
}
