/*
 * Drives a sky built from a skydome mesh, an atmosphere model, a material set, a moon billboard,
 * cloud layers and volumetric clouds; the constructor builds each helper with a reference back to
 * this object. create prepares materials and atmosphere uniforms, creates the moon and sets the
 * initialized flag, and update, updateView and render do nothing until it is set. Each frame,
 * update advances the scaled sky time and pushes sun-direction, time and moon-phase uniforms.
 * updateView keeps the dome centred on the camera and regenerates its vertices when the far plane
 * changes, and render then draws dome, moon and clouds. remove undoes create, and destroy also
 * releases the materials.
 */
package com.ixledex.effects.skyx;

import com.ixledex.camera.View;
import com.ixledex.effects.utils.MaterialPass;
import com.ixledex.effects.utils.MultiMaterial;
import com.ixledex.io.Stream;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.memory.LocalMemory;
import com.ixledex.memory.MemoryStack;
import com.ixledex.model.VertexData;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.IGLApi;
import com.ixledex.renderer.Renderer;
import com.ixledex.util.IValueCopy;

import soldelio.water.SkyXMaterialManager;
import soldelio.water.MoonBillboard;
import soldelio.water.SkydomeMesh;

/**
 * SkyX - volumetric clouds, skydome with atmospheric scattering,
 * moon and lightning
 *
 */
public final class SkyX {

	public static enum LightingMode {
		LM_LDR,
		LM_HDR
	}
	
	public static enum MaterialName {
		SkyX_VolClouds,
		SkyX_VolClouds_Lightning,
		SkyX_Skydome_STARFIELD_LDR,
		SkyX_Skydome_STARFIELD_HDR,
		SkyX_Skydome_LDR,
		SkyX_Skydome_HDR,
		SkyX_Moon,
		SkyX_Lightning;
	}
	
	/**
	 * Set only by create and cleared only by remove; update, updateView, render and the mode
	 * setters check it before touching GPU-side state.
	 */
	private boolean initialized;
	private final AssetManager assetManager;
	private SkydomeMesh skydomeManager;
	private AtmosphereManager atmosphereManager;
	private SkyXMaterialManager materialManager;
	private MoonBillboard moonManager;
	private CloudsManager cloudsManager;
	private VolCloudsManager volCloudsManager;
	private Controller controller;

	/**
	 * Camera position the dome was last centred on; updateView moves the dome only when the camera
	 * differs from this.
	 */
	private final Vec3 cameraPosition;
	/**
	 * Far-plane distance the dome vertices were last built for; -1 makes the next updateView
	 * rebuild them unless the camera's far value is itself -1.
	 */
	private float  cameraFar;
	private boolean visible;
	private LightingMode lightingMode;
	private boolean starfieldEnabled;
	/**
	 * Converts frame time into sky time; at 0 update skips the time advance, the controller update
	 * and the uTime upload.
	 */
	private float timeMultiplier;
	/**
	 * Accumulated sky time; shaders receive half of it as uTime.
	 */
	private float timeOffset;
	
	public SkyX(AssetManager assetManager, Controller controller) {
		this.assetManager = assetManager;
		this.controller = controller;
		this.initialized = false;
		this.cameraPosition = new Vec3(0, 0, 0);
		this.cameraFar = -1;
		this.visible = true;
		this.lightingMode = LightingMode.LM_LDR;
		this.starfieldEnabled = true;
		this.timeMultiplier = 0.1f;
		this.timeOffset = 0.0f;
		
		this.materialManager = new SkyXMaterialManager(this);
		this.skydomeManager = new SkydomeMesh(this);
		this.atmosphereManager = new AtmosphereManager(this);
		this.moonManager = new MoonBillboard(this);
		this.cloudsManager = new CloudsManager(this);
		this.volCloudsManager = new VolCloudsManager(this);
	}

	/**
	 * Calls remove first, so an initialized sky goes through the usual teardown, then releases the
	 * atmosphere, every material in the manager's map, the moon and both cloud managers.
	 */
	public final void destroy(IGLApi gl) {
		this.remove(gl);
		
		this.skydomeManager.destroy(gl);
		this.atmosphereManager.destroy();
		
		// Release the materials
		this.materialManager.skySurface = null;
		this.materialManager.extraPasses.clear();
		for (MultiMaterial material : this.materialManager.materials.values()) {
			material.destroy();
		}
		this.materialManager.materials.clear();
		
		this.moonManager.release();
		this.cloudsManager.destroy();
		this.volCloudsManager.destroy(gl);
	}
	
	/**
	 * Does nothing on a second call while initialized. Resetting cameraFar to -1 makes the next
	 * updateView regenerate the dome vertices.
	 */
	public final void create() {
		if (this.initialized) return;
		
		// Prepare materials
		this.materialManager.refreshSurface();
		this.atmosphereManager.updateOptions(
				this.atmosphereManager.getOptions());
		
		// Set time uniform
		if (this.starfieldEnabled) {
			this.materialManager.setUniformFloat("uTime", 
					this.timeOffset * 0.5f, false);
		}
		this.moonManager.create();
		// Reapplies the stored visibility to the newly created moon billboards and volumetric
		// clouds.
		this.setVisible(this.visible);
		this.cameraPosition.set(0.0f, 0.0f, 0.0f);
		this.cameraFar = -1;
		this.initialized = true;
	}

	public final void remove(IGLApi gl) {
		if (!this.initialized) return;
		
		// The flag is cleared first, so update, updateView and render stop as soon as teardown
		// starts.
		this.initialized = false; 
		this.cloudsManager.removeAll();
		this.skydomeManager.destroy(gl);
		this.moonManager.release();
		this.volCloudsManager.destroy(gl); 
	}
	
	public final void update(IGLApi gl, float timeSinceLastFrame) {
		if (!this.initialized) return;
		
		// Update time
		if (this.timeMultiplier != 0.0f) {
			// Example: a 0.016 s frame with the default multiplier 0.1 advances sky time by
			// 0.0016, and uTime by 0.0008.
			float dt = timeSinceLastFrame * this.timeMultiplier;
			this.timeOffset += dt;
			
			this.controller.update(dt);
			
			// Update uniforms
			if (this.starfieldEnabled) {
				this.materialManager.setUniformFloat("uTime", 
						(this.timeOffset * 0.5f), false);
			}
		}
		
		// Update direction uniform
		Vec3 direction = LocalMemory.get().vec_1;
		this.controller.getSunDirection(direction);
		
		this.materialManager.setUniform("uLightDir", direction, true);
		
		// Update dome uniforms
		MoonBillboard ms = this.moonManager;
		// The four branches split the phase at -0.5, 0 and 0.5; in each one t runs over [0, 0.25]
		// for phases within [-1, 1].
		float moonPhase = this.controller.getMoonPhase();
		
		float x = 0, y = 0, flip = 0;
		
		Vec3 params = LocalMemory.get().vec_1;
		Vec3 halo0 = LocalMemory.get().vec_2;
		Vec3 halo1 =  LocalMemory.get().vec_3;
		float t, tt, aux;
		
		// Compute moon phase
		if (moonPhase < 0.0f) {
			if (moonPhase < -0.5) {
				// Example: phase -0.75 gives t = 0.125 and tt = 0.5, the middle third, so aux =
				// 0.5 and both halos get weight 0.5; the offset aux then becomes 0.0125 / 0.12501
				// ≈ 0.1, giving x ≈ 0.35 and y ≈ 0.225.
				t = ((moonPhase + 1) / 2.0f);
				tt = t*4;
				// tt is split into thirds; in each third halo0 fades out as halo1 fades in, the
				// first two components choose fixed offsets, and z holds the blend weight.
				if (tt < 0.33333333f) {
					aux = tt / 0.33333333f;
					halo0.set(0.25f, 0.50f, ((1 - aux) * aux));
					halo1.set(0.25f, 0.50f, aux);
				} else if (tt < 0.66666667f) {
					aux = ((tt - 0.33333333f) / 0.33333333f);
					halo0.set(0.25f, 0.50f, (1 - aux));
					halo1.set(0.00f, 0.50f, aux);
				} else {
					aux = ((tt - 0.66666667f) / 0.33333333f);
					halo0.set(0.00f, 0.50f, (1 - aux));
					halo1.set(0.75f, 0.00f, aux);
				}
				// Because t never exceeds 0.25, the 0.25001 denominator stays positive; aux is 0
				// at t = 0 and grows to about 2500 at t = 0.25.
				aux = 0.1f * t / (0.25001f - t);
				x = 0.25f +  aux;
				y = t + aux;
			} else {
				t = -moonPhase / 2.0f;
				tt = 1.0f - t*4;
				if (tt < 0.33333333f) {
					aux = tt / 0.33333333f;
					halo0.set(0.75f, 0.00f, (1 - aux));
					halo1.set(0.50f, 0.00f, aux);
				} else if (tt < 0.66666667f) {
					aux = ((tt - 0.33333333f) / 0.33333333f);
					halo0.set(0.50f, 0.00f, (1 - aux));
					halo1.set(0.25f, 0.00f, aux);
				} else {
					aux = ((tt - 0.66666667f) / 0.33333333f);
					halo0.set(0.25f, 0.00f, (1 - aux));
					halo1.set(0.00f, 0.00f, aux);
				}
				
				aux = 0.1f * t / (0.25001f - t);
				x = 0.25f + aux;
				y = t + aux;
				// Both coordinates are mirrored for the phases from -0.5 up to 0.
				x = -x;
				y = -y;
			}
		} else {
			// flip is 1 for non-negative phases and 0 for negative ones, and is sent as
			// uMoonHaloFlip.
			flip = 1.0f;
			if (moonPhase < 0.5) {
				t = moonPhase / 2.0f;
				tt = t*4;
				if (tt < 0.33333333f) {
					aux = tt / 0.33333333f;
					halo0.set(0.00f, 0.00f, (1 - aux));
					halo1.set(0.25f, 0.00f, aux);
				} else if (tt < 0.66666667f) {
					aux = ((tt - 0.33333333f) / 0.33333333f);
					halo0.set(0.25f, 0.00f, (1 - aux));
					halo1.set(0.50f, 0.00f, aux);
				} else {
					aux = ((tt - 0.66666667f) / 0.33333333f);
					halo0.set(0.50f, 0.00f, (1 - aux));
					halo1.set(0.75f, 0.00f, aux);
				}
				
				aux = 0.1f * t / (0.25001f - t);
				x = -(0.25f + aux);
				y = t + aux;
			} else {
				t = (1.0f - moonPhase) / 2.0f;
				tt = 1.0f - t*4;
				if (tt < 0.33333333f) {
					aux = tt / 0.33333333f;
					halo0.set(0.75f, 0.00f, (1 - aux));
					halo1.set(0.00f, 0.50f, aux);
				} else if (tt < 0.66666667f) {
					aux = ((tt - 0.33333333f) / 0.33333333f);
					halo0.set(0.00f, 0.50f, (1 - aux));
					halo1.set(0.25f, 0.50f, aux);
				} else {
					aux = ((tt - 0.66666667f) / 0.33333333f);
					halo0.set(0.25f, 0.50f, (1 - aux));
					halo1.set(0.25f, 0.50f, (1 - aux) * aux);
				}
				
				aux = 0.1f * t / (0.25001f - t);
				x = 0.25f + aux;
				y = -( (t + aux));
			}
		}

		// Set scale to the halo
		halo0.z = halo0.z * ms.scale;
		halo1.z = halo1.z * ms.scale;

		// Update uniforms
		y = y + 0.5f; 
		params.set(x, y, ms.intensity);
		
		// All moon uniforms are written to pass 0 of the moon surface.
		MaterialPass pass = ms.surface.getPass(0);
		
		pass.uniform("uMoonPhase", params);
		pass.uniform("uMoonHalo1",  halo0);
		pass.uniform("uMoonHalo2",  halo1);
		pass.uniform("uMoonHaloFlip",  flip);
		
		// Update clouds
		this.cloudsManager.update();
		this.volCloudsManager.update(gl, timeSinceLastFrame);
	}
	
	public final void updateView(IGLApi gl, View view) {
		if (!this.initialized) return;
		
		// Update skydome
		Transform t = MemoryStack.useTransform();
		Vec3 position = MemoryStack.useVec3();
		Utils.getCameraPosition(position, view);
		
		// Rebuilds the dome and gives its model a pure translation to the camera, so the sky keeps
		// following the viewer.
		if (!this.cameraPosition.equals(position)) {
			t.setIdentity();
			t.setPosition(position);
			
			this.skydomeManager.build(gl);
			this.skydomeManager.model.setTransform(t);
			this.cameraPosition.set(position);
		}
		
		MemoryStack.freeTransform(t);
		MemoryStack.freeVec3(position);

		// Update skydome if needed
		float cameraFar = Utils.getCameraFar(view);
		// A change of far plane changes the dome radius, so every vertex position, normal and
		// texture coordinate is regenerated in place.
		if (this.cameraFar != cameraFar) {
			
			// Rebuild mesh
			this.skydomeManager.build(gl);
			
			// Compute the sphere radius
			float r = this.skydomeManager.getDomeRadius(view);
			
			// Update skydome vertices
			LocalMemory memory = LocalMemory.get();
			
			float x = 0, y = 0, z =0, u = 0, v = 0, a = 0, b = 0, 
					radius = 0;
			
			int count = 0;

			// Get vertex buffers
			VertexData vd = this.skydomeManager.geometry.getVertices();
			
			// First vertex (top of the dome)
			vd.positions.set(0, memory.vec_1.set(0, r, 0));
			vd.normals.set(0, memory.vec_1.set(0, 1, 0));
			vd.texCoords.set(0, memory.vec2_1.set(4, 4));
			vd.texCoords2.set(0, memory.vec2_1.set(1, 0));
			
			count ++;
			
			// The quarter circle is split into rings minus bands steps. Example: rings 10 and
			// bands 2 give a step of π/16; the band rings keep the same step, so the last one sits
			// at -π/8, below the horizon.
			float baseStep = 1.5707964f / 
					(this.skydomeManager.rings - this.skydomeManager.bands);
			
			// Build the rings above the fading bands
			for (int i = 0; i < this.skydomeManager.rings - 
					this.skydomeManager.bands; ++i) {
				
				// radius holds an elevation angle: y is its cosine, the horizontal ring scale, and
				// a is its sine, the height.
				radius = 1.5707964f - baseStep * (i + 1);
				y = MathFunc.cos(radius);
				a = MathFunc.sin(radius);
				v = (float) (i + 1) / 
						(this.skydomeManager.rings - this.skydomeManager.bands);

				for (int j = 0; j < this.skydomeManager.sectors; ++j) {
					
					x = MathFunc.cos((6.2831855f * j) /
							this.skydomeManager.sectors) * y;
					z = MathFunc.sin((6.2831855f * j) /
							this.skydomeManager.sectors) * y;
					
					// Because x / y is the cosine of the sector angle, u = (1 + cos·v)·4. Example:
					// j = 0 and v = 1 gives u = 8 and b = 4, while v grows past 1 on the band
					// rings.
					u = (1 + x * v / y) * 4;
					b = (1 + z * v / y) * 4;
					
					// Add vertex
					vd.positions.set(count,  memory.vec_1.set(x * r, a * r, z * r));
					vd.normals.set(count,  memory.vec_1.set(x, a, z));
					vd.texCoords.set(count,  memory.vec2_1.set(u, b));
					vd.texCoords2.set(count,  memory.vec2_1.set(1, 0));
					count ++;
				}
			}

			// Build the fading bands
			for (int i = this.skydomeManager.rings - 
					this.skydomeManager.bands; i < this.skydomeManager.rings; ++i) {
				
				radius = 1.5707964f - baseStep * (i + 1);
				y = MathFunc.cos(radius);
				a = MathFunc.sin(radius);
				v = (float)(i + 1) / 
						(this.skydomeManager.rings - this.skydomeManager.bands);
				
				// Band opacity is ((rings − i − 1) / bands)^heightScale · falloff, clamped to [0,
				// 1]. With 2 bands the first band ring gets 0.5^heightScale · falloff and the last
				// gets 0.
				float alpha = MathFunc.clamp(MathFunc.pow((float)
						(this.skydomeManager.rings - i - 1) / 
						this.skydomeManager.bands, this.skydomeManager.heightScale) *
					this.skydomeManager.falloff, 0, 1);
				
				for (int j = 0; j < this.skydomeManager.sectors; ++j) {
					x = MathFunc.cos(6.2831855f * 
							j / this.skydomeManager.sectors) * y;
					z = MathFunc.sin(6.2831855f *
							j / this.skydomeManager.sectors) * y;
					u = (1 + x * v / y) * 4;
					b = (1 + z * v / y) * 4;
					
					// Add vertex
					vd.positions.set(count, memory.vec_1.set(x * r, a * r, z * r));
					vd.normals.set(count, memory.vec_1.set(x, a, z));
					vd.texCoords.set(count, memory.vec2_1.set(u, b));
					// The opacity travels in texCoords2.x; the rings above the bands always carry
					// 1.
					vd.texCoords2.set(count, memory.vec2_1.set(alpha, 0));
					
					count ++;
				}
			}

			// Commit buffers changes
			this.skydomeManager.geometry.onVerticesChanged(true);
			
			// Stored only after the rebuild, so a later call with the same far plane skips it.
			this.cameraFar = cameraFar;
		}

		// Update moon
		this.moonManager.update(view);
		
		// Update clouds
		this.volCloudsManager.notifyCameraRender(gl, view);
	}
	
	public final void render(Renderer renderer) {
		// When hidden, nothing is drawn; the moon is drawn only after its own initialized flag is
		// set.
		if (!this.initialized || !this.visible) return;
		
		// Render skydome
		this.skydomeManager.render(renderer);
		
		// Render moon
		if (this.moonManager.initialized)
			this.moonManager.billboards.render(renderer, this.moonManager.surface);
		
		// Render clouds
		this.volCloudsManager.render(renderer);
	}
	

	public final void setVisible(boolean visible) {
		// The dome needs no call here because render checks visible itself.
		this.visible = visible;
		
		this.moonManager.billboards.setVisible(visible);
		this.volCloudsManager.getVolClouds().setVisible(visible);
	}

	public final float getSkydomeRadius(View camera) {
		return this.getSkydomeManager().getDomeRadius(camera);
	}


	public final void setTimeMultiplier(float timeMultiplier) {
		this.timeMultiplier = timeMultiplier;
		// The volumetric clouds are told to refresh their wind-speed settings after the new
		// multiplier is stored.
		this.volCloudsManager._updateWindSpeedConfig();
	}
	
	public final void setLightingMode(LightingMode mode) {
		if (this.lightingMode == mode) return;
		
		// The mode is stored even before create, which then builds surfaces for it; once
		// initialized, surfaces, cloud layers and ground passes are rebuilt at once.
		this.lightingMode = mode;
		if (this.initialized == false) return;
		
		// Recreate shaders
		this.materialManager.refreshSurface();
		
		// Register every clouds layer again
		this.cloudsManager.registerAll();

		// Ground pass shader update
		boolean isHDR = this.materialManager.skyX.
				getLightingMode() == LightingMode.LM_HDR;
		
		for (int i = 0; i < this.materialManager.extraPasses.size(); i++) {
			MaterialPass pass = this.materialManager.extraPasses.get(i);
			pass.setVertexShader(new Stream("/skyx/shaders/SkyX_Ground.vertex"));
			
			// HDR passes load the ground fragment source as is; LDR passes pass the extra "LDR"
			// argument and get a uExposure of 1.75.
			if (isHDR) {
				pass.setFragmentShader(
						new Stream("/skyx/shaders/SkyX_Ground.fragment"));
				
			} else {
				pass.setFragmentShader(
						new Stream("/skyx/shaders/SkyX_Ground.fragment"), "LDR");
				pass.uniform("uExposure", 1.75f);
			}

			// Default uniforms
			pass.uniform("uLightDir", new Vec3(0,0,1));
			pass.uniform("uCameraPos", new Vec3(0, 1.0001f, 0));
			pass.uniform("uInvWaveLength", new Vec3(9.473285f, 11.760478f, 26.680214f));
			pass.uniform("uInnerRadius", 1.0f);
			pass.uniform("uKrESun", 0.32299995f);
			pass.uniform("uKr4PI", 0.085f);
			pass.uniform("uKm4PI", 0.20088495f);
			pass.uniform("uScale", 4.0f);
			pass.uniform("uScaleDepth", 0.125f);
			pass.uniform("uScaleOverScaleDepth", 4 / 0.125f);
			pass.uniform("uSkydomeRadius", 2850.0f);
			pass.uniform("uNumberOfSamples", 6);
			pass.uniform("uSamples", 6.0f);
		}
			
		// Update atmosphere uniforms
		this.atmosphereManager.updateOptions(
				this.atmosphereManager.getOptions());
	}
	
	public final void setStarfieldEnabled(boolean starfieldEnabled) {
		if (this.starfieldEnabled == starfieldEnabled) return;
		
		this.starfieldEnabled = starfieldEnabled;
		// Before create, only the flag changes; create then builds the surfaces for it.
		if (this.initialized == false) return;

		this.materialManager.refreshSurface();
		
		this.atmosphereManager.updateOptions(
				this.atmosphereManager.getOptions());
		
		if (this.starfieldEnabled) {
			this.materialManager.setUniformFloat("uTime", 
					this.timeOffset * 0.5f, false);
		}

		// Update light direction
		Vec3 direction = new Vec3();
		this.controller.getSunDirection(direction);
		
		this.materialManager.setUniform("uLightDir", direction, true);
	}
	
	public final AssetManager getAssetManager() {
		return this.assetManager;
	}
	
	public final SkydomeMesh getSkydomeManager() {
		return this.skydomeManager;
	}
	
	public final AtmosphereManager getAtmosphereManager() {
		return this.atmosphereManager;
	}
	
	public final SkyXMaterialManager getMaterialManager() {
		return this.materialManager;
	}
	
	public final MoonBillboard getMoonManager() {
		return this.moonManager;
	}
	
	public final CloudsManager getCloudsManager() {
		return this.cloudsManager;
	}
	
	public final VolCloudsManager getVolCloudsManager() {
		return this.volCloudsManager;
	}
	
	public final Controller getController() {
		return this.controller;
	}
	
	public final void setController(Controller controller) {
		// update reads the controller on each call, so a replacement takes effect on the next
		// frame.
		this.controller = controller;
	}
	
	public final boolean isVisible() {
		return this.visible;
	}
	
	public final LightingMode getLightingMode() {
		return this.lightingMode;
	}
	
	public final boolean isStarfieldEnabled() {
		return this.starfieldEnabled;
	}
	
	public final float getTimeMultiplier() {
		return this.timeMultiplier;
	}
	
	public final float getTimeOffset() {
		return this.timeOffset;
	}
}
