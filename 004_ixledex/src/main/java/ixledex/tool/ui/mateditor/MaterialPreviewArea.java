/*
 * Renders a preview of a material, or of a shader applied to a surface. The four-argument init
 * builds a Material around a copy of the shader and hands it to the three-argument init, which
 * sets up the camera controller and swaps the material.
 */
package ixledex.tool.ui.mateditor;

import app.AppContext;
import app.CameraController;

import com.ixledex.light.Light;
import com.ixledex.light.Lights;
import com.ixledex.material.IMaterial;
import com.ixledex.material.ISurface;
import com.ixledex.material.Material;
import com.ixledex.material.MaterialShader;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;

public class MaterialPreviewArea extends PreviewArea
{
	/**
	 * Creates the preview material with white ambient, diffuse and specular colors.
	 */
	public static MaterialStandard createMaterial ()
	{
		// The material and its default surface are created together; only the three colors are
		// changed.
		MaterialStandard m = new MaterialStandard("shader-preview-area");
		SurfaceStandard s = m.getSurfaceDefault();
		
		s.ambient.setWhite(); { // Ambient
		s.diffuse.setWhite(); } // Diffuse
		s.specular.setWhite(); // Specular
		
		return m;
	}
	
	
	
	
	
	public MaterialPreviewArea ()
	{
		// Starts with no context or material, so emptyRendering reports an empty preview.
		init(null, null, null);
	}
	
	
	
	public final void init (AppContext tool, ISurface surface, MaterialShader shader, Lights<Light> lights)
	{
		Material material = null;
		if (shader != null)
		{
			// A new MaterialShader is built on this area's assets from the given shader's sources,
			// so the given shader object is not used directly.
			MaterialShader s = new MaterialShader(this.assets, shader.getName());
			s.set(shader.getVertex(), shader.getFragment());
			
			Material m = new Material(shader.getName(),surface == null);
			// A clone of the surface is added, not the passed surface itself.
			if (surface != null)
				m.addSurface("surface", surface.clone());
			
			m.getSurface(null).setShader(s);
			material = m;
		}
		
		init(tool, material, lights);
	}
	
	public final void init (AppContext tool, IMaterial material, Lights<Light> lights)
	{
		this.context = tool;
		// The camera controller is created once, on the first call with a context.
		if (tool != null && cameraController == null)
		{
			cameraController = new CameraController(tool);
			cameraController.attachListeners(this);
		}
		
		// The same material leaves the lights and dirty flag untouched.
		if (this.material == material)
			return;
		
		this.material = material;
		modelDirty = true;

		// When no lights are given, the shared preview lights are used.
		this.lights = (lights != null) ? lights : getSharedLights();
	}
	
	
	
	
	/**
	 * Returns true for any condition that should cause emptying
	 * this PreviewCanvas.
	 */
	@Override
	protected boolean emptyRendering ()
	{
		if (material == null)
			return true;

		else
			return false;
	}
	
	
	public final Material getMaterial ()
	{
		return (Material)material;
	}
	
}
