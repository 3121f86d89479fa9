// Stand-in for the engine's com.ixledex.effects.soldelio.SoldeLio: SoldeLio water (a port of Hydrax): its settings
// (Hydrax defaults), components, geometry module and view, read from and kept as data. loadConfig reads a Hydrax
// .hdx configuration ("[<type>]Key=Value" lines, '#' comments, vectors as "x" separated numbers, components as
// "Sun|Foam|..."). Its component set and depth surfaces are handed on to its material manager (the program's
// SoldeLioMaterialManager), which builds the water materials with the components' shader defines, as Hydrax does.
// Nothing is simulated or drawn.
package com.ixledex.effects.soldelio;

import com.ixledex.camera.View;
import com.ixledex.effects.utils.ISurfaceRenderable;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.material.Material;
import com.ixledex.material.Surface;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.IGLApi;
import com.ixledex.pipeline.Pipeline;
import com.ixledex.util.Array;
import soldelio.water.SoldeLioMaterialManager;
import soldelio.water.WaterRenderer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class SoldeLio
{
    /** World units per metre the configuration files are made for (part of their names). */
    public static int UNIT_SCALE = 1;

    public final AssetManager assetManager;
    public final View view;
    public final WaterRenderer renderer;
    /** The camera of the last view update (a copy of the view's modelview matrix). */
    public final View cameraMatrix = new View();
    /** The water plane position. */
    public final Vec3 position = new Vec3();
    /** The water plane position used by the render passes (follows position at each view update). */
    public final Vec3 waterPosition = new Vec3();
    /** The water's materials and their per-pass uniforms. */
    public final SoldeLioMaterialManager uniforms = new SoldeLioMaterialManager(this);
    /** Draws the environment (sky...) into the render passes; draws nothing until set. */
    public ISurfaceRenderable sky = (renderer, passName) -> {};
    /** The water's node. */
    public final WaterNode sunModel;

    /** The water's node: its model (no transform: at the origin) and the settings its foam follows. */
    public class WaterNode
    {
        public final FoamSettings foamSettings = new FoamSettings();
        public final Model sunNode;

        WaterNode(AssetManager assets)
        {
            sunNode = new Model(assets);
        }

        /** A view position into the water's space (relative to the water position). */
        public Vec3 toWorld(Vec3 in, Vec3 out)
        {
            return out.subtract(in, waterPosition);
        }
    }

    public static class FoamSettings
    {
        /** The geometry's wave strength, which bounds the foam. */
        public float meshStrength;
    }

    private Module module;
    private SoldeLioComponent components = SoldeLioComponent.NONE;
    private final Array<Material> depthSurfaces = new Array<>();
    private boolean created;
    private boolean underwater;

    private float planesError;
    private float fullReflectionDistance = 99999997952f;
    private float globalTransparency = 0.05f;
    private float normalDistortion = 0.09f;
    private final Vec3 waterColor = new Vec3(0, 0.1f, 0.172f);
    private float underwaterCameraSwitchDelta = 0.1f;
    private final Vec3 sunPosition = new Vec3(5000, 3000, 1);
    private float sunStrength = 1.75f;
    private float sunArea = 150;
    private final Vec3 sunColor = new Vec3(1, 0.75f, 0.25f);
    private float foamMaxDistance = 75000000;
    private float foamScale = 0.0075f;
    private float foamStart;
    private float foamTransparency = 1;
    private float depthLimit;
    private float distLimit = 80;
    private float smoothPower = 30;
    private float causticsScale = 20;
    private float causticsPower = 15;
    private float causticsEnd = 0.55f;
    private final Vec3 godRaysExposure = new Vec3(0.76f, 2.46f, 2.29f);
    private float godRaysIntensity = 0.015f;

    public SoldeLio(AssetManager assetManager, View view)
    {
        this.assetManager = assetManager;
        this.view = view;
        renderer = new WaterRenderer(this);
        sunModel = new WaterNode(assetManager);
    }

    /** Builds the water materials for the current components. */
    public void create()
    {
        created = true;
        uniforms.setComponents(components);
    }

    public boolean isCreated()
    {
        return created;
    }

    public void destroy(IGLApi api)
    {
        created = false;
        uniforms.reset();
    }

    public Module getModule()
    {
        return module;
    }

    public void setModule(Module module)
    {
        this.module = module;
    }

    /**
     * Materials whose surfaces are drawn into the depth map: the material gets a "SoldeLioDepth" surface, which the
     * material manager gives the depth shader (now if the water is created, else at create).
     */
    public void addDepthSurface(Material material)
    {
        depthSurfaces.add(material);
        Surface surface = new Surface();
        material.addSurface("SoldeLioDepth", surface);
        uniforms.depthSurface = surface;
        if (created) uniforms.applyDepthShader(surface);
    }

    public Array<Material> getDepthSurfaces()
    {
        return depthSurfaces;
    }

    // Components

    public static boolean hasComponent(SoldeLioComponent components, SoldeLioComponent component)
    {
        return (components.bits & component.bits) == component.bits;
    }

    public boolean isComponent(SoldeLioComponent component)
    {
        return hasComponent(components, component);
    }

    public SoldeLioComponent getComponents()
    {
        return components;
    }

    /** Once created, the materials are rebuilt for the new components. */
    public void setComponents(SoldeLioComponent components)
    {
        this.components = components;
        if (created) uniforms.setComponents(components);
    }

    public void setComponents(List<SoldeLioComponent> components)
    {
        setComponents(SoldeLioComponent.of(components));
    }

    // Frame

    public void update(float timeSinceLastFrame)
    {
        if (module != null) module.update(timeSinceLastFrame);
    }

    /** Takes the view's camera matrix and the water position for this frame. */
    public void updateView()
    {
        cameraMatrix.modelview.getMatrix().set(view.modelview.getMatrix());
        waterPosition.set(position);
        if (module instanceof ProjectedGrid) sunModel.foamSettings.meshStrength = ((ProjectedGrid) module).getOptions().strength;
        Vec3 eye = new Mat4x4(view.modelview.getMatrix()).inverse().getTranslationWorld(new Vec3());
        underwater = isComponent(SoldeLioComponent.UNDERWATER) && eye.y < waterPosition.y - underwaterCameraSwitchDelta;
    }

    /** Whether the camera was under the water at the last view update. */
    public boolean _isCurrentFrameUnderwater()
    {
        return underwater;
    }

    /** Would render the water passes (target drawing the scene into them) and the water; draws nothing. */
    public void render(IGLApi api, ISurfaceRenderable target)
    {
    }

    /** The pipeline command that would render the reflection, refraction and depth maps. */
    public Pipeline.CommandPlugin getPipelinePreparePlugin()
    {
        return (api, sceneView) -> {};
    }

    /** The pipeline command that would render the water surface. */
    public Pipeline.CommandPlugin getPipelineRenderPlugin()
    {
        return (api, sceneView) -> {};
    }

    // Settings

    public float getPlanesError()
    {
        return planesError;
    }

    public void setPlanesError(float planesError)
    {
        this.planesError = planesError;
    }

    public float getFullReflectionDistance()
    {
        return fullReflectionDistance;
    }

    public void setFullReflectionDistance(float distance)
    {
        fullReflectionDistance = distance;
    }

    public float getGlobalTransparency()
    {
        return globalTransparency;
    }

    public void setGlobalTransparency(float transparency)
    {
        globalTransparency = transparency;
    }

    public float getNormalDistortion()
    {
        return normalDistortion;
    }

    public void setNormalDistortion(float distortion)
    {
        normalDistortion = distortion;
    }

    public Vec3 getWaterColor(Vec3 dest)
    {
        return dest.set(waterColor);
    }

    public void setWaterColor(Vec3 color)
    {
        waterColor.set(color);
    }

    public float getUnderwaterCameraSwitchDelta()
    {
        return underwaterCameraSwitchDelta;
    }

    public void setUnderwaterCameraSwitchDelta(float delta)
    {
        underwaterCameraSwitchDelta = delta;
    }

    public Vec3 getSunPosition(Vec3 dest)
    {
        return dest.set(sunPosition);
    }

    public void setSunPosition(Vec3 position)
    {
        sunPosition.set(position);
    }

    public float getSunStrength()
    {
        return sunStrength;
    }

    public void setSunStrength(float strength)
    {
        sunStrength = strength;
    }

    public float getSunArea()
    {
        return sunArea;
    }

    public void setSunArea(float area)
    {
        sunArea = area;
    }

    public Vec3 getSunColor(Vec3 dest)
    {
        return dest.set(sunColor);
    }

    public void setSunColor(Vec3 color)
    {
        sunColor.set(color);
    }

    public float getFoamMaxDistance()
    {
        return foamMaxDistance;
    }

    public void setFoamMaxDistance(float distance)
    {
        foamMaxDistance = distance;
    }

    public float getFoamScale()
    {
        return foamScale;
    }

    public void setFoamScale(float scale)
    {
        foamScale = scale;
    }

    public float getFoamStart()
    {
        return foamStart;
    }

    public void setFoamStart(float start)
    {
        foamStart = start;
    }

    public float getFoamTransparency()
    {
        return foamTransparency;
    }

    public void setFoamTransparency(float transparency)
    {
        foamTransparency = transparency;
    }

    public float getDepthLimit()
    {
        return depthLimit;
    }

    public void setDepthLimit(float limit)
    {
        depthLimit = limit;
    }

    public float getDistLimit()
    {
        return distLimit;
    }

    public void setDistLimit(float limit)
    {
        distLimit = limit;
    }

    public float getSmoothPower()
    {
        return smoothPower;
    }

    public void setSmoothPower(float power)
    {
        smoothPower = power;
    }

    public float getCausticsScale()
    {
        return causticsScale;
    }

    public void setCausticsScale(float scale)
    {
        causticsScale = scale;
    }

    public float getCausticsPower()
    {
        return causticsPower;
    }

    public void setCausticsPower(float power)
    {
        causticsPower = power;
    }

    public float getCausticsEnd()
    {
        return causticsEnd;
    }

    public void setCausticsEnd(float end)
    {
        causticsEnd = end;
    }

    public Vec3 getGodRaysExposure(Vec3 dest)
    {
        return dest.set(godRaysExposure);
    }

    public void setGodRaysExposure(Vec3 exposure)
    {
        godRaysExposure.set(exposure);
    }

    public float getGodRaysIntensity()
    {
        return godRaysIntensity;
    }

    public void setGodRaysIntensity(float intensity)
    {
        godRaysIntensity = intensity;
    }

    // Configuration file

    /** Reads a .hdx configuration into the settings, the module's options and its noise's; false (logged) when it cannot be read. */
    public boolean loadConfig(Stream stream)
    {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(stream.open(), StandardCharsets.UTF_8)))
        {
            String line;
            while ((line = in.readLine()) != null)
            {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                if (line.startsWith("<")) line = line.substring(line.indexOf('>') + 1);
                int eq = line.indexOf('=');
                if (eq > 0) applyConfig(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
            return true;
        } catch (IOException | RuntimeException ex)
        {
            Log.println("Cannot read the SoldeLio configuration " + stream.getPath() + ": " + ex);
            return false;
        }
    }

    private void applyConfig(String key, String value)
    {
        switch (key)
        {
            case "Position": position.set(vec3(value)); break;
            case "PlanesError": planesError = Float.parseFloat(value); break;
            case "FullReflectionDistance": fullReflectionDistance = Float.parseFloat(value); break;
            case "GlobalTransparency": globalTransparency = Float.parseFloat(value); break;
            case "NormalDistortion": normalDistortion = Float.parseFloat(value); break;
            case "WaterColor": waterColor.set(vec3(value)); break;
            case "Components": components = parseComponents(value); break;
            case "SunPosition": sunPosition.set(vec3(value)); break;
            case "SunStrength": sunStrength = Float.parseFloat(value); break;
            case "SunArea": sunArea = Float.parseFloat(value); break;
            case "SunColor": sunColor.set(vec3(value)); break;
            case "FoamMaxDistance": foamMaxDistance = Float.parseFloat(value); break;
            case "FoamScale": foamScale = Float.parseFloat(value); break;
            case "FoamStart": foamStart = Float.parseFloat(value); break;
            case "FoamTransparency": foamTransparency = Float.parseFloat(value); break;
            case "DepthLimit": depthLimit = Float.parseFloat(value); break;
            case "DistLimit": distLimit = Float.parseFloat(value); break;
            case "SmoothPower": smoothPower = Float.parseFloat(value); break;
            case "CausticsScale": causticsScale = Float.parseFloat(value); break;
            case "CausticsPower": causticsPower = Float.parseFloat(value); break;
            case "CausticsEnd": causticsEnd = Float.parseFloat(value); break;
            case "GodRaysExposure": godRaysExposure.set(vec3(value)); break;
            case "GodRaysIntensity": godRaysIntensity = Float.parseFloat(value); break;
            case "UnderwaterCameraSwitchDelta": underwaterCameraSwitchDelta = Float.parseFloat(value); break;
            default: applyModuleConfig(key, value);
        }
    }

    private void applyModuleConfig(String key, String value)
    {
        if (module instanceof ProjectedGrid)
        {
            ProjectedGrid.Options o = ((ProjectedGrid) module).getOptions();
            switch (key)
            {
                case "PG_Complexity": o.complexity = Integer.parseInt(value); return;
                case "PG_Strength": o.strength = Float.parseFloat(value); return;
                case "PG_Elevation": o.elevation = Float.parseFloat(value); return;
                case "PG_Smooth": o.smooth = Boolean.parseBoolean(value); return;
                case "PG_ForceRecalculateGeometry": o.forceRecalculateGeometry = Boolean.parseBoolean(value); return;
                case "PG_ChoppyWaves": o.choppyWaves = Boolean.parseBoolean(value); return;
                case "PG_ChoppyStrength": o.choppyStrength = Float.parseFloat(value); return;
                default:
            }
        }
        Noise noise = module == null ? null : module.getNoise();
        if (noise instanceof Real) noise = ((Real) noise).getPerlinNoise();
        if (noise instanceof Perlin)
        {
            Perlin.Options o = ((Perlin) noise).getOptions();
            switch (key)
            {
                case "Perlin_Octaves": o.octaves = Integer.parseInt(value); break;
                case "Perlin_Scale": o.scale = Float.parseFloat(value); break;
                case "Perlin_Falloff": o.fallOff = Float.parseFloat(value); break;
                case "Perlin_Animspeed": o.animSpeed = Float.parseFloat(value); break;
                case "Perlin_Timemulti": o.timeMultiplier = Float.parseFloat(value); break;
                default:
            }
        } else if (noise instanceof FFT)
        {
            FFT.Options o = ((FFT) noise).getOptions();
            switch (key)
            {
                case "FFT_Resolution": o.resolution = Integer.parseInt(value); break;
                case "FFT_PhysicalResolution": o.physicalResolution = Float.parseFloat(value); break;
                case "FFT_Scale": o.scale = Float.parseFloat(value); break;
                case "FFT_WindDirection":
                {
                    Vec3 v = vec3(value + "x0");
                    o.windDirection.set(v.x, v.y);
                    break;
                }
                case "FFT_AnimationSpeed": o.animationSpeed = Float.parseFloat(value); break;
                case "FFT_KwPower": o.kwPower = Float.parseFloat(value); break;
                case "FFT_Amplitude": o.amplitude = Float.parseFloat(value); break;
                default:
            }
        }
    }

    private static SoldeLioComponent parseComponents(String value)
    {
        int bits = 0;
        for (String name : value.split("\\|"))
            for (SoldeLioComponent c : SoldeLioComponent.ALL)
                if (c.name.equalsIgnoreCase(name.trim())) bits |= c.bits;
        return SoldeLioComponent.of(bits);
    }

    private static Vec3 vec3(String value)
    {
        String[] p = value.split("x");
        return new Vec3(Float.parseFloat(p[0]), Float.parseFloat(p[1]), Float.parseFloat(p[2]));
    }
}
