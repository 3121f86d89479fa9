/*
 * Builds and maintains the GPU materials for a water effect: a water surface material and, when
 * the underwater component is on, an underwater material and a full-screen compositor, plus a
 * depth shader on an externally supplied surface. setComponents is the entry point: it tears
 * everything down through reset, stores the component flags, and creates each material with
 * preprocessor defines from getDefines, so each shader compiles only the enabled features.
 * Uniforms derived from settings, along with fixed texture-unit numbers, are written at creation
 * and again by applyDefaults. setSurfacePass pushes per-frame camera, sun and render-target
 * inputs, whose unit order must match those numbers. Depth shader sources and the layered caustics
 * texture are built on worker tasks.
 */
package soldelio.water;

import com.ixledex.IxleDex;
import com.ixledex.camera.View;
import com.ixledex.effects.soldelio.SoldeLio;
import com.ixledex.effects.soldelio.SoldeLioComponent;
import com.ixledex.effects.skyx.Utils;
import com.ixledex.effects.utils.MaterialPass;
import com.ixledex.effects.utils.MultiMaterial;
import com.ixledex.io.Stream;
import com.ixledex.material.Map;
import com.ixledex.material.Material;
import com.ixledex.material.MaterialShader;
import com.ixledex.material.Surface;
import com.ixledex.math.Int;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Percent;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryStack;
import com.ixledex.shader.ShaderIn;
import com.ixledex.shader.ShaderState;
import com.ixledex.shader.ShaderUniform;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureIO;
import com.ixledex.texture.TextureParam;
import com.ixledex.texture.TextureUtils;
import com.ixledex.texture.format.TextureByte;
import com.ixledex.threading.Task;
import com.ixledex.util.Array;
import com.ixledex.util.IValueCopy;

import soldelio.water.WaterRenderer.PassKind;

import java.util.Arrays;

public final class SoldeLioMaterialManager {
   private boolean initialized;
   /**
    * Indexed by MaterialType ordinal; only the water, underwater and compositor slots are ever
    * filled here, so getMaterial(MAT_DEPTH) returns null and the depth path goes through
    * depthSurface instead.
    */
   private final MultiMaterial[] materials;
   public final Array<Material> materialList;

   /**
    * Assigned from outside; when set before setComponents it receives the depth shader, and reset
    * releases its assets but keeps the reference.
    */
   public Surface depthSurface;
   public float elapsedTime;

   private Texture causticsTexture;
   public float causticsIndex;
   private SoldeLioComponent components;
   private final SoldeLio soldelio;
   /**
    * One mutable scalar reused for every float uniform this class writes, including those from the
    * float overload of setUniform.
    */
   private final Percent valueHolder;

	public SoldeLioMaterialManager (SoldeLio soldelio) {
		this.components = SoldeLioComponent.NONE;

		this.soldelio = soldelio;
		this.initialized = false;
		this.materials = new MultiMaterial[MaterialType.values().length];
		this.materialList = new Array<>();

		new Int();
		this.valueHolder = new Percent();
	}

	/**
	 * Leaves the manager uninitialized, so setUniform becomes a no-op until the next
	 * setComponents; the caustics texture is released and nulled so getCausticsTexture rebuilds it
	 * lazily.
	 */
	public final void reset () {
		for (MultiMaterial material : this.materials) {
			if (material != null) {
				material.destroy();
			}
		}
		Arrays.fill(this.materials, null);

		if (this.depthSurface != null) {
			final MaterialShader materialShader = this.depthSurface.getShader();
			if (materialShader != null) {
				materialShader.unreferenceAssets();
			}
			this.depthSurface.unreferenceAssets();
		}

		if (this.causticsTexture != null) {
			this.causticsTexture.release();
			this.causticsTexture = null;
		}
		this.causticsIndex = 0.0f;
		this.elapsedTime = 0.0f;

		this.initialized = false;
	}

	/**
	 * reset must run first, because it destroys the old materials. components must be stored
	 * before any create call, because getDefines and the uniform setters read it. The return value
	 * is always true.
	 */
	public final boolean setComponents (SoldeLioComponent components) {
		reset();

		this.components = components;
		createWaterMaterial();
		// The underwater material and its compositor are created only together, so both slots are
		// either filled or null.
		if (SoldeLio.hasComponent(components, SoldeLioComponent.UNDERWATER)) {
			createUnderwaterMaterial();
			createUnderwaterCompositor();
		}
		if (this.depthSurface != null) {
			applyDepthShader(this.depthSurface);
		}

		this.initialized = true;
		return true;
	}

	/**
	 * Re-pushes the settings-derived uniforms and texture-unit numbers, for example after a
	 * setting changes. MAT_DEPTH falls to the default branch and does nothing, and a type whose
	 * material was never created is skipped.
	 */
	public final void applyDefaults (MaterialType type) {
		MultiMaterial material = getMaterial(type);
		if (material == null) {
			return;
		}
		switch (type) {
		case MAT_WATER:
			setWaterUniforms(material.getSurfaceDefault().getPass(0));
			break;
		case MAT_UNDERWATER:
			setUnderwaterUniforms(material.getSurfaceDefault().getPass(0));
			break;
		case MAT_UNDERWATER_COMPOSITOR:
			setCompositorUniforms(material.getSurfaceDefault().getPass(0));
			break;
		default:
			break;
		}
	}

	/**
	 * Per-frame inputs, by contrast with applyDefaults. Only the surface names "surface" and
	 * "SoldeLioDepth" trigger an update; any other name is ignored.
	 */
	public final void setSurfacePass (MaterialType type, String surfaceName) {
		MultiMaterial material = getMaterial(type);
		switch (type) {
		case MAT_WATER:
			if (material != null && "surface".equals(surfaceName)) {
				setWaterInputs(material.getSurfaceDefault().getPass(0));
			}
			break;
		case MAT_UNDERWATER:
			if (material != null && "surface".equals(surfaceName)) {
				setUnderwaterInputs(material.getSurfaceDefault().getPass(0));
			}
			break;
		case MAT_UNDERWATER_COMPOSITOR:
			if (material != null && "surface".equals(surfaceName)) {
				setCompositorInputs(material.getSurfaceDefault().getPass(0));
			}
			break;
		case MAT_DEPTH:
			if (this.depthSurface != null && "SoldeLioDepth".equals(surfaceName)) {
				setCausticsUniforms(this.depthSurface);
			}
			break;
		default:
			break;
		}
	}

	private boolean createWaterMaterial () {
		final String[] defines = getDefines();
		final MultiMaterial waterMaterial = new MultiMaterial(this.soldelio.assetManager, "SoldeLioWaterMaterial");

		setMaterial(MaterialType.MAT_WATER, waterMaterial);
		final MaterialPass waterPass = waterMaterial.createSurfaceDefault().createPass();
		waterPass.setVertexShader(new Stream("/soldelio/shaders/water.vertex"), defines);
		waterPass.setFragmentShader(new Stream("/soldelio/shaders/water.fragment"), defines);

		setWaterUniformsFor(waterMaterial);
		setWaterUniforms(waterPass);

		return true;
	}

	/**
	 * Each optional uniform is written only when its component flag is on, mirroring the defines
	 * the shader was compiled with. The flags are read from components on every call, not cached.
	 */
	private void setWaterUniforms (MaterialPass waterPass) {
		final boolean depth = SoldeLio.hasComponent(this.components, SoldeLioComponent.DEPTH);
		final boolean smooth = SoldeLio.hasComponent(this.components, SoldeLioComponent.SMOOTH);
		final boolean sun = SoldeLio.hasComponent(this.components, SoldeLioComponent.SUN);
		final boolean foam = SoldeLio.hasComponent(this.components, SoldeLioComponent.FOAM);
		final boolean caustics = SoldeLio.hasComponent(this.components, SoldeLioComponent.CAUSTICS);

		// Sent as an inverse squared distance; see getReflectionDistanceFactor.
		waterPass.uniform("uFullReflectionDistance", getReflectionDistanceFactor());
		waterPass.uniform("uGlobalTransparency", this.soldelio.getGlobalTransparency());
		waterPass.uniform("uNormalDistortion", this.soldelio.getNormalDistortion());

		if (depth) {
			waterPass.uniform("uWaterColor", this.soldelio.getWaterColor(new Vec3()));
		}
		if (smooth) {
			waterPass.uniform("uSmoothPower", this.soldelio.getSmoothPower());
		}
		if (sun) {
			waterPass.uniform("uSunStrength", this.soldelio.getSunStrength());
			waterPass.uniform("uSunArea", this.soldelio.getSunArea());
			waterPass.uniform("uSunColor", this.soldelio.getSunColor(new Vec3()));
		}
		if (foam) {
			waterPass.uniform("uFoamRange", this.soldelio.sunModel.foamSettings.meshStrength);
			waterPass.uniform("uFoamMaxDistance", getFoamDistanceFactor());
			waterPass.uniform("uFoamScale", this.soldelio.getFoamScale());
			waterPass.uniform("uFoamStart", this.soldelio.getFoamStart());
			waterPass.uniform("uFoamTransparency", this.soldelio.getFoamTransparency());
		}
		if (caustics) {
			waterPass.uniform("uCausticsPower", this.soldelio.getCausticsPower());
		}

		// Sampler units are assigned in order and skip disabled maps. With DEPTH and FOAM both on:
		// reflection 0, refraction 1, depth 2, Fresnel 3, foam 4. Without DEPTH, Fresnel is 2 and
		// foam is 3. setWaterInputs binds the render targets to the same first units.
		int numTextures = 0;

		waterPass.uniform("uReflectionMap", numTextures++);
		waterPass.uniform("uRefractionMap", numTextures++);
		if (depth) {
			waterPass.uniform("uDepthMap", numTextures++);
		}
		waterPass.uniform("uFresnelMap", numTextures);
		// The Fresnel lookup texture is bound here once, not per frame, because it does not
		// change; only render targets are rebound in setWaterInputs.
		waterPass.map("/soldelio/textures/Fresnel.png", numTextures++, true, false);
		if (foam) {
			waterPass.uniform("uFoamMap", numTextures);
			waterPass.map("/soldelio/textures/Foam.png", numTextures, false, true);
		}
	}

	/**
	 * Per-frame counterpart of setWaterUniforms. The order of the map calls must stay in step with
	 * the unit numbers assigned there: reflection, refraction, then depth if enabled.
	 */
	private void setWaterInputs (MaterialPass waterPass) {
		final boolean depth = SoldeLio.hasComponent(this.components, SoldeLioComponent.DEPTH);
		final boolean foam = SoldeLio.hasComponent(this.components, SoldeLioComponent.FOAM);
		final boolean sun = SoldeLio.hasComponent(this.components, SoldeLioComponent.SUN);

		final Vec2 value2 = MemoryStack.useVec2();
		final Vec3 value3 = MemoryStack.useVec3();

		// value3 is refilled for the sun position right after this, so one temporary serves both
		// uniforms.
		waterPass.uniform("uEyePosition", this.getEyePosition(value3));
		if (sun) {
			waterPass.uniform("uSunPosition", this.getSunPositionView(value3));
		}
		if (foam) {
			waterPass.uniform("uWaterPosXZ", this.getWaterPosXZ(value2));
		}

		// Every temporary taken from MemoryStack in this method is returned before the method
		// ends.
		MemoryStack.freeVec3(value3);
		MemoryStack.freeVec2(value2);

		int numTextures = 0;

		waterPass.map(this.soldelio.renderer.getTexture(PassKind.Reflection), numTextures++);
		waterPass.map(this.soldelio.renderer.getTexture(PassKind.Refraction), numTextures++);
		if (depth) {
			waterPass.map(this.soldelio.renderer.getTexture(PassKind.Depth), numTextures++);
		}
	}

	private boolean createUnderwaterMaterial () {
		final String[] defines = getDefines();
		final MultiMaterial underwaterMaterial = new MultiMaterial(this.soldelio.assetManager, "SoldeLioUnderwaterMaterial");

		setMaterial(MaterialType.MAT_UNDERWATER, underwaterMaterial);

		final MaterialPass underwaterPass0 = underwaterMaterial.createSurfaceDefault().createPass();
		underwaterPass0.setVertexShader(new Stream("/soldelio/shaders/underwater.vertex"), defines);
		underwaterPass0.setFragmentShader(new Stream("/soldelio/shaders/underwater.fragment"), defines);

		// The underwater material also gets the extra "SoldeLioDepth" surface, the same as the
		// water material.
		setWaterUniformsFor(underwaterMaterial);
		setUnderwaterUniforms(underwaterPass0);

		return true;
	}

	private void setUnderwaterUniforms (MaterialPass underwaterPass) {
		final boolean depth = SoldeLio.hasComponent(this.components, SoldeLioComponent.DEPTH);
		final boolean sun = SoldeLio.hasComponent(this.components, SoldeLioComponent.SUN);
		final boolean caustics = SoldeLio.hasComponent(this.components, SoldeLioComponent.CAUSTICS);
		final boolean underwaterReflections = SoldeLio.hasComponent(this.components, SoldeLioComponent.UNDERWATER_REFLECTIONS);

		underwaterPass.uniform("uFullReflectionDistance", getReflectionDistanceFactor());
		underwaterPass.uniform("uGlobalTransparency", this.soldelio.getGlobalTransparency());
		underwaterPass.uniform("uNormalDistortion", this.soldelio.getNormalDistortion());
		// Both limit uniforms are reciprocals; see getDistLimitFactor and getDepthLimitFactor.
		underwaterPass.uniform("uDistLimit", getDistLimitFactor());
		underwaterPass.uniform("uWaterColor", this.soldelio.getWaterColor(new Vec3()));
		if (sun) {
			underwaterPass.uniform("uSunStrength", this.soldelio.getSunStrength());
			underwaterPass.uniform("uSunArea", this.soldelio.getSunArea());
			underwaterPass.uniform("uSunColor", this.soldelio.getSunColor(new Vec3()));
			underwaterPass.uniform("uDepthLimit", getDepthLimitFactor());
		}
		// Caustics power is sent only when caustics, depth and underwater reflections are all
		// enabled, a stricter condition than the water pass uses.
		if (caustics && depth && underwaterReflections) {
			underwaterPass.uniform("uCausticsPower", this.soldelio.getCausticsPower());
		}

		// With no underwater reflections: refraction 0, Fresnel 1. With reflections and depth:
		// reflection 0, refraction 1, depth reflection 2, Fresnel 3. setUnderwaterInputs binds in
		// the same order.
		int numTextures = 0;

		if (underwaterReflections) {
			underwaterPass.uniform("uReflectionMap", numTextures++);
		}
		underwaterPass.uniform("uRefractionMap", numTextures++);
		if (depth && underwaterReflections) {
			underwaterPass.uniform("uDepthReflectionMap", numTextures++);
		}
		underwaterPass.uniform("uFresnelMap", numTextures);
		underwaterPass.map("/soldelio/textures/Fresnel.png", numTextures, true, false);
	}

	private void setUnderwaterInputs (MaterialPass underwaterPass) {
		final boolean depth = SoldeLio.hasComponent(this.components, SoldeLioComponent.DEPTH);
		final boolean sun = SoldeLio.hasComponent(this.components, SoldeLioComponent.SUN);
		final boolean underwaterReflections = SoldeLio.hasComponent(this.components, SoldeLioComponent.UNDERWATER_REFLECTIONS);

		final Vec3 value3 = MemoryStack.useVec3();

		underwaterPass.uniform("uEyePosition", this.getEyePosition(value3));
		if (sun) {
			underwaterPass.uniform("uSunPosition", this.getSunPositionView(value3));
		}

		MemoryStack.freeVec3(value3);

		int numTextures = 0;

		// The conditions here must match setUnderwaterUniforms exactly, or the textures land on
		// the wrong samplers.
		if (underwaterReflections) {
			underwaterPass.map(this.soldelio.renderer.getTexture(PassKind.Reflection), numTextures++);
		}
		underwaterPass.map(this.soldelio.renderer.getTexture(PassKind.Refraction), numTextures++);
		if (depth && underwaterReflections) {
			underwaterPass.map(this.soldelio.renderer.getTexture(PassKind.DepthReflection), numTextures++);
		}
	}

	/**
	 * Adds a second surface named "SoldeLioDepth" with a minimal shader. It only transforms the
	 * position and writes a constant red color. setSurfacePass matches this name for MAT_DEPTH.
	 */
	private static boolean setWaterUniformsFor (MultiMaterial waterMaterial) {
		// The color is fixed at (1, 0, 0) and is inlined into the fragment source as float
		// literals.
		final Vec3 color = new Vec3(1.0f, 0.0f, 0.0f);

		final String vertexSrc = "attribute vec3 " + ShaderIn.vertex + ";\n"
				+ "uniform mat4 " + ShaderUniform.BuiltIn.modelviewProjMatrix  + ";\n"
				+ "void main() {\n"
				+ "gl_Position = " + ShaderUniform.BuiltIn.modelviewProjMatrix + " * vec4(" + ShaderIn.vertex + ", 1.0);\n"
				+ "}\n";

		final String fragmentSrc = "void main() {\n"
				+ "gl_FragColor = vec4(" + color.x + ", " + color.y + ", " + color.z + ", 1.0);\n"
				+ "}\n";

		final MaterialPass waterPass = waterMaterial.createSurface("SoldeLioDepth").createPass();
		waterPass.setVertexShader(vertexSrc);
		waterPass.setFragmentShader(fragmentSrc);

		return true;
	}

	private boolean createUnderwaterCompositor () {
		final MultiMaterial compositorMaterial = new MultiMaterial(this.soldelio.assetManager, "SoldeLioUnderwaterCompositorMaterial");
		setMaterial(MaterialType.MAT_UNDERWATER_COMPOSITOR, compositorMaterial);

		final String[] defines = getDefines();
		final MaterialPass compositorPass = compositorMaterial.createSurfaceDefault().createPass();
		compositorPass.setVertexShader(new Stream("/soldelio/shaders/underwaterCompositor.vertex"), defines);
		compositorPass.setFragmentShader(new Stream("/soldelio/shaders/underwaterCompositor.fragment"), defines);

		setCompositorUniforms(compositorPass);
		return true;
	}

	/**
	 * Unit layout: original scene 0, depth 1 when DEPTH is on, distortion map next (1 or 2).
	 * setCompositorInputs binds 0 and 1 directly.
	 */
	private void setCompositorUniforms (MaterialPass compositorPass) {
		final boolean caustics = SoldeLio.hasComponent(this.components, SoldeLioComponent.CAUSTICS);
		final boolean depth = SoldeLio.hasComponent(this.components, SoldeLioComponent.DEPTH);
		final boolean godRays = SoldeLio.hasComponent(this.components, SoldeLioComponent.UNDERWATER_GODRAYS);

		compositorPass.uniform("uWaterColor", this.soldelio.getWaterColor(new Vec3()));
		if (caustics) {
			compositorPass.uniform("uCausticsPower", this.soldelio.getCausticsPower());
		}
		// God-ray uniforms need both DEPTH and UNDERWATER_GODRAYS, matching the condition
		// setCompositorInputs uses for the light direction and camera position.
		if (depth && godRays) {
			compositorPass.uniform("uSunColor", this.soldelio.getSunColor(new Vec3()));
			// Offset by 0.15 in getGodRaysIntensity.
			compositorPass.uniform("uIntensity", getGodRaysIntensity());
			compositorPass.uniform("uHGg", this.soldelio.getGodRaysExposure(new Vec3()));
		}

		int numTextures = 0;

		compositorPass.uniform("uOriginalMap", numTextures++);
		if (depth) {
			compositorPass.uniform("uDepthMap", numTextures++);
		}
		compositorPass.uniform("uDistortMap", numTextures);
		compositorPass.map("/soldelio/textures/UnderwaterDistortion.png", numTextures, false, false);
	}

	/**
	 * Reconstructs frustum geometry for god rays. It inverts projection times modelview,
	 * un-projects three screen corners at normalized depth 1, and sends one corner plus the two
	 * edge vectors from it.
	 */
	private void setCompositorInputs (MaterialPass compositorPass) {
		final Mat4x4 value44 = MemoryStack.useMat();
		final Vec3 value3 = MemoryStack.useVec3();
		final Vec3 near1 = MemoryStack.useVec3();
		final Vec3 near2 = MemoryStack.useVec3();
		final Vec3 value33 = MemoryStack.useVec3();

		final boolean depth = SoldeLio.hasComponent(this.components, SoldeLioComponent.DEPTH);
		final boolean godRays = SoldeLio.hasComponent(this.components, SoldeLioComponent.UNDERWATER_GODRAYS);

		if (depth && godRays) {
			// value33 is filled with the light direction and then refilled with the camera
			// position for the next uniform.
			compositorPass.uniform("uLightDirection", getLightDirection(value33));
			compositorPass.uniform("uCameraPos", getCameraPosition(value33));
		}
		if (godRays) {
			final View view = this.soldelio.view;
			// The inverse view-projection maps normalized device coordinates back to world space.
			// multiplyDivW performs the perspective divide after the transform.
			value44.multiplyProjectionModelview(view.projection.getMatrix(), view.modelview.getMatrix());
			value44.inverse(value44);

			// The corners are bottom-left, bottom-right and top-left in normalized device
			// coordinates, all at depth 1.
			near1.set(-1f, -1f, 1f);
			value3.set( 1f, -1f, 1f);
			near2.set(-1f,  1f, 1f);

			value44.multiplyDivW(near1, near1);
			value44.multiplyDivW(value3, value3);
			value44.multiplyDivW(near2, near2);

			// After the subtractions, value3 is the bottom edge and near2 is the left edge, both
			// relative to the bottom-left corner held in near1. Any point on that plane is near1 +
			// u * value3 + v * near2, for u and v in 0..1.
			value3.subtract(near1);
			near2.subtract(near1);

			compositorPass.uniform("uCorner0" , near1);
			compositorPass.uniform("uCorner01", value3);
			compositorPass.uniform("uCorner02", near2);
		}

		// The hard-coded units 0 and 1 match uOriginalMap and uDepthMap from
		// setCompositorUniforms.
		compositorPass.map(this.soldelio.renderer.getTexture(PassKind.UnderwaterOriginal), 0);
		if (depth) {
			compositorPass.map(this.soldelio.renderer.getTexture(PassKind.Depth), 1);
		}

		MemoryStack.freeMat(value44);
		MemoryStack.freeVec3(value3);
		MemoryStack.freeVec3(near1);
		MemoryStack.freeVec3(near2);
		MemoryStack.freeVec3(value33);
	}

	/**
	 * A shader is created only when the surface has none. Its sources are read, prefixed with the
	 * current defines and set on a worker task, so the shader is not filled when this method
	 * returns. The surface uniforms are written immediately afterwards.
	 */
	public final void applyDepthShader (Surface surface) {
		MaterialShader materialShader = surface.getShader();
		if (materialShader == null) {
			materialShader = new MaterialShader(this.soldelio.assetManager, "SoldeLioDepthMaterial");
			this.depthSurface.setShader(materialShader);
		}

		final String[] defines = getDefines();
		final MaterialShader shader = materialShader;
		final IxleDex engine = IxleDex.get();
		// The defines are captured before queuing, so a later change to components does not affect
		// this task.
		final Task task = new Task(_task -> {
			shader.set(
				MaterialPass.codeWithDefines(MaterialPass.streamToString(new Stream("/soldelio/shaders/depth.vertex")), defines),
				MaterialPass.codeWithDefines(MaterialPass.streamToString(new Stream("/soldelio/shaders/depth.fragment")), defines)
			);
			return Boolean.TRUE;
		});
		engine.requestWorker().queue(task);

		setSurfaceUniforms(surface);
	}

	private void setSurfaceUniforms (Surface surface) {
		final boolean caustics = SoldeLio.hasComponent(this.components, SoldeLioComponent.CAUSTICS);

		final ShaderState state = surface.getShaderState();
		// Every value goes through the shared valueHolder; setOrAddUniform adds a uniform on the
		// first call and updates it afterwards.
		state.setOrAddUniform("uPlaneYPos"   , this.valueHolder.set(this.soldelio.position.y));
		state.setOrAddUniform("uPlanesError" , this.valueHolder.set(this.soldelio.getPlanesError()));
		state.setOrAddUniform("uDepthLimit"  , this.valueHolder.set(getDepthLimitFactor()));
		state.setOrAddUniform("uDistLimit"   , this.valueHolder.set(getDistLimitFactor()));
		if (caustics) {
			state.setOrAddUniform("uCausticsScale", this.valueHolder.set(this.soldelio.getCausticsScale()));
			// Sent inverted: a caustics end of 0.3 is sent as 0.7.
			state.setOrAddUniform("uCausticsEnd"  , this.valueHolder.set(1.0f - this.soldelio.getCausticsEnd()));
		}
		if (caustics) {
			// The caustics sampler uses unit 0. A new map carrying the caustics texture is put
			// into the surface's map list on each call.
			state.setOrAddUniform("uCaustics", new Int(0));

			final Map map = new Map(Map.MapType.values()[0]);
			map.setTexture(getCausticsTexture());
			surface.getMapList().put(map);
		}
	}

	/**
	 * Per-frame depth-surface inputs, reached through setSurfacePass with MAT_DEPTH and the name
	 * "SoldeLioDepth". causticsIndex is a public field that callers advance, and it is sent as a
	 * float.
	 */
	private void setCausticsUniforms (Surface surface) {
		final Vec3 value3 = MemoryStack.useVec3();
		final ShaderState shaderState = surface.getShaderState();

		shaderState.setOrAddUniform("uCameraWorldPos", this.getCameraPosition(value3));
		shaderState.setOrAddUniform("uCausticsIndex", this.valueHolder.set(this.causticsIndex));

		MemoryStack.freeVec3(value3);
	}

	/**
	 * Creates the texture handle on first use and returns it at once. The pixel data is filled in
	 * later by a worker task, so early frames sample the handle before its contents arrive.
	 */
	private Texture getCausticsTexture () {
		if (this.causticsTexture == null) {
			final int resolution = 128;
			final int numTextures = 32;

			// Reused until reset releases it and clears the field.
			this.causticsTexture = MaterialPass.useTexture(this.soldelio.assetManager, "/soldelio/textures/@Caustics", false, true);
			final Texture texture = this.causticsTexture;

			final IxleDex engine = IxleDex.get();
			final Task task = new Task(_task -> {
				final TextureIO texReader = TextureIO.get();

				// all caustics frames are packed as layers of a single texture
				final TextureByte tmpTex = new TextureByte(1, resolution, resolution, numTextures, false, 1, 8);

				// Reads Caustics_0.png through Caustics_31.png. Each frame must be exactly 128 by
				// 128, or the task throws IllegalStateException and the texture is never filled.
				for (int i = 0; i < numTextures; i += 1) {
					final Stream stream = new Stream("/soldelio/textures/Caustics_" + i + ".png");
					final ITexture textureData = texReader.readTexture(stream);

					if (textureData.getWidth() != resolution || textureData.getHeight() != resolution) {
						throw new IllegalStateException();
					}

					for (int y = 0; y < resolution; y += 1) {
						for (int x = 0; x < resolution; x += 1) {
							// Copies the frame pixel by pixel into layer i of level 0.
							tmpTex.setColor(0, 0, x, y, i, textureData.getColor(0, 0, x, y, 0));
						}
					}
				}

				// Builds the mip chain by downscaling each level from the previous one. For
				// example, level 1 comes from level 0, and level 2 from level 1.
				for (int level = 1; level < tmpTex.getNumLevels(); level += 1) {
					TextureUtils.resize(tmpTex, 0, level, tmpTex, 0, level - 1);
				}

				final TextureParam params = new TextureParam();
				params.setMipmap(true);
				params.setMinFilter(9985);
				// The negative LOD bias makes sampling select sharper mip levels than the default.
				params.setLodBias(-2.0f);

				soldelio.assetManager.textures.read(texture, new ITexture[] { tmpTex }, params);
				return Boolean.TRUE;
			});
			engine.requestWorker().queue(task);
		}

		return this.causticsTexture;
	}

	public final MultiMaterial getMaterial (MaterialType type) {
		return this.materials[type.ordinal()];
	}

	private void setMaterial (MaterialType type, MultiMaterial material) {
		this.materials[type.ordinal()] = material;
	}

	/**
	 * The order of defines follows the checks below. It yields an empty array when no component is
	 * enabled.
	 */
	private String[] getDefines () {
		final boolean sun                   = SoldeLio.hasComponent(this.components, SoldeLioComponent.SUN);
		final boolean foam                  = SoldeLio.hasComponent(this.components, SoldeLioComponent.FOAM);
		final boolean smooth                = SoldeLio.hasComponent(this.components, SoldeLioComponent.SMOOTH);
		final boolean depth                 = SoldeLio.hasComponent(this.components, SoldeLioComponent.DEPTH);
		final boolean caustics              = SoldeLio.hasComponent(this.components, SoldeLioComponent.CAUSTICS);
		final boolean underwaterReflections = SoldeLio.hasComponent(this.components, SoldeLioComponent.UNDERWATER_REFLECTIONS);
		final boolean underwaterGodRays     = SoldeLio.hasComponent(this.components, SoldeLioComponent.UNDERWATER_GODRAYS);
		final Array<String> defines = new Array<>();

		if (sun) {
			defines.add("SOLDELIO_SUN");
		}
		if (foam) {
			defines.add("SOLDELIO_FOAM");
		}
		if (depth) {
			defines.add("SOLDELIO_DEPTH");
		}
		if (caustics) {
			defines.add("SOLDELIO_CAUSTICS");
		}
		if (smooth) {
			defines.add("SOLDELIO_SMOOTH");
		}
		if (underwaterReflections) {
			defines.add("SOLDELIO_UNDERWATER_REFLECTION");
		}
		if (underwaterGodRays) {
			defines.add("SOLDELIO_UNDERWATER_GODRAYS");
		}
		final String[] array = new String[defines.size()];
		defines.toArray(array);
		return array;
	}

	public final void setUniform (MaterialType type, String name, float value) {
		setUniform(type, name, this.valueHolder.set(value));
	}

	/**
	 * Ignored before setComponents and after reset. MAT_DEPTH writes to depthSurface's shader
	 * state; every other type writes to pass 0 of that type's default surface.
	 */
	public final <T extends IValueCopy<T>> void setUniform (MaterialType type, String name, T value) {
		if (!this.initialized) {
			return;
		}
		if (type == MaterialType.MAT_DEPTH) {
			this.depthSurface.getShaderState().setOrAddUniform(name, value);
		}
		else {
			getMaterial(type).getSurfaceDefault().getPass(0).uniform(name, value);
		}
	}

	/**
	 * Inverse squared distance: a foam max distance of 10 yields 0.01.
	 */
	public final float getFoamDistanceFactor () {
		final float dist = this.soldelio.getFoamMaxDistance();
		return 1 / (dist * dist);
	}

	/**
	 * Same form as the foam factor: a full-reflection distance of 20 yields 1/400 = 0.0025.
	 */
	public final float getReflectionDistanceFactor () {
		final float dist = this.soldelio.getFullReflectionDistance();
		return 1 / (dist * dist);
	}
	
	/**
	 * Adds a fixed 0.15 to the setting: 0.5 becomes 0.65.
	 */
	public final float getGodRaysIntensity () {
		return this.soldelio.getGodRaysIntensity() + 0.15f;
	}
	
	/**
	 * Reciprocal of the depth limit: 20 yields 0.05.
	 */
	public final float getDepthLimitFactor () {
		return 1 / this.soldelio.getDepthLimit();
	}

	public final float getDistLimitFactor () {
		return 1 / this.soldelio.getDistLimit();
	}

	/**
	 * Camera position converted through sunModel.toWorld, unlike getCameraPosition, which returns
	 * the unconverted value.
	 */
	private Vec3 getEyePosition (Vec3 output) {
		Utils.getCameraPosition(output, this.soldelio.view);
		this.soldelio.sunModel.toWorld(output, output);
		return output;
	}

	private Vec3 getCameraPosition (Vec3 output) {
		Utils.getCameraPosition(output, this.soldelio.view);
		return output;
	}

	/**
	 * The value from soldelio.getSunPosition is always overwritten, either by the sun node's
	 * transform position or by zero when that node has no transform.
	 */
	private Vec3 getSunPosition (Vec3 output) {
		this.soldelio.getSunPosition(output);
		final Transform transform = this.soldelio.sunModel.sunNode.getTransform();
		if (transform != null) {
			transform.getPosition(output);
		}
		else {
			output.setZero();
		}
		return output;
	}

	/**
	 * Uses the x and z of the sun node position from getSunPosition, not the eye or the water
	 * plane.
	 */
	private Vec2 getWaterPosXZ (Vec2 output) {
		final Vec3 value3 = MemoryStack.useVec3();

		getSunPosition(value3);
		output.set(value3.x, value3.z);

		MemoryStack.freeVec3(value3);
		return output;
	}

	/**
	 * Starts from the raw getSunPosition value and converts it with toWorld; it does not use the
	 * sun node transform that getSunPosition reads.
	 */
	private Vec3 getSunPositionView (Vec3 output) {
		this.soldelio.getSunPosition(output);
		this.soldelio.sunModel.toWorld(output, output);
		return output;
	}

	/**
	 * Normalized difference between the converted eye position and the converted sun position,
	 * passed to output.subtract in that order.
	 */
	private Vec3 getLightDirection (Vec3 output) {
		final Vec3 eyePosition = MemoryStack.useVec3();
		final Vec3 sunPosView = MemoryStack.useVec3();

		output.subtract(getEyePosition(eyePosition), getSunPositionView(sunPosView));
		output.normalize();

		MemoryStack.freeVec3(eyePosition);
		MemoryStack.freeVec3(sunPosView);
		return output;
	}

	/**
	 * The ordinals index the materials array, so reordering the constants changes which slot each
	 * material occupies.
	 */
	public enum MaterialType {
		MAT_WATER, MAT_UNDERWATER, MAT_DEPTH, MAT_UNDERWATER_COMPOSITOR
	}
}
