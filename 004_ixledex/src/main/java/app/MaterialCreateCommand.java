/*
 * Creates a material named after the shader given at construction, optionally adds a clone of the
 * given surface, attaches the shader through getSurface(null), and installs the result as the
 * editor's material.
 */
package app;

import com.ixledex.material.ISurface;
import com.ixledex.material.Material;
import com.ixledex.material.MaterialShader;
import com.ixledex.model.asset.AssetManager;

public final class MaterialCreateCommand implements Action {
	private final AssetManager assets;
	private final MaterialShader shader;
	private final ISurface surface;

	public final void createMaterial(ShaderEditor edt) {
		// The second argument is true exactly when no surface was supplied; otherwise a clone of
		// the supplied surface is added under the name "surface".
		Material material = new Material(shader.getName(), surface == null);
        if (surface != null) {
            material.addSurface("surface", surface.clone());
        }
		material.getSurface(null).setShader(shader);
		edt.getMaterialState().setMaterial(assets, material);
	}

	public MaterialCreateCommand(AssetManager assets, MaterialShader shader, ISurface surface) {
		this.assets = assets;
		this.shader = shader;
		this.surface = surface;
	}

	@Override
	public final void run(ContextAware source) {
		// The source must be a ShaderEditor, or the cast throws ClassCastException.
		ShaderEditor edt = (ShaderEditor) source;
		Material material = new Material(shader.getName(), surface == null);
        if (surface != null) {
            material.addSurface("surface", surface.clone());
        }
		material.getSurface(null).setShader(shader);
		edt.getMaterialState().setMaterial(assets, material);
	}
}
