package ixledex.editor.ui.screen.model.collision;

import app.AppContext;
import app.Bound;
import app.Service;
import app.TransformGizmo;

import ixledex.editor.BonzaiEditor;
import ixledex.tool.ui.modeleditor.JointSelection;
import ixledex.tool.ui.modeleditor.ModelPreviewPanel;
import ixledex.tool.ui.modeleditor.SkeletonOverlay;

import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.input.IInput;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.FaceData;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.VertexData;
import com.ixledex.model.util.Utils;
import com.ixledex.opengl.IGLApi;
import com.ixledex.physics.CollisionShape;
import com.ixledex.physics.PhysicWorld;
import com.ixledex.physics.RigidBody;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.SceneView;
import com.ixledex.ui.UI;
import com.ixledex.util.Array;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Cylinder;
import com.ixledex.visibility.Sphere;

/**
 * 3D preview of the collision editor: the model, a physics world holding the edited rigid body,
 * and a transform gizmo that edits the selected shape through the edit callback.
 */
@Service
public class CollisionPreviewPanel extends ModelPreviewPanel {

	/** Shared volumes the gizmo's edit target fills (see CollisionVolumeSource). */
	static final Box tmpBox = Box.empty();
	static final Sphere tmpSphere = Sphere.empty();
	static final Cylinder tmpCylinder = Cylinder.empty();
	static final Capsule tmpCapsule = Capsule.empty();

	/** Segments around the axis of the tessellated round shapes. */
	private static final int SLICES = 16;
	private static final int STACKS = 8;

	@Bound private BonzaiEditor editor;

	/** The edit callback of the shape being edited, or null when not editing. */
	PreviewListener selection;
	private TransformGizmo<Object> gizmo;
	private PhysicWorld physic;
	private RigidBody body;
	private JointSelection jointListener;
	/** Shows the joints and picks them for the joint listener, as in ModelPreviewWithJointPanel. */
	private final SkeletonOverlay jointController = new SkeletonOverlay();
	private int highlightedChild = -1;

	/**
	 * The shape edited through the gizmo, as the collision editor gives it.
	 */
	public interface PreviewListener {
		CollisionShape getEditedShape();

		Transform getEditTransform(Transform outTransform);

		void applyEditTransform(Transform off);
	}

	/**
	 * A new physics world comes with each model, so bodies of the previous model are dropped.
	 */
	@Override
	public void init(AppContext context, ModelInstance instance) {
		super.init(context, instance);
		jointController.setTarget(getSceneView().getView(), instance);
		physic = new PhysicWorld();
		body = null;
		highlightedChild = -1;
		setEditCallback(null);
	}

	public final PhysicWorld getPhysic() {
		return physic;
	}

	/** The body whose shape is shown, or null to show none. */
	public final void attachRigidBody(RigidBody body) {
		this.body = body;
	}

	public final RigidBody getRigidBody() {
		return body;
	}

	/** Shows the shape again after its children were replaced in place. */
	public final void refresh() {
		attachRigidBody(body);
	}

	/** Index of the compound child drawn highlighted, -1 for none. */
	public final void setHighlightCompoundChild(int index) {
		highlightedChild = index;
	}

	public final int getHighlightCompoundChild() {
		return highlightedChild;
	}

	/** Receives joint picks while compound children are bound to joints; null for none. */
	public final void setJointListener(JointSelection listener) {
		jointListener = listener;
		jointController.setSelection(listener);
	}

	public final JointSelection getJointListener() {
		return jointListener;
	}

	/**
	 * With a callback the gizmo edits the callback's shape; null ends editing.
	 */
	public final void setEditCallback(PreviewListener callback) {
		selection = callback;
		if (callback == null) {
			if (gizmo != null) gizmo.clearSelection();
			return;
		}
		if (gizmo == null && editor != null) {
			gizmo = new TransformGizmo<>(editor, new GizmoHost(this));
		}
		if (gizmo != null) {
			Array<Object> edited = new Array<>();
			edited.add(callback);
			gizmo.setSelection(edited);
		}
	}

	/**
	 * Cancels a running gizmo drag; returns false when there was none.
	 */
	public final boolean cancelAction() {
		if (gizmo == null || !gizmo.isDragging()) return false;
		PreviewListener callback = selection;
		gizmo.clearSelection();
		setEditCallback(callback);
		return true;
	}

	@Override
	public void processInput(SceneView cam, IInput in) {
		if (gizmo != null && selection != null) gizmo.processInput(cam, in);
	}

	@Override
	protected boolean onMouseMoved(UI ui, MouseEvent event) {
		boolean e = super.onMouseMoved(ui, event);
		return jointController.hasTarget() && jointController.preSelect(event.getPoint()) || e;
	}

	@Override
	protected boolean onMouseClicked(UI ui, MouseEvent event) {
		boolean e = super.onMouseClicked(ui, event);
		return jointController.hasTarget() && jointController.select(event.getPoint()) || e;
	}

	@Override
	public void render(IGLApi api, SceneView view) {
		super.render(api, view);
		if (jointController.hasTarget()) jointController.render(api);
		if (gizmo != null && selection != null) {
			Renderer renderer = Renderer.get();
			renderer.start(api);
			gizmo.render(renderer, null);
			renderer.end();
		}
	}

	/**
	 * A model holding the triangles of the shape (children of a compound placed by their
	 * transforms), or null when the shape has none: no shape, or a convex hull, which holds only
	 * its points.
	 */
	public final Model createShapeModel(CollisionShape shape) {
		if (shape == null) return null;
		Array<Float> positions = new Array<>();
		Array<Integer> indices = new Array<>();
		addShape(shape, new Transform(), positions, indices);
		if (indices.isEmpty()) return null;

		float[] p = new float[positions.size()];
		for (int i = 0; i < p.length; i++) p[i] = positions.get(i);
		int[] f = new int[indices.size()];
		for (int i = 0; i < f.length; i++) f[i] = indices.get(i);
		VertexData vertices = new VertexData();
		vertices.positions = new Vec3Array(p);
		Mesh mesh = new Mesh("collision");
		mesh.addGeometry(new GeometryData(new FaceData(new Faces(f), vertices), -1));
		Model model = new Model(Utils.simpleAssets());
		model.name = "collision";
		model.addMesh(0, mesh);
		return model;
	}

	private static void addShape(CollisionShape shape, Transform parent, Array<Float> p, Array<Integer> f) {
		Transform t = new Transform().multiply(parent, shape.getTransform(new Transform()));
		switch (shape.getType()) {
			case box: {
				Box box = shape.getBox(Box.empty());
				Vec3 min = box.getMin(), max = box.getMax();
				int base = p.size() / 3;
				for (int i = 0; i < 8; i++) {
					addPoint(t, (i & 1) == 0 ? min.x : max.x, (i & 2) == 0 ? min.y : max.y, (i & 4) == 0 ? min.z : max.z, p);
				}
				int[] quads = {0, 2, 3, 1, 4, 5, 7, 6, 0, 1, 5, 4, 2, 6, 7, 3, 0, 4, 6, 2, 1, 3, 7, 5};
				for (int q = 0; q < quads.length; q += 4) addQuad(base, quads[q], quads[q + 1], quads[q + 2], quads[q + 3], f);
				break;
			}
			case sphere: {
				float r = shape.getSphere(Sphere.empty()).getRadius();
				addRound(t, r, 0, p, f);
				break;
			}
			case capsule: {
				Capsule capsule = shape.getCapsule(Capsule.empty());
				addRound(t, capsule.getRadius(), capsule.getHeight(), p, f);
				break;
			}
			case cylinder: {
				Cylinder cylinder = shape.getCylinder(Cylinder.empty());
				float r = cylinder.getRadius(), h = cylinder.getHeight() / 2;
				int base = p.size() / 3;
				for (int i = 0; i < SLICES; i++) {
					double a = 2 * Math.PI * i / SLICES;
					float x = (float) Math.cos(a) * r, z = (float) Math.sin(a) * r;
					addPoint(t, x, -h, z, p);
					addPoint(t, x, h, z, p);
				}
				int bottom = p.size() / 3 - base;
				addPoint(t, 0, -h, 0, p);
				addPoint(t, 0, h, 0, p);
				for (int i = 0; i < SLICES; i++) {
					int a = 2 * i, b = 2 * ((i + 1) % SLICES);
					addQuad(base, a, a + 1, b + 1, b, f);
					addTriangle(base, bottom, a, b, f);
					addTriangle(base, bottom + 1, b + 1, a + 1, f);
				}
				break;
			}
			case mesh: {
				GeometryData geometry = shape.getGeometry();
				if (geometry == null || geometry.getVertices() == null || geometry.getVertices().positions == null) break;
				int base = p.size() / 3;
				float[] v = geometry.getVertices().positions.raw();
				for (int i = 0; i + 2 < v.length; i += 3) addPoint(t, v[i], v[i + 1], v[i + 2], p);
				for (int index : geometry.getFaceData().faces.raw()) f.add(base + index);
				break;
			}
			case compound: {
				for (int i = 0; i < shape.getNumChildShapes(); i++) {
					Transform child = new Transform().multiply(t, shape.getChildTransform(i, new Transform()));
					addShape(shape.getChildShape(i), child, p, f);
				}
				break;
			}
			default:
				// A convex hull keeps only its points: there are no triangles to give.
				break;
		}
	}

	/**
	 * A sphere of radius r around the y axis, its two halves pulled apart by height (a capsule;
	 * a sphere when height is 0).
	 */
	private static void addRound(Transform t, float r, float height, Array<Float> p, Array<Integer> f) {
		int base = p.size() / 3;
		float half = height / 2;
		for (int s = 0; s <= STACKS; s++) {
			double phi = Math.PI * s / STACKS;
			float y = (float) Math.cos(phi) * r, ring = (float) Math.sin(phi) * r;
			float offset = s < STACKS / 2 ? half : s > STACKS / 2 ? -half : 0;
			for (int i = 0; i < SLICES; i++) {
				double a = 2 * Math.PI * i / SLICES;
				addPoint(t, (float) Math.cos(a) * ring, y + offset, (float) Math.sin(a) * ring, p);
			}
		}
		for (int s = 0; s < STACKS; s++) {
			for (int i = 0; i < SLICES; i++) {
				int a = s * SLICES + i, b = s * SLICES + (i + 1) % SLICES;
				addQuad(base, a, b, b + SLICES, a + SLICES, f);
			}
		}
	}

	private static void addPoint(Transform t, float x, float y, float z, Array<Float> p) {
		Vec3 v = t.transform(new Vec3(), new Vec3(x, y, z));
		p.add(v.x);
		p.add(v.y);
		p.add(v.z);
	}

	private static void addTriangle(int base, int a, int b, int c, Array<Integer> f) {
		f.add(base + a);
		f.add(base + b);
		f.add(base + c);
	}

	private static void addQuad(int base, int a, int b, int c, int d, Array<Integer> f) {
		addTriangle(base, a, b, c, f);
		addTriangle(base, a, c, d, f);
	}

	/*package*/
	static final class GizmoHost implements TransformGizmo.Host {

		/**
		 * Panel
		 */
		final CollisionPreviewPanel panel;

		/**
		 * Create
		 *
		 * @param cpp
		 */
		/*package*/
		GizmoHost(CollisionPreviewPanel cpp) {
			this.panel = cpp;
		}

		@Override
		public final TransformGizmo.EditTarget resolveTarget(Object selection) {
			// Every call builds a new CollisionVolumeSource tied to this host. The selection argument
			// is never read.
			return createListener();
		}

		@Override
		public final void setStatus(String msg) {

		}

		@Override
		public final void setBusy(boolean bool) {
			// Busy state goes to the camera selector: the camera rests while the gizmo drags.
			panel.getCameraSelector().setActive(!bool);
		}

		@Override
		public final Mat4x4 getLookAt(Mat4x4 toRet) {
			// Passes toRet on to the camera selector and returns whatever it gives back.
			return panel.getCameraSelector().getLookAt(toRet);
		}

		@Override
		public final void beforeChange() {

		}

		@Override
		public final void afterChange() {

		}

		@Override
		public final void finish() {

		}

		@Override
		public final void changed() {

		}

		private TransformGizmo.EditTarget createListener() {
			return new CollisionVolumeSource(this);
		}
	}
}
