/*
 * Inside runWithGL, detaches shaders from the default surfaces of a model's materials, recursing
 * through its children. It then destroys unreferenced shaders in the model's assets and reports
 * true to an optional callback. A null shader clears every surface; otherwise only surfaces using
 * that instance are cleared.
 */
package app;

import com.ixledex.material.MaterialShader;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.model.Model;
import com.ixledex.opengl.IGLApi;

public final class ReleaseShadersAction extends GLContextAction<Module> {
	private final Model model;
	private final MaterialShader shader;
	private final ValidCallback<Boolean> callback;

	private final void releaseShaders(IGLApi api) {
		clearShaders(model, shader);

		model.assets.materials.destroyUnreferencedShader();
		model.assets.shaders.destroyUnreferenced(api);

		if (callback != null) {
			callback.onValid(true);
		}
	}

	private static void clearShaders(Model model) {
		clearShaders(model, null);
	}

	private static void clearShaders(Model model, MaterialShader shader) {
		for (int i = 0; i < model.getNumMaterials(); i++) {
			SurfaceStandard surface = model.getMaterial(i).getSurfaceDefault();
			// The comparison is by identity, so a different but equal shader object is left in
			// place.
			if (shader == null || surface.getShader() == shader) {
				surface.setShader(null);
			}
		}

		// The recursion walks the whole child tree, casting each child to Model.
		for (Object child : model.getChilds()) {
			clearShaders((Model) child, shader);
		}
	}

	private ReleaseShadersAction(Model model, ValidCallback<Boolean> callback) {
		this.model = model;
		this.shader = null;
		this.callback = callback;
	}

	private ReleaseShadersAction(Model model, MaterialShader shader, ValidCallback<Boolean> callback) {
		this.model = model;
		this.shader = shader;
		this.callback = callback;
	}

	@Override
	protected final void runWithGL(IGLApi api) {
		releaseShaders(api);
	}
}
