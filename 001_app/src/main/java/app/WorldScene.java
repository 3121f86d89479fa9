/*
 * Builds and drives an outdoor scene made of a heightmap terrain with a generated shader, a sky
 * with one cloud layer, projected-grid water and a single light. initialize builds the terrain and
 * its material first, then the sky and its three color gradients, then the water, and loads the
 * pipeline last. Each frame, update advances water and sky over time, and updateLighting turns the
 * sky controller's sun direction into a sun position, colors and a directional light. The asset
 * manager owns the models, textures and materials built here, and destroy frees it after sky and
 * water. sky, water and the gradients are null until initialize has run.
 */
package app;

import com.ixledex.camera.View;
import com.ixledex.effects.soldelio.SoldeLio;
import com.ixledex.effects.soldelio.Perlin;
import com.ixledex.effects.soldelio.ProjectedGrid;
import com.ixledex.effects.skyx.BasicController;
import com.ixledex.effects.skyx.CloudsManager;
import com.ixledex.effects.skyx.ColorGradient;
import com.ixledex.effects.skyx.ColorGradient.ColorFrame;
import com.ixledex.effects.skyx.SkyX;
import com.ixledex.io.Stream;
import com.ixledex.light.Light;
import com.ixledex.light.Lights;
import com.ixledex.material.ISurface;
import com.ixledex.material.Map;
import com.ixledex.material.Material;
import com.ixledex.material.MaterialShader;
import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.MaterialGraph;
import com.ixledex.material.graph.nodes.ConstantFloat;
import com.ixledex.material.graph.nodes.FieldGetter;
import com.ixledex.material.graph.nodes.MathFunction;
import com.ixledex.material.graph.nodes.PerPixelLighting;
import com.ixledex.material.graph.nodes.PixelNormal;
import com.ixledex.material.graph.nodes.Texture2d;
import com.ixledex.material.graph.nodes.VertexPosition;
import com.ixledex.math.Color3;
import com.ixledex.math.Plane;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.Utils;
import com.ixledex.opengl.IGLApi;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.texture.TextureParam;

import lombok.AccessLevel;
import lombok.Getter;

public final class WorldScene
{
	/**
	 * Passed in through the constructor and loaded only at the end of initialize, after every
	 * scene part exists.
	 */
	@Getter
	private final SoldelioPipeline pipeline;

	@Getter
	private SkyX sky;
	@Getter
	private SoldeLio water;
	@Getter
	private BasicController skyController;
	/**
	 * Color ramps keyed by a value from 0 to 1 that updateLighting derives from the sun's height;
	 * frames are added from key 1 down to key 0.
	 */
	@Getter(AccessLevel.PRIVATE)
	private ColorGradient skyGradient, sunGradient, cloudGradient;

	/**
	 * Creates and owns the models, textures and materials used here, and is destroyed last in
	 * destroy.
	 */
	@Getter
	private final AssetManager assets = AssetManager.create(true);

	/**
	 * Holds one light slot; updateLighting rewrites slot 0, and the terrain's render options point
	 * at this same collection.
	 */
	@Getter
	private final Lights<Light> lights = Lights.create(1);
	@Getter
	private ModelInstance terrain;
	/**
	 * Read by the terrain load callback and by the water's depth surface, so it must be built
	 * before either of them uses it.
	 */
	@Getter(AccessLevel.PRIVATE)
	private Material terrainMaterial;

	@PostConstruct
	private void initialize()
	{
		// The terrain load callback reads terrainMaterial, and the material is only created
		// further down, so the callback must not run before the material block has finished.
		{
			ModelReaderSettings x = new ModelReaderSettings();
			x.stream = new Stream("/wikipedia/Perlin.png");
			// Samples are 2 units apart in x and z, and the height range is 8 units.
			x.heightmapGridWidth = 2f;
			x.heightmapGridDepth = x.heightmapGridWidth;
			x.heightmapHeight = 8f;
			x.lighting = LightingMode.PerVertex;

			Transform transform = new Transform();
			// With a grid width of 2, x and z move by -75 * 2 = -150, and y moves down by 8 / 2 =
			// 4.
			transform.setPosition(new Vec3(-75f * x.heightmapGridWidth, -x.heightmapHeight / 2f, -75f * x.heightmapGridDepth));

			// The returned handle goes to instanciate below and is released at the end of this
			// block.
			AsyncModel model = this.assets.models.use(this.assets, x);
			
			this.terrain = new ModelInstance();
			
			// Once loaded, every geometry of the terrain uses the terrain material.
			this.terrain.onLoad(instance -> {
				Model m = ((ModelInstance) instance).getInternalModelIfLoaded();
				
				for (GeometryData data : Utils.listGeometryDatas(Utils.listMeshes(m, 0, true)))
					data.setMaterialKey(this.terrainMaterial.getKey());
					
				// Runs on every load of the instance, so the material key and the culling setting
				// are reapplied each time.
				m.setCullBackFace(false, true);
			});

			this.terrain.instanciate(model);

			// Shares the scene's lights, so the light that updateLighting sets also lights the
			// terrain.
			this.terrain.renderOptions = new RenderOptions();
			this.terrain.renderOptions.setLights(this.lights);
			
			this.terrain.setTransform(transform);

			model.release();
		}

		// Make this material.
		{
			// The name given here is reused as the shader name below.
			this.terrainMaterial = new Material("terrain", true);
			
			ISurface surface = this.terrainMaterial.getSurface(null);

			{
				// The Diffuse and Diffuse2 map types must match the types sampled by the Texture2d
				// nodes in buildTerrainShader, or the shader reads an empty slot.
				Map map = new Map(Map.MapType.Diffuse);
				map.setTexture(this.assets, "/cgtextures/SoilBeach0079_23_S.jpg");
				surface.getMapList().put(map);
			}

			{
				Map map = new Map(Map.MapType.Diffuse2);
				map.setTexture(this.assets, "/cgtextures/DecalsSubtle0024_1_S.png");
				surface.getMapList().put(map);
			}

			{
				// One set of parameters is applied to both maps; the min filter samples mipmaps,
				// so setMipmap(true) is needed to give it levels to read.
				TextureParam params = new TextureParam();
				params.setAnisotropicDegree(8f);
				params.setMipmap(true);
				params.setMinFilter(9987); // GL_LINEAR_MIPMAP_LINEAR

				for (Map map : surface.getMapList())
				{
					// Runs after both maps are in the list, so each texture is read with the same
					// anisotropy and filtering.
					this.assets.readTexture(map.getTexture(), params);
				}
			}

			// Initialize the surface's shader.
			{
				MaterialShader shader = new MaterialShader(this.assets, this.terrainMaterial.getName());
				WorldScene.buildTerrainShader(shader);
				surface.setShader(shader);
			}

			// Registers the material with the asset manager that is destroyed in destroy.
			this.assets.materials.add(this.terrainMaterial);
		}

		// Init sky.
		{
			// The same controller is later read back through sky.getController() to get the sun
			// direction.
			this.skyController = new BasicController();

			this.sky = new SkyX(this.assets, this.skyController);
			// create runs before getCloudsManager so that a clouds manager exists to take the
			// layer.
			this.sky.create();

			// Adds a single cloud layer with default options.
			this.sky.getCloudsManager().add(new CloudsManager.CloudLayer.Options());

			this.skyGradient = new ColorGradient();
			// Despite the name, this ramp sets the water color; at key 1 it gives (0.058209,
			// 0.535822, 0.779105) * 0.4 ≈ (0.023, 0.214, 0.312), and it darkens to a 0.025 scale
			// at key 0.
			this.skyGradient.addColorFrame(new ColorFrame(new Vec3(0.058209f, 0.535822f, 0.779105f).multiply(0.4f), 1f));
			this.skyGradient.addColorFrame(new ColorFrame(new Vec3(0.058209f, 0.535822f, 0.729105f).multiply(0.3f), 0.8f));
			this.skyGradient.addColorFrame(new ColorFrame(new Vec3(0.058209f, 0.535822f, 0.679105f).multiply(0.25f), 0.6f));
			this.skyGradient.addColorFrame(new ColorFrame(new Vec3(0.058209f, 0.535822f, 0.679105f).multiply(0.20f), 0.5f));
			this.skyGradient.addColorFrame(new ColorFrame(new Vec3(0.058209f, 0.535822f, 0.679105f).multiply(0.1f), 0.45f));
			this.skyGradient.addColorFrame(new ColorFrame(new Vec3(0.058209f, 0.535822f, 0.679105f).multiply(0.025f), 0.0f));

			this.sunGradient = new ColorGradient();
			// Sun color: bright warm white from key 1 to 0.5625, orange (0.6, 0.5, 0.2) * 1.5 =
			// (0.9, 0.75, 0.3) at 0.5, then grey 0.125 at 0.45 and 0.005 at 0.
			this.sunGradient.addColorFrame(new ColorFrame(new Vec3(0.8f, 0.75f, 0.55f).multiply(1.5f), 1.0f));
			this.sunGradient.addColorFrame(new ColorFrame(new Vec3(0.8f, 0.75f, 0.55f).multiply(1.4f), 0.75f));
			this.sunGradient.addColorFrame(new ColorFrame(new Vec3(0.8f, 0.75f, 0.55f).multiply(1.3f), 0.5625f));
			this.sunGradient.addColorFrame(new ColorFrame(new Vec3(0.6f, 0.5f, 0.2f).multiply(1.5f), 0.5f));
			this.sunGradient.addColorFrame(new ColorFrame(new Vec3(0.5f, 0.5f, 0.5f).multiply(0.25f), 0.45f));

			this.sunGradient.addColorFrame(new ColorFrame(new Vec3(0.5f, 0.5f, 0.5f).multiply(0.01f), 0.0f));

			this.cloudGradient = new ColorGradient();
			// White scaled to 1 from key 1 down to 0.6, then 0.6, 0.3, 0.1 and 0.05; it becomes
			// the light's diffuse color.
			this.cloudGradient.addColorFrame(new ColorFrame(new Vec3(1.0f, 1.0f, 1.0f).multiply(1.0f), 1.0f));
			this.cloudGradient.addColorFrame(new ColorFrame(new Vec3(1.0f, 1.0f, 1.0f).multiply(1.0f), 0.6f));
			this.cloudGradient.addColorFrame(new ColorFrame(new Vec3(1.0f, 1.0f, 1.0f).multiply(0.6f), 0.5f));
			this.cloudGradient.addColorFrame(new ColorFrame(new Vec3(1.0f, 1.0f, 1.0f).multiply(0.3f), 0.45f));
			this.cloudGradient.addColorFrame(new ColorFrame(new Vec3(1.0f, 1.0f, 1.0f).multiply(0.1f), 0.35f));
			this.cloudGradient.addColorFrame(new ColorFrame(new Vec3(1.0f, 1.0f, 1.0f).multiply(0.05f), 0.0f));
		}

		// Init water.
		{
			// Needs the host's scene view, so host must already be set by the constructor.
			this.water = new SoldeLio(this.assets, this.getHost().getSceneView().getView());
			{
				Perlin perlin = new Perlin();
				String perlinName = "Perlin";

				// Static, so it changes every ProjectedGrid, not only this one.
				ProjectedGrid.USE_THREADING = true;

				// A plane with normal +Y through the origin, so the water surface lies at y = 0.
				Plane plane = new Plane().setFromNormal(Vec3.AXIS_Y, Vec3.ZERO);
				ProjectedGrid grid = new ProjectedGrid(this.water, perlin, plane, new ProjectedGrid.Options());
				this.water.setModule(grid);

				// Static and read when building the config path below, so it must be set before
				// the path is built; with 1 the path is /soldelio/Soldelio-Perlin-1u.hdx.
				SoldeLio.UNIT_SCALE = 1;

				{
					// With perlinName "Perlin", this gives the path named in the comment above.
					Stream x = new Stream("/soldelio/Soldelio-" + perlinName + "-" + SoldeLio.UNIT_SCALE + "u.hdx");
					this.water.loadConfig(x);
				}
			}

			// Created after the grid module is set and the config is loaded; the terrain material
			// then becomes a depth surface, which is why the material block comes first.
			this.water.create();
			this.water.addDepthSurface(this.terrainMaterial);
		}

		this.pipeline.load();
	}
	
	/**
	 * Only stores the host and the pipeline; every other field is filled in by initialize.
	 */
	private WorldScene(AppContext host, SoldelioPipeline pipeline)
	{
		this.host = host;
		this.pipeline = pipeline;
	}
	@Getter(AccessLevel.PRIVATE)
	private final AppContext host;
	
	/**
	 * Repeats the sky steps of initialize, without the gradients, which initWater builds.
	 */
	private void initSky()
	{
		this.skyController = new BasicController();
		
		this.sky = new SkyX(this.assets, this.skyController);
		this.sky.create();

		this.sky.getCloudsManager().add(new CloudsManager.CloudLayer.Options());
	}
	
	/**
	 * Builds the three gradients and then the water; it reads terrainMaterial for the depth
	 * surface, so that material must already exist.
	 */
	private void initWater()
	{
		this.skyGradient = new ColorGradient();
		this.skyGradient.addColorFrame(new ColorFrame(new Vec3(0.058209f, 0.535822f, 0.779105f).multiply(0.4f), 1f));
		this.skyGradient.addColorFrame(new ColorFrame(new Vec3(0.058209f, 0.535822f, 0.729105f).multiply(0.3f), 0.8f));
		this.skyGradient.addColorFrame(new ColorFrame(new Vec3(0.058209f, 0.535822f, 0.679105f).multiply(0.25f), 0.6f));
		this.skyGradient.addColorFrame(new ColorFrame(new Vec3(0.058209f, 0.535822f, 0.679105f).multiply(0.20f), 0.5f));
		this.skyGradient.addColorFrame(new ColorFrame(new Vec3(0.058209f, 0.535822f, 0.679105f).multiply(0.1f), 0.45f));
		this.skyGradient.addColorFrame(new ColorFrame(new Vec3(0.058209f, 0.535822f, 0.679105f).multiply(0.025f), 0.0f));

		this.sunGradient = new ColorGradient();
		this.sunGradient.addColorFrame(new ColorFrame(new Vec3(0.8f, 0.75f, 0.55f).multiply(1.5f), 1.0f));
		this.sunGradient.addColorFrame(new ColorFrame(new Vec3(0.8f, 0.75f, 0.55f).multiply(1.4f), 0.75f));
		this.sunGradient.addColorFrame(new ColorFrame(new Vec3(0.8f, 0.75f, 0.55f).multiply(1.3f), 0.5625f));
		this.sunGradient.addColorFrame(new ColorFrame(new Vec3(0.6f, 0.5f, 0.2f).multiply(1.5f), 0.5f));
		this.sunGradient.addColorFrame(new ColorFrame(new Vec3(0.5f, 0.5f, 0.5f).multiply(0.25f), 0.45f));

		this.sunGradient.addColorFrame(new ColorFrame(new Vec3(0.5f, 0.5f, 0.5f).multiply(0.01f), 0.0f));

		this.cloudGradient = new ColorGradient();
		this.cloudGradient.addColorFrame(new ColorFrame(new Vec3(1.0f, 1.0f, 1.0f).multiply(1.0f), 1.0f));
		this.cloudGradient.addColorFrame(new ColorFrame(new Vec3(1.0f, 1.0f, 1.0f).multiply(1.0f), 0.6f));
		this.cloudGradient.addColorFrame(new ColorFrame(new Vec3(1.0f, 1.0f, 1.0f).multiply(0.6f), 0.5f));
		this.cloudGradient.addColorFrame(new ColorFrame(new Vec3(1.0f, 1.0f, 1.0f).multiply(0.3f), 0.45f));
		this.cloudGradient.addColorFrame(new ColorFrame(new Vec3(1.0f, 1.0f, 1.0f).multiply(0.1f), 0.35f));
		this.cloudGradient.addColorFrame(new ColorFrame(new Vec3(1.0f, 1.0f, 1.0f).multiply(0.05f), 0.0f));
		
		this.water = new SoldeLio(this.assets, this.getHost().getSceneView().getView());
		{
			Perlin perlin = new Perlin();
			String perlinName = "Perlin";

			ProjectedGrid.USE_THREADING = true;

			Plane plane = new Plane().setFromNormal(Vec3.AXIS_Y, Vec3.ZERO);
			ProjectedGrid grid = new ProjectedGrid(this.water, perlin, plane, new ProjectedGrid.Options());
			this.water.setModule(grid);

			SoldeLio.UNIT_SCALE = 1;

			{
				Stream x = new Stream("/soldelio/Soldelio-" + perlinName + "-" + SoldeLio.UNIT_SCALE + "u.hdx");
				this.water.loadConfig(x);
			}
		}
		
		this.water.create();
		this.water.addDepthSurface(this.terrainMaterial);
	}
	
	/**
	 * Repeats the terrain and material steps of initialize in the same order.
	 */
	private void initTerrain()
	{
		{
			ModelReaderSettings x = new ModelReaderSettings();
			x.stream = new Stream("/wikipedia/Perlin.png");
			x.heightmapGridWidth = 2f;
			x.heightmapGridDepth = x.heightmapGridWidth;
			x.heightmapHeight = 8f;
			x.lighting = LightingMode.PerVertex;

			Transform transform = new Transform();
			transform.setPosition(new Vec3(-75f * x.heightmapGridWidth, -x.heightmapHeight / 2f, -75f * x.heightmapGridDepth));

			AsyncModel model = this.assets.models.use(this.assets, x);
			
			this.terrain = new ModelInstance();
			
			// Once loaded, every geometry of the terrain uses the terrain material.
			this.terrain.onLoad(instance -> {
				Model m = ((ModelInstance) instance).getInternalModelIfLoaded();
				
				for (GeometryData data : Utils.listGeometryDatas(Utils.listMeshes(m, 0, true)))
					data.setMaterialKey(this.terrainMaterial.getKey());
					
				m.setCullBackFace(false, true);
			});

			this.terrain.instanciate(model);

			this.terrain.renderOptions = new RenderOptions();
			this.terrain.renderOptions.setLights(this.lights);
			
			this.terrain.setTransform(transform);

			model.release();
		}

		// Make this material.
		{
			this.terrainMaterial = new Material("terrain", true);
			
			ISurface surface = this.terrainMaterial.getSurface(null);

			{
				Map map = new Map(Map.MapType.Diffuse);
				map.setTexture(this.assets, "/cgtextures/SoilBeach0079_23_S.jpg");
				surface.getMapList().put(map);
			}

			{
				Map map = new Map(Map.MapType.Diffuse2);
				map.setTexture(this.assets, "/cgtextures/DecalsSubtle0024_1_S.png");
				surface.getMapList().put(map);
			}

			{
				TextureParam params = new TextureParam();
				params.setAnisotropicDegree(8f);
				params.setMipmap(true);
				params.setMinFilter(9987); // GL_LINEAR_MIPMAP_LINEAR

				for (Map map : surface.getMapList())
				{
					this.assets.readTexture(map.getTexture(), params);
				}
			}

			// Initialize the surface's shader.
			{
				MaterialShader shader = new MaterialShader(this.assets, this.terrainMaterial.getName());
				WorldScene.buildTerrainShader(shader);
				surface.setShader(shader);
			}

			this.assets.materials.add(this.terrainMaterial);
		}
	}
	
	/**
	 * Builds the terrain's fragment color from world position, two tiled textures and per-pixel
	 * lighting, then compiles it into the given shader.
	 */
	private static void buildTerrainShader(MaterialShader shader)
	{
		VertexPosition position = new VertexPosition();
		FieldGetter swizzle = new FieldGetter(position, "xz");
		// uv = position.xz / 750; uv1 = uv * 100 repeats the Diffuse texture every 7.5 units, and
		// uv2 = uv * 30 repeats Diffuse2 every 25 units, so x = 150 gives 20 and 6.
		GraphNode multiply = MathFunction.multiply.create(swizzle, new ConstantFloat(1f / 750f));
		GraphNode uv1 = MathFunction.multiply.create(multiply, new ConstantFloat(100f));
		GraphNode uv2 = MathFunction.multiply.create(multiply, new ConstantFloat(30f));
		
		Texture2d textureSampler1 = new Texture2d(Map.MapType.Diffuse, uv1);
		FieldGetter tsampler1 = new FieldGetter(textureSampler1, "rgb");

		Texture2d textureSampler2 = new Texture2d(Map.MapType.Diffuse2, uv2);
		// Only the alpha of the second texture is used, as a mask.
		FieldGetter tsampler2 = new FieldGetter(textureSampler2, "a");
		GraphNode tsampler2Limit = MathFunction.multiply.create(tsampler2, new ConstantFloat(1f / 4f));
		GraphNode tsampler1Limit = MathFunction.subtract.create(new ConstantFloat(1), tsampler2Limit);
		// diffuse = rgb * (1 - a / 4), so a mask of 1 darkens the soil to 75% and a mask of 0
		// leaves it unchanged.
		GraphNode diffuseMix = MathFunction.multiply.create(tsampler1, tsampler1Limit);

		GraphNode tsampler2Inv = MathFunction.subtract.create(new ConstantFloat(1), tsampler2);
		// specular = length(rgb) * (1 - a); for rgb (0.5, 0.5, 0.5) and a = 0.5 this is about
		// 0.866 * 0.5 ≈ 0.433.
		GraphNode specularIntensity = MathFunction.multiply.create(MathFunction.length.create(tsampler1), tsampler2Inv);
		
		PerPixelLighting lighting = new PerPixelLighting();
		lighting.connect(0, new PixelNormal());
		// Input 0 takes the pixel normal and input 1 the specular intensity computed above.
		lighting.connect(1, specularIntensity);
		lighting.setAmbient(true);
		lighting.setSpecular(true);
		
		// The lit result scales the masked diffuse color to give the final color.
		GraphNode output = MathFunction.multiply.create(diffuseMix, lighting);
		
		MaterialGraph graph = new MaterialGraph();
		graph.setFragColor(output);
		
		new com.ixledex.material.graph.compiler.Compiler(graph).compile(shader);
	}

	/**
	 * Advances the water first and then the sky, using the same time value.
	 */
	public final void update(IGLApi api, float time)
	{
		water.update(time);
		sky.update(api, time);
	}

	/**
	 * Refreshes water and sky for the current view, then derives sun position, colors and light 0
	 * from the controller's sun direction; it needs initialize to have built the gradients.
	 */
	public final void updateLighting(IGLApi api, View currView)
	{
		water.updateView();
		sky.updateView(api, currView);

		// Camera position, taken from the look-at position of the view's modelview matrix.
		Vec3 camPos = currView.modelview.getMatrix().getLookAtPosition(new Vec3());
		Vec3 sunDirection = new Vec3();
		sky.getController().getSunDirection(sunDirection);
		// Negated in place, so every later use sees the reversed direction.
		sunDirection.multiply(-1);
		
		Vec3 sunPosition = new Vec3();
		float dome_radius = sky.getSkydomeRadius(currView);
		// Offsets the camera position along the negated direction by -dome_radius; the two
		// negations cancel, so the point lies toward the controller's own direction at the dome
		// radius.
		sunPosition.addScale(camPos, sunDirection, -dome_radius);
		this.water.setSunPosition(sunPosition);

		Vec3 sunColor = new Vec3();
		Vec3 waterColor = new Vec3();
		Vec3 cloudsColor = new Vec3();

		// For a unit direction, -sunDirection.y is the controller's y, so y = 1 gives key 1, y = 0
		// gives 0.5, and y = -1 gives 0.
		float timeSize = (-sunDirection.y + 1) / 2;
		this.sunGradient.getColor(sunColor, timeSize);
		// The sky gradient supplies the water color.
		this.skyGradient.getColor(waterColor, timeSize);
		this.cloudGradient.getColor(cloudsColor, timeSize);

		// Set water colors
		this.water.setWaterColor(waterColor);
		this.water.setSunColor(sunColor);

		Light light = this.lights.getLight(0);
		// w = 0 makes this a directional light; negating again restores the controller's
		// direction.
		light.setPositionOrDirection(new Vec4(-sunDirection.x, -sunDirection.y, -sunDirection.z, 0));
		// Fixed dim ambient, diffuse from the cloud ramp and specular from the sun ramp.
		light.setAmbient(new Color3(0.1f, 0.1f, 0.1f));
		light.setDiffuse(new Color3(cloudsColor.x, cloudsColor.y, cloudsColor.z));
		light.setSpecular(new Color3(sunColor.x, sunColor.y, sunColor.z));
	}
	
	/**
	 * Frees sky and water before the asset manager they were created with.
	 */
	@Subscribes(eventType = GlApiHolder.class)
	public final void destroy(IGLApi api)
	{
		this.sky.destroy(api);
		this.water.destroy(api);
		this.assets.destroy(api);
	}
}
