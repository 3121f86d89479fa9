/*
 * Draws a 3D transform gizmo over the scene at the target's position: translate arrows with plane
 * squares, rotation rings, or scale boxes, picked by the current mode. The gizmo is sized from the
 * camera distance to the target, and the depth test is turned off while it draws. The same drawing
 * path serves colour-id picking: while a picker is set, handle colours come from the picker and
 * drag guides are skipped. The input handler, attached to a widget, feeds drag points in through
 * the setters; render reads them to draw guide lines. confirm and cancel update the pick lock and
 * clear those points.
 */
package ixledex.tool.plugin.ui.component.transform;

import app.Overlay3D;

import com.ixledex.camera.IViewable;
import com.ixledex.camera.Projection;
import com.ixledex.camera.View;
import com.ixledex.math.Color4b;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.memory.LocalMemory;
import com.ixledex.model.util.Utils;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.Pickable;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.renderer.shape.ShapeRenderer;
import com.ixledex.scene.SceneView;
import com.ixledex.shape.IShapeRepresentation;
import com.ixledex.shape.geometry.Axis;
import com.ixledex.shape.geometry.Box;
import com.ixledex.shape.geometry.Cone;
import com.ixledex.shape.geometry.Ellipse;
import com.ixledex.shape.geometry.Lines;
import com.ixledex.shape.modifier.Aggregation;
import com.ixledex.shape.modifier.Orientation;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Widget;
import com.ixledex.util.Array;

import static ixledex.tool.plugin.ui.component.transform.ManipulatorHandle.*;
import static com.ixledex.math.Color4b.BLUE;
import static com.ixledex.math.Color4b.GREEN;
import static com.ixledex.math.Color4b.LIGHT_DARK_GREY;
import static com.ixledex.math.Color4b.RED;
import static com.ixledex.math.Color4b.WHITE;
import static com.ixledex.math.MathFunc.max;
import static com.ixledex.math.MathFunc.min;
import static com.ixledex.math.Vec3.ONE;
import static com.ixledex.math.Vec3.ZERO;
import static com.ixledex.shape.geometry.Lines.line;

//------------------------------- TRANSFORM TOOL HANDLE -------------------------------

/**
 * Transformation gizmo on top of 3D view.
 */
public final class TransformGizmo implements Overlay3D.OverlayElement, IViewable {
	/**
	 * Least half-length of the extended drag guide lines: drawDragLine uses max(length, 1000), so
	 * each guide reaches at least 1000 units past its end point.
	 */
	private static final int MAX_LINE_LENGTH = 1000;
	private static final int  ELLIPSE_SEGMENTS	= 40; /* Segments for rotation ellipses. */
	/**
	 * Edge of the pivot box in drawDragLine is computeScale(center) * 0.1, e.g. 0.5 when
	 * computeScale returns 5.
	 */
	private static final float ARROW_SIZE_SCALE		 = 0.1f;
	/**
	 * Arrow head length in drawDragLine is computeScale(manipulator) * 4/30, e.g. 2 when
	 * computeScale returns 15.
	 */
	private static final float ARROW_HEAD_LENGTH_RATIO = 4.0f / 30.0f;
	/**
	 * Line widths are multiplied by UI.SCALE when set, and reset to 1 after each batch.
	 */
	private static final float THICK_LINE_WIDTH = 5.0f;
	private static final float ROTATE_LINE_WIDTH = 7.0f;
	/**
	 * Used for a hovered handle while no drag is active, and for the drag guide lines and pivot
	 * box.
	 */
	private static final Color4b HIGHLIGHT_COLOR = new Color4b().set(0.2f, 0.7f, 0.5f, 1.0f);
	
	
	//
	// Settings
	//
	/** Owning manipulator component. */
	private final ManipulatorComponent component;
	/** Pickable used for picking the handles. */
	private final TransformPicker pickable;
	/** Key, mouse and mouse motion listener. */
	private final TransformInputHandler inputHandler;
	
	/** Manipulated target. */
	private TransformTarget target;
	/** Manipulation mode. */
	private TransformSpace mode = TransformSpace.NONE;
	/** Pick lock notified on confirm and cancel. */
	private Overlay3D.PickLock listener;
	/** Color id picker, set while rendering for picking. */
	private Picker picker;
	
	//
	// Drag / Drop Interaction state
	//
	
	// - Translate
	/** Translation pivot, marked with a box while dragging. */
	private Vec3 pivot;
	/** Starting point of the dragging on translation. */
	private Vec3 startPoint;
	/** Current location that user draws during translation. */
	private Vec3 endPoint; 
	
	// - Rotate
	/** Origin of the rotation guide lines. */
	private Vec3 rotateStart;
	/** First rotation guide direction. */
	private Vec3 rotateX;
	/** Second rotation guide direction. */
	private Vec3 rotateY;
	
	// - Scale    
	private Vec3 scaleStart;
	/**
	 * Scale drag endpoints; when both are set, drawScale hides its non-rotation handles and draws
	 * a drag line between them.
	 */
	private Vec3 scaleEnd;

	//
	// Rendering
	//
	/** View of the last rendered scene. */
	private View view;
	/** The current render scale. */
	private float scale = 1.0f;
	
	/**
	 * Returns the pickable supplied at construction, which renders through this gizmo for handle
	 * picking.
	 */
	@Override
	public final Pickable getPickable() {
		return pickable;
	}

	/**
	 * One handler object receives key, mouse and mouse motion events, so all input reaches the
	 * same drag state.
	 */
	@Override
	public final void attachWidget(final Widget widget) {
		widget.addKeyListener(inputHandler);
		widget.addMouseListener(inputHandler);
		widget.addMouseMotionListener(inputHandler);
	}
	
	
	//
	// ------------------------------- RENDERING -------------------------------
	//

	@Override
	public final void render(final IGLApi api, final SceneView view) {
		//
		// View
		//
		if (mode == TransformSpace.NONE) {
			// While hidden, the input handler is cancelled on every frame and nothing is drawn, so
			// no drag outlives the gizmo.
			inputHandler.cancel();
			return;
		}
		// Must run before drawing, because the draw methods read scale and view; it also needs a
		// non-null target.
		updateView(view);
		
		//
		//  Render gizmo
		//
		IGL gl;
		(gl = api.getGL()).glDisable(2929 /* GL_DEPTH_TEST */);
		// The depth test is off during this switch so the gizmo shows through scene geometry.
		// Modes without a case here, such as any other translate space, fall to default and draw
		// nothing.
		switch (mode) {
		case TRANSLATE_WORLD:
			drawTranslate(api);
			break;
			
		case ROTATE_LOCAL:
		case ROTATE_WORLD:
			drawRotate(api, mode == TransformSpace.ROTATE_WORLD);
			break;
			
		case SCALE_LOCAL:
		case SCALE_WORLD:
			drawScale(api, mode == TransformSpace.SCALE_WORLD);
			break;
			
		default: break;
		}
		// Restores the depth test turned off above, for the rendering that follows.
		gl.glEnable(2929 /* GL_DEPTH_TEST */);
	}
	
	@Override
	public final void destroy(final IGLApi api) 
		{}
	
	/**
	 * Needs render to have run with a mode other than NONE, since view is only assigned there.
	 */
	@Override
	public final Mat4x4 getLookAt(final Mat4x4 dst) {
		dst.set(view.modelview.getMatrix());
		return dst;
	}
	
	///// UTILS ////////////////////////////////////////////////////////////////
	
	private void updateView(final SceneView view) {
		this.view = view.getView();
		// The gizmo size follows the target's current distance from the camera, so it is
		// recomputed every frame.
		scale = computeScale(target.getPosition()); 
	}
	
	/**
	 * Distance divided by 6, never below 1: distance 30 gives 5 and distance 4 gives 1, so the
	 * gizmo keeps a steady size on screen far away and never shrinks below one unit close up.
	 */
	private float computeScale(final Vec3 location) {
		return max(1.0f, (computeViewDistance(location) / 6.0f));
	}
	
	private final float computeViewDistance(final Vec3 location) {
		float distance;
		
		// Uses depth along the view's forward axis, not straight-line distance, so points off to
		// the side are not treated as farther.
		distance = Utils.getDistanceToViewAlongForwardAxis(view.modelview.getMatrix(), location);
		
		final Projection projection;
		// In orthographic views the zoom factor is multiplied in, so the gizmo size follows zoom
		// as well as depth.
		if ((projection = view.projection).isOrthographic()) {
			distance *= projection.getOrthographic().getZoom();
		}
		
		return distance;
	}
	
	///// TRANSLATE ////////////////////////////////////////////////////////////

	/*
	 * Translation axes for transform tool.
	 */
	private void drawTranslate(final IGLApi api) {
		final IGL gl = api.getGL(); 
		final float scale= this.scale;
		
		// Plane squares take a quarter of the scale; the cone height and origin box take a tenth.
		// With scale 4, the squares are 1 wide and the cones 0.4 high.
		final float dimCenterZoneOffset = scale / 4.0f;
		final float dimConeHeight = scale / 10.0f;
		final float dimCOBoxScale = scale / 10.0f;
		
		// With both points set during a drag, isHandleEnabled returns false for every translate
		// handle, so only the drag line remains.
		final boolean hasPoints =  startPoint != null && endPoint != null;
		
		final boolean drawTranslateOrigin = isHandleEnabled(hasPoints, TRANSLATE);

		final boolean drawTranslateX = isHandleEnabled(hasPoints, TRANSLATE_X);
		final boolean drawTranslateY = isHandleEnabled(hasPoints, TRANSLATE_Y);
		final boolean drawTranslateZ = isHandleEnabled(hasPoints, TRANSLATE_Z);
		
		final boolean drawTranslateXY = isHandleEnabled(hasPoints, TRANSLATE_XY);
		final boolean drawTranslateYZ = isHandleEnabled(hasPoints, TRANSLATE_YZ);
		final boolean drawTranslateXZ = isHandleEnabled(hasPoints, TRANSLATE_XZ);
		
		final Array objects = new Array();
		final Vec3 translate = target.getPosition();
		// Translation handles are always world-aligned, whatever the target's rotation.
		final Quat orientation = Quat.IDENTITY;

		Color4b color;
		Vec3 dimension;
		Vec3 boxPos;
		
		//
		// - Plane Movement Handle
		//
		
		if(drawTranslateXY) {
			// Cube - XY EXCLUDE Z
			color = getHandleColor(TRANSLATE_XY);
			// Zero depth in Z makes this a flat square in the XY plane; the other two squares drop
			// X and Y the same way.
			dimension = new Vec3(dimCenterZoneOffset, dimCenterZoneOffset, 0.0f);
			boxPos = getHandlePosition(TRANSLATE_XY, false);
			objects.add(new Box(boxPos, dimension, null).withColor(color));
		}
		if(drawTranslateYZ) {
			// Cube - YZ EXCLUDE X
			color = getHandleColor(TRANSLATE_YZ);
			dimension = new Vec3(0.0f, dimCenterZoneOffset, dimCenterZoneOffset);
			boxPos= getHandlePosition(TRANSLATE_YZ, false);
			objects.add(new Box(boxPos, dimension, null).withColor(color));	
		}
		if(drawTranslateXZ) {
			// Cube - XZ EXCLUDE Y
			color = getHandleColor(TRANSLATE_XZ);
			dimension= new Vec3(dimCenterZoneOffset, 0.0f, dimCenterZoneOffset);
			boxPos = getHandlePosition(TRANSLATE_XZ, false);
			objects.add(new Box(boxPos, dimension, null).withColor(color));
		}
		
		// The squares have alpha 0.25, so they are drawn in their own pass with blending. When
		// picking, this pass is skipped and the list is kept, so the squares join the axis batch
		// below and are drawn in their picker colours without blending.
		if (!objects.isEmpty() && picker == null) {	
			gl.glEnable(3042 /* GL_BLEND */);
			ShapeRenderer.renderShape(
				api, true, null,
				new IShapeRepresentation[] {
					Aggregation.of(objects).at(translate, orientation)
				}
			);
			gl.glDisable(3042 /* GL_BLEND */);
			objects.clear();
		}
		
		//
		// - Origin Movement Handle
		//
		if(drawTranslateOrigin) {
			// origin box
			color = getHandleColor(TRANSLATE);
			// All shapes are built in gizmo-local space around ZERO and moved to the target by the
			// .at(translate, orientation) applied to the batch.
			boxPos = getHandlePosition(ORIGIN, false);
			dimension = new Vec3(dimCOBoxScale, dimCOBoxScale, dimCOBoxScale);
			objects.add(new Box(boxPos, dimension, null).withColor(color));
		}
		
		//
		// - Axis Movement Handle
		//
		if (drawTranslateX) {
			color = getHandleColor(TRANSLATE_X);
			// Each axis line runs from the origin to scale units along its axis, and its cone sits
			// at that end point, aimed along the same axis.
			final Vec3 end = new Vec3().multiply(Vec3.AXIS_X, scale);
			objects.add(
				line(getHandlePosition(TRANSLATE_X, false), end)
				.withColor(color)
			);
			// cone
			objects.add(
				new Cone(dimConeHeight, dimConeHeight / 2f, 0f, null, 4, true)
				.withColor(color)
				.at(end, Orientation.AXIS_X));
		}
		if (drawTranslateY) {
			color = getHandleColor(TRANSLATE_Y);
			final Vec3 end = new Vec3().multiply(Vec3.AXIS_Y, scale);
			objects.add(
				line(getHandlePosition(TRANSLATE_Y, false), end)
				.withColor(color)
			);
			// cone
			objects.add(
				new Cone(dimConeHeight,(dimConeHeight / 2f), 0f, null, 4, true)
				.withColor(color)
				.at(end, Orientation.AXIS_Y));
		}
		if (drawTranslateZ) {
			color = getHandleColor(TRANSLATE_Z);
			final Vec3 end = new Vec3().multiply(Vec3.AXIS_Z, scale);
			objects.add(
				line(getHandlePosition(TRANSLATE_Z, false), end)
				.withColor(color)
			);
			// cone
			objects.add(
				new Cone(dimConeHeight,(dimConeHeight / 2f), 0f, null, 4, true)
				.withColor(color)
				.at(end, Orientation.AXIS_Z));
		}
		
		// 
		// Render axis
		//
		if (!objects.isEmpty()) {
			// The thick width applies to the axis lines in this batch and is reset to 1
			// afterwards.
			gl.glLineWidth(THICK_LINE_WIDTH * UI.SCALE);
			ShapeRenderer.renderShape(
				api, true, null,
				new IShapeRepresentation[] {
					Aggregation.of(objects).at(translate, orientation)
				}
			);
			gl.glLineWidth(1.0f);
			objects.clear();
		}
		
		//
		// Draw Line On Drag
		// 
		if(picker == null && hasPoints)
			drawDragLine(api, pivot, startPoint, endPoint);
	}
	
	/**
	 * Draws a solid line from pivotAxis to manipulator, ending in an arrow head, plus long guide
	 * lines past both ends and an optional box at center. The shapes are in world coordinates.
	 */
	private void drawDragLine(final IGLApi api, final Vec3 center, final Vec3 pivotAxis, final Vec3 manipulator) {
		final IGL gl = api.getGL();
		final Array objects = new Array();
		
		// Get Axis
        final Vec3 axis = new Vec3().subtract(manipulator, pivotAxis);
        // The vector is normalized in place; the returned value is used as the start-to-end
        // distance.
        final float length = axis.normalize();
        
		// A drag of length 5 extends the guides by 1000, and a drag of 2000 extends them by 2000.
		final float maxLineLength = max(length, MAX_LINE_LENGTH);
		final Vec3 pivotAxisBegin = new Vec3();
		final Vec3 pivotAxisEnd = new Vec3();
			// The guides run from 1000 or more units before the start point, and the same distance
			// after the manipulator, along the drag direction.
			pivotAxisBegin.addScale(pivotAxis, axis, -maxLineLength);
			pivotAxisEnd.addScale(manipulator, axis, maxLineLength);
		//
		// - Extended Axis Lines
		//
		final ManipulatorHandle active;
		final boolean isPlane;
		
		// For the three plane handles, the guides and pivot box are left out; only the solid line
		// and arrow are drawn.
		isPlane = (active = inputHandler.getHandle()) == TRANSLATE_XY || 
				  active == TRANSLATE_XZ || active == TRANSLATE_YZ;
		
		if(!isPlane) {
			objects.add(
				line(pivotAxisBegin, pivotAxis)
				.withColor(HIGHLIGHT_COLOR));
			
			objects.add(
				line(manipulator, pivotAxisEnd)
				.withColor(HIGHLIGHT_COLOR));
			
			// The scale path passes null here, so scale drags get no pivot box.
			if(center != null) {
				objects.add(
					new Box(
						center, 
						new Vec3().multiply(ONE, (computeScale(center) * ARROW_SIZE_SCALE)), 
						null 
				).withColor(HIGHLIGHT_COLOR));
			}
		}
		
		//
		// Determine Solid Line
		//
		if(length != 0) {
	        final float headScale;
	        final float headLen;
	        
	        // headLen is clamped to the drag length, and a head under 1 unit is dropped. Example:
	        // computeScale 6 gives a head of 0.8, so there is no arrow and the line reaches the
	        // manipulator. computeScale 15 with length 10 gives a head of 2, so the line stops 2
	        // units short and a 2-long cone fills the gap.
	        headScale = computeScale(manipulator)*ARROW_HEAD_LENGTH_RATIO;
	        headLen = min(headScale, length);
	        
	        final float lineLen = headLen < 1.f ? 0.f : headLen;
	        
	        // Solid Line
	        final Vec3 start = new Vec3().addScale(manipulator, axis, -lineLen);
			objects.add(
				line(pivotAxis, start)
				.withColor(getDefaultHandleColor(active))
			);
			
			// Arrow
			if (lineLen > 0) {
				// Rotates the cone from +Y onto the drag direction, so the head points from the
				// start toward the manipulator.
				final Quat orientation = new Quat().setVectorRotation(Vec3.AXIS_Y, axis);
				objects.add(
					new Cone(lineLen, (headScale / 2f), 0f, null, 4, true)
					.withColor(getDefaultHandleColor(active))
					.at(start, orientation));
			}
		}
		
		if (!objects.isEmpty()) {
			gl.glLineWidth(THICK_LINE_WIDTH * UI.SCALE);
			// No .at() here, because the drag points are already world positions.
			ShapeRenderer.renderShape(api, true, null, new IShapeRepresentation[] {
				Aggregation.of(objects)
			});
			gl.glLineWidth(1.0f);
			objects.clear();
		}
	}
	
	
	///// ROTATE ///////////////////////////////////////////////////////////////
	
	/*
	 * Rotation circles for transform tool.
	 */
	private void drawRotate(final IGLApi api, final boolean global) {
		final IGL gl = api.getGL();
		
		final Vec3 translate = target.getPosition();
		// World mode uses identity; local mode takes the rotation from the target's current
		// transform.
		final Quat orientation = global ? 
			Quat.IDENTITY : getTransform2().getRotation(new Quat());
		final float scale = this.scale;
		
		Color4b color;
		Ellipse circle;
		
		// All three guide vectors must be set before the rotation guide lines are drawn.
		final boolean hasPoints =  rotateStart != null && rotateX != null && rotateY != null;
		
		final boolean drawRotateX = isHandleEnabled(hasPoints, ROTATE_X);
		final boolean drawRotateY = isHandleEnabled(hasPoints, ROTATE_Y);
		final boolean drawRotateZ = isHandleEnabled(hasPoints, ROTATE_Z);
		
		final Array objects = new Array();
		
		/*
		 * Axis Guides
		 */
		if (!hasPoints && (drawRotateX || drawRotateY || drawRotateZ)) {
			objects.add(new Axis(scale).withColor(WHITE));
		}
		
		if (!objects.isEmpty()) {
			ShapeRenderer.renderShape(api, true, null, new IShapeRepresentation[] {
				Aggregation.of(objects).at(translate, orientation)
			});
			objects.clear();
		}
		
		if(drawRotateX) {
			color = getHandleColor(ROTATE_X);
			// Each ring has radius scale and ELLIPSE_SEGMENTS segments, drawn as wire and turned
			// to face its axis by the Orientation constant.
			circle = new Ellipse(scale, scale, null, ELLIPSE_SEGMENTS)
				.withColor(color)
				.wired();
			objects.add(circle.at(getHandlePosition(ORIGIN, false), Orientation.AXIS_X));
		}

		if(drawRotateY) {
			color = getHandleColor(ROTATE_Y);
			circle = new Ellipse(scale, scale, null, ELLIPSE_SEGMENTS)
				.withColor(color)
				.wired();
			objects.add(circle.at(getHandlePosition(ORIGIN, false), Orientation.AXIS_Y));
		}
		
		if(drawRotateZ) {
			color = getHandleColor(ROTATE_Z);
			circle = new Ellipse(scale, scale, null, ELLIPSE_SEGMENTS)
				.withColor(color)
				.wired();
			objects.add(circle.at(getHandlePosition(ORIGIN, false), Orientation.AXIS_Z));
		}
		
		if(!objects.isEmpty()) {
			// Rings use a wider line than the translate axes so they are easier to hit, and the
			// width is reset afterwards.
			gl.glLineWidth(ROTATE_LINE_WIDTH * UI.SCALE);
			ShapeRenderer.renderShape(api, true, null, new IShapeRepresentation[] {
				Aggregation.of(objects).at(translate, orientation)
			});
			gl.glLineWidth(1.0f);
			objects.clear();
		}
		

		//
		// Solid Lines
		//
		if(picker == null && hasPoints) {
			final LocalMemory local = LocalMemory.get();
			
			final Vec3Array line = new Vec3Array(4);
			line.set(0, rotateStart);
			line.set(1, local.vec_1.addScale(rotateStart, rotateX, scale));
			line.set(2, rotateStart);
			line.set(3, local.vec_1.addScale(rotateStart, rotateY, scale));
			
			objects.add(new Lines(line));
		}
		
		if(!objects.isEmpty()){
			ShapeRenderer.renderShape(api, true, null, new IShapeRepresentation[] {
				Aggregation.of(objects)
			});
			objects.clear();
		}
	}

	
	///// SCALE ///////////////////////////////////////////////////////////////
	
	/**
	 * Scaling axes for transform tool. 
	 */
	private void drawScale(final IGLApi api, final boolean global) {
		final Vec3 translate = target.getPosition();
		final Quat orientation = global ? 
			Quat.IDENTITY : getTransform2().getRotation(new Quat());
		
		final boolean hasPoints =  scaleStart != null && scaleEnd != null;
		
		final boolean drawScale = isHandleEnabled(hasPoints, SCALE);

		final boolean drawScaleXY = isHandleEnabled(hasPoints, SCALE_XY);
		final boolean drawScaleYZ = isHandleEnabled(hasPoints, SCALE_YZ);
		final boolean drawScaleY = isHandleEnabled(hasPoints, SCALE_Y);
		final boolean drawScaleXZ = isHandleEnabled(hasPoints, SCALE_XZ);
		final boolean drawScaleX = isHandleEnabled(hasPoints, SCALE_X);
		final boolean drawScaleZ = isHandleEnabled(hasPoints, SCALE_Z);

		// Axis boxes have edge scale/10 and plane boxes half that; with scale 5 they are 0.5 and
		// 0.25.
		final Vec3 boxDimension = new Vec3().multiply(ONE, (scale/10));
		final Vec3 boxDimensionPlane = new Vec3().multiply(boxDimension, 0.5f);
		
		final Array objects = new Array();
		
		Color4b color;
		Vec3 boxPos;

		//
		// - XYZ Axis connectors
		//
		if(drawScaleX || drawScaleY || drawScaleZ) {
			// White axis guides appear when any single-axis scale handle is drawn.
			objects.add(new Axis(scale).withColor(WHITE));	
		}
		
		// White connector lines run from the origin to each visible plane handle at (scale/3,
		// scale/3, 0) and the like.
		if(drawScaleXY) {
			objects.add(
					line(getHandlePosition(ORIGIN, false), getHandlePosition(SCALE_XY, false))
				.withColor(WHITE)
			);
			
		}
		
		if(drawScaleYZ) {
			objects.add(
					line(getHandlePosition(ORIGIN, false), getHandlePosition(SCALE_YZ, false))
				.withColor(WHITE)
			);
		}
		
		if(drawScaleXZ) {
			objects.add(
					line(getHandlePosition(ORIGIN, false), getHandlePosition(SCALE_XZ, false))
				.withColor(WHITE)
			);
		}
		
		//
		// - Scale Box
		//
		if(drawScale) {
			color = getHandleColor(SCALE);
			boxPos = getHandlePosition(SCALE, false);
			// Each box is shifted by minus half its size on each axis, relative to the given
			// handle position.
			objects.add(
				new Box(boxPos, boxDimension, null)
				.withColor(color)
				.at(-boxDimension.x/2f, -boxDimension.y/2f, -boxDimension.z/2f)
			);
		}
		if(drawScaleX) {
			color = getHandleColor(SCALE_X);
			boxPos = getHandlePosition(SCALE_X, false);
			objects.add(
				new Box(boxPos, boxDimension, null)
				.withColor(color)
				.at(-boxDimension.x/2f, -boxDimension.y/2f, -boxDimension.z/2f)
			);
		}
		if(drawScaleY) {
			color = getHandleColor(SCALE_Y);
			boxPos = getHandlePosition(SCALE_Y, false);
			objects.add(
				new Box(boxPos, boxDimension, null)
				.withColor(color)
				.at(-boxDimension.x/2f, -boxDimension.y/2f, -boxDimension.z/2f)
			);
		}
		if(drawScaleZ) {
			color = getHandleColor(SCALE_Z);
			boxPos = getHandlePosition(SCALE_Z, false);
			objects.add(
				new Box(boxPos, boxDimension, null)
				.withColor(color)
				.at(-boxDimension.x/2f, -boxDimension.y/2f, -boxDimension.z/2f)
			);
		}
		
		//
		// - Plane Boxes
		//
		if(drawScaleXY) {
			color = getHandleColor(SCALE_XY);
			boxPos = getHandlePosition(SCALE_XY, false);
			objects.add(
				new Box(boxPos, boxDimensionPlane, null)
				.withColor(color)
				.at(-boxDimensionPlane.x/2f, -boxDimensionPlane.y/2f, -boxDimensionPlane.z/2f)
			);
		}
		if(drawScaleYZ) {
			color = getHandleColor(SCALE_YZ);
			boxPos = getHandlePosition(SCALE_YZ, false);
			objects.add(
				new Box(boxPos, boxDimensionPlane, null)
				.withColor(color)
				.at(-boxDimensionPlane.x/2f, -boxDimensionPlane.y/2f, -boxDimensionPlane.z/2f)
			);
		}
		if(drawScaleXZ) {
			color = getHandleColor(SCALE_XZ);
			boxPos = getHandlePosition(SCALE_XZ, false);
			objects.add(
				new Box(boxPos, boxDimensionPlane, null)
				.withColor(color)
				.at(-boxDimensionPlane.x/2f, -boxDimensionPlane.y/2f, -boxDimensionPlane.z/2f)
			);
		}
		
		//
		// Render
		//
		if (!objects.isEmpty()) {
			ShapeRenderer.renderShape(api, true, null, new IShapeRepresentation[] {
				Aggregation.of(objects).at(translate, orientation)
			});
			objects.clear();
		}
		
		//
		// Solid Lines
		//
		if(picker == null && hasPoints)
			drawDragLine(api, null, scaleStart, scaleEnd);
	}
	
	
	//
	// ------------------------------- UTILS -------------------------------
	//
	
	private Transform getTransform2() {
		// If the target returns no transform, a new Transform is used, so the rotation read from
		// it comes from that new object.
		final Transform transform;
		return ((transform = target.getTarget().getTransform(new Transform())) == null) ?
			new Transform() : transform;
	}
	
	/**
	 * Picker colours take priority so picking can tell handles apart. The hover highlight shows
	 * only while no drag is active.
	 */
	private Color4b getHandleColor(final ManipulatorHandle handle) {
		if(picker != null) {
			return new Color4b()
				.set(picker.getColorId(handle));
			
		} else if(inputHandler.isHovered(handle) && !inputHandler.isActive()) {
			return HIGHLIGHT_COLOR;
		}
		return getDefaultHandleColor(handle);
	}
	
	/**
	 * Each translate plane square is tinted with the colour of the axis it excludes, at alpha
	 * 0.25. Scale plane and uniform handles are grey, and unlisted handles are white.
	 */
	private Color4b getDefaultHandleColor(final ManipulatorHandle handle) {
		switch (handle) {
		case TRANSLATE:
			return new Color4b().set(0.6f, 0.6f, 0.6f, 1f);
			
		case TRANSLATE_X:
		case ROTATE_X:
		case SCALE_X:
			return RED;
			
		case TRANSLATE_Y:
		case ROTATE_Y:
		case SCALE_Y:
			return GREEN;
			
		case TRANSLATE_Z:
		case ROTATE_Z:
		case SCALE_Z:
			return BLUE;
			
		case TRANSLATE_YZ:
			return new Color4b().set(1f, 0f, 0f, 0.25f);
			
		case TRANSLATE_XZ:
			return new Color4b().set(0f, 1f, 0f, 0.25f);
			
		case TRANSLATE_XY:
			return new Color4b().set(0f, 0f, 1f, 0.25f);
			
		case SCALE_XY: case SCALE_XZ: case SCALE_YZ: case SCALE:
			return LIGHT_DARK_GREY;
			
		default:
			return WHITE;
		}
	}
	
	private static Color4b getWhiteColor() {
		return WHITE;
	}
	
	/**
	 * Position of a handle relative to the target, or in world space
	 * when global.
	 * @param handle the handle.
	 * @param global whether to offset by the target position.
	 * @return
	 * 	the position of the handle.
	 */
	public final Vec3 getHandlePosition(final ManipulatorHandle handle, final boolean global) {
		// Plane scale handles sit a third of the scale along both of their axes; with scale 3,
		// SCALE_XY is at (1, 1, 0).
		final float axisDist = this.scale / 3f;
		final Vec3 position;
		
		switch (handle) {
			
		//
		// - Origin
		//
		case TRANSLATE:
		case TRANSLATE_X: case ROTATE_X:
		case TRANSLATE_Y: case ROTATE_Y:
		case TRANSLATE_Z: case ROTATE_Z:
		case TRANSLATE_YZ: case TRANSLATE_XZ: case TRANSLATE_XY:
		case SCALE:
		case ORIGIN:
			// Global mode gets a fresh vector because it is added to below. Local mode returns the
			// shared ZERO constant, so callers must not modify a local result.
			position = global ? new Vec3() : ZERO;
			break;
			
		//
		// - Axis
		//
		case SCALE_X:
			position = new Vec3(scale, 0.0f, 0.0f);
			break;
		case SCALE_Y:
			position = new Vec3(0.0f, scale, 0.0f);
			break;
		case SCALE_Z:
			position = new Vec3(0.0f, 0.0f, scale);
			break;
			
		//
		// - Plane
		//
		case SCALE_XY:
			position = new Vec3(axisDist, axisDist, 0.0f);
			break;
		case SCALE_XZ:
			position = new Vec3(axisDist, 0.0f, axisDist);
			break;
		case SCALE_YZ:
			position = new Vec3(0.0f, axisDist, axisDist);
			break;
			
		default:
			// Any handle not listed, including those without a fixed position here, throws.
			throw new IllegalStateException("Not supported: " + handle);
		}
		
		if (global) position.add(target.getPosition());
		return position;
	}
	
	///// INPUT STATE UTILS /////////////////////////////////////////////////////
	
	/**
	 * Registers this gizmo with the pick lock and clears the drag state.
	 */
	final void confirm() {
		// setPickLock must have supplied the pick lock before this is called.
		listener.setOwner(this);
		resetPoints();
	}
	
	/**
	 * Releases this gizmo from the pick lock and clears the drag state.
	 */
	final void cancel() {
		listener.clearOwner(this);
		resetPoints();
	}

	/**
	 * Clearing all points turns hasPoints false in each draw method, so the full set of handles
	 * shows again.
	 */
	private void resetPoints() {
		pivot = null;
		startPoint = null;
		endPoint = null;
		
		rotateStart = null;
		rotateX = null;
		rotateY = null;
		
		scaleStart = null;
		scaleEnd = null;
	}

	/**
	 * With no drag active, every handle is shown. During a drag, only the active handle is shown;
	 * once drag points exist it is hidden too, unless it is a rotation handle.
	 */
	private boolean isHandleEnabled(
		final boolean hasPoints, 
		final ManipulatorHandle handle) {
		if (!inputHandler.isActive()) {
			/* not in drag state */
		} else if(!inputHandler.isHandleActive(handle)) {
			return false;
		}
		else if(hasPoints && !handle.isRotation()) {
			return false;
		}
		return true;
	}

	private TransformGizmo(final ManipulatorComponent component, 
						   final TransformPicker pickable,
						   final TransformInputHandler inputHandler) {
		this.component = component;
		this.pickable = pickable;
		this.inputHandler = inputHandler;
	}

    //
    // ---------------------------- GETTER / SETTER ----------------------------
    //

	public final ManipulatorComponent getComponent() {
		return component;
	}

	public final TransformInputHandler getInputHandler() {
		return inputHandler;
	}

	public final TransformTarget getTarget() {
		return target;
	}

	/**
	 * Must be non-null whenever the mode is not NONE, because render reads its position.
	 */
	public final void setTarget(final TransformTarget target) {
		this.target = target;
	}

	public final TransformSpace getMode() {
		return mode;
	}

	/**
	 * Setting NONE hides the gizmo, and render then cancels the input handler on each frame.
	 */
	public final void setMode(final TransformSpace mode) {
		this.mode = mode;
	}

	@Override
	public final void setPickLock(final Overlay3D.PickLock listener) {
		this.listener = listener;
	}

	/**
	 * A non-null picker switches drawing to picker colours and skips the blended plane pass and
	 * drag lines; set it back to null for normal rendering.
	 */
	public final void setPicker(final Picker picker) {
		this.picker = picker;
	}

	private Vec3 getPivot() {
		return pivot;
	}

	private Vec3 getStartPoint() {
		return startPoint;
	}

	private Vec3 getEndPoint() {
		return endPoint;
	}

	/**
	 * The setters store the references given; the translate drag line appears once both startPoint
	 * and endPoint are non-null.
	 */
	public final void setPivot(final Vec3 pivot) {
		this.pivot = pivot;
	}

	public final void setStartPoint(final Vec3 startPoint) {
		this.startPoint = startPoint;
	}

	public final void setEndPoint(final Vec3 endPoint) {
		this.endPoint = endPoint;
	}

	private Vec3 getRotateStart() {
		return rotateStart;
	}

	private Vec3 getRotateX() {
		return rotateX;
	}

	private Vec3 getRotateY() {
		return rotateY;
	}

	/**
	 * The rotation guides are drawn only when rotateStart, rotateX and rotateY are all set.
	 */
	public final void setRotateStart(final Vec3 rotateStart) {
		this.rotateStart = rotateStart;
	}

	public final void setRotateX(final Vec3 rotateX) {
		this.rotateX = rotateX;
	}

	public final void setRotateY(final Vec3 rotateY) {
		this.rotateY = rotateY;
	}

	private Vec3 getScaleStart() {
		return scaleStart;
	}

	private Vec3 getScaleEnd() {
		return scaleEnd;
	}

	public final void setScaleStart(final Vec3 scaleStart) {
		this.scaleStart = scaleStart;
	}

	public final void setScaleEnd(final Vec3 scaleEnd) {
		this.scaleEnd = scaleEnd;
	}

	/**
	 * Null until render has run with a mode other than NONE.
	 */
	public final View getView() {
		return view;
	}
}
