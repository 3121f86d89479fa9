/*
 * Replaces the shader editor's material with a new preview material. The material's default
 * surface gets a shader that is generated from that surface using a default generator
 * configuration.
 */
package app;

import ixledex.tool.ui.mateditor.MaterialPreviewArea;

import com.ixledex.material.MaterialShader;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.shader.ShaderGenerator;
import com.ixledex.shader.ShaderGeneratorConfig;
import com.ixledex.shader.ShaderParam;

public final class DefaultShaderCommand implements Action {
	/**
	 * Builds and installs the same default material as run, but takes the editor directly instead
	 * of casting an action source.
	 */
	private void createDefaultMaterial(ShaderEditor edt) {
		AssetManager assets = edt.getApplication().getUi().getAssets();
		MaterialStandard mat = MaterialPreviewArea.createMaterial();
        SurfaceStandard surf = mat.getSurfaceDefault();
		ShaderGeneratorConfig config = new ShaderGeneratorConfig();
		ShaderGenerator generator = new ShaderGenerator(config);

        ShaderParam param = ShaderParam.of(surf, false, false, false);

		MaterialShader shader = generator.generate(assets, param);
		// setShader runs before release, so the surface already holds the shader when this method
		// gives up its own handle.
		surf.setShader(shader);
		shader.release();

		// The material is installed only after its surface carries the shader, so the editor never
		// receives a surface without one.
		edt.getMaterialState().setMaterial(assets, mat);
	}

	@Override
    public final void run(ContextAware source) {
        // Any source that is not a ShaderEditor fails here with a ClassCastException.
        ShaderEditor edt = (ShaderEditor) source;
		AssetManager assets = edt.getApplication().getUi().getAssets();
		MaterialStandard mat = MaterialPreviewArea.createMaterial();
        SurfaceStandard surf = mat.getSurfaceDefault();
        ShaderGeneratorConfig config = new ShaderGeneratorConfig();
		ShaderGenerator generator = new ShaderGenerator(config);

        ShaderParam param = ShaderParam.of(surf, false, false, false);

        MaterialShader shader = generator.generate(assets, param);
        surf.setShader(shader);
		shader.release();

		edt.getMaterialState().setMaterial(assets, mat);
    }
}
