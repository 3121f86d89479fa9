/*
 * Builds and caches the shader materials that draw the sky: the skydome in HDR or LDR form, with
 * or without a starfield, volumetric clouds with and without lightning, the moon, and lightning
 * bolts. getOrCreateSurface creates a MultiMaterial with one default surface and one pass the
 * first time a material name is requested, sets its shaders, starting uniforms and textures, and
 * keeps it in a map for later calls. selectSkydome reads the lighting mode and starfield flag from
 * the owning SkyX to pick a skydome name. refreshSurface stores that surface, and the setUniform
 * methods write into it, so refreshSurface must run first and again after those options change.
 */
package soldelio.water;

import com.ixledex.effects.skyx.SkyX;
import com.ixledex.effects.utils.MaterialPass;
import com.ixledex.effects.utils.MultiMaterial;
import com.ixledex.effects.utils.MultiSurface;
import com.ixledex.io.Stream;
import com.ixledex.math.Int;
import com.ixledex.math.Percent;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.texture.TextureID;
import com.ixledex.util.Array;
import com.ixledex.util.IValueCopy;

import java.util.HashMap;

/** Управляет материалами для {@link SkyX}.*/
public final class SkyXMaterialManager {
    /**
     * Skydome surface that setUniform writes to. It is null until refreshSurface is first called
     * and does not follow SkyX option changes by itself.
     */
    public MultiSurface skySurface;

    /**
     * Holds one material per name, filled lazily by getOrCreateSurface. A name is added only after
     * its material is fully built, so a throw leaves no entry.
     */
    public final HashMap<SkyX.MaterialName, MultiMaterial> materials;
    public final SkyX skyX;

    /**
     * Extra passes that receive the same uniform values as the skydome when setUniform is asked to
     * apply them to extra passes; nothing in this class adds to it.
     */
    public final Array<MaterialPass> extraPasses;
    public final Int tempInt;
    /**
     * Reused holder for setUniformFloat, so passing a float allocates no new object per call.
     */
    private final Percent tempPercent;

    public SkyXMaterialManager(SkyX skyX) {
        this.skyX = skyX;
        materials = new HashMap<>();

        extraPasses = new Array<>();

        tempInt = new Int();
        tempPercent = new Percent();
    }

    /**
     * Возвращает материал небесного купола для текущих опций.*/
    public MultiSurface selectSkydome() {
        // Picks one of four skydome names from two flags, and any lighting mode other than LM_HDR
        // counts as LDR. For example, HDR with stars enabled gives SkyX_Skydome_STARFIELD_HDR, and
        // LDR without stars gives SkyX_Skydome_LDR. The surface is created on the first request
        // and comes from the cache afterwards.
        boolean is_hdr = ((skyX.getLightingMode() == SkyX.LightingMode.LM_HDR));
        final boolean is_starfield = skyX.isStarfieldEnabled();
        SkyX.MaterialName material_name;

        if (is_starfield) {
            if (is_hdr) material_name = SkyX.MaterialName.SkyX_Skydome_STARFIELD_HDR;
            else material_name = SkyX.MaterialName.SkyX_Skydome_STARFIELD_LDR;
        } else {
            if (is_hdr) material_name = SkyX.MaterialName.SkyX_Skydome_HDR;
            else material_name = SkyX.MaterialName.SkyX_Skydome_LDR;
        }

        return getOrCreateSurface(material_name);
    }

    /**
     * Обновляет необходимый материал для небесного купола. */
    public void refreshSurface() {
        // skySurface is reassigned only here, so this must run before setUniform has any effect
        // and again after the lighting mode or starfield setting changes.
        skySurface = selectSkydome();
    }

    public void setUniformFloat(String name, float v, boolean applyToExtraPasses) {
        // Wraps the float in the shared tempPercent, so every call hands the same instance to the
        // passes, holding the new value.
        setUniform(name, tempPercent.set(v), applyToExtraPasses);
    }

    public <T extends IValueCopy<T>> void setUniform(String name, T v, boolean applyToExtraPasses) {
        // With no skydome selected, the value is dropped silently rather than kept for later.
        if (skySurface == null)  return;

        // Only the first pass of the skydome surface is written; each material built below has
        // exactly one pass.
        skySurface.getPass(0).uniform(name, v);
        if (applyToExtraPasses) {
            for (int i = 0; i < extraPasses.size(); i++)
                extraPasses.get(i).uniform(name, v);
        }
    }

    public MultiSurface getOrCreateSurface(SkyX.MaterialName materialName) {
        // A cached material is returned as is, so the starting uniforms below are set only once
        // per name, and later changes made through its passes persist.
        MultiMaterial mm = materials.get(materialName);
        if (mm != null) {
            return mm.getSurfaceDefault();
        }

        final AssetManager assetManager = skyX.getAssetManager();
        // Alpha blending is used by every case except SkyX_Lightning, which sets AdditiveMax
        // instead.
        final TextureID.AlphaMode blendMode = TextureID.AlphaMode.AlphaBlend;

        // Each case creates the material, its default surface and one pass, then sets shaders and
        // starting values. Names that share a case differ only in shader defines and a few values.
        switch (materialName) {
            case SkyX_Skydome_STARFIELD_HDR:
            case SkyX_Skydome_STARFIELD_LDR:
                mm = new MultiMaterial(assetManager, materialName.name());
                final MaterialPass skydome_pass = mm.createSurfaceDefault().createPass();
                skydome_pass.setBlendMode(blendMode);

                skydome_pass.setVertexShader(new Stream("/skyx/shaders/SkyX_Skydome.vertex"));

                // Both starfield variants compile the same fragment shader with STARFIELD, and the
                // LDR one also adds the LDR define.
                if (materialName == SkyX.MaterialName.SkyX_Skydome_STARFIELD_HDR)
                    skydome_pass.setFragmentShader(new Stream("/skyx/shaders/SkyX_Skydome.fragment"), "STARFIELD");
                else
                    skydome_pass.setFragmentShader(new Stream("/skyx/shaders/SkyX_Skydome.fragment"), "LDR", "STARFIELD");

                skydome_pass.uniform("uLightDir", new Vec3(0, 0, 1));
                skydome_pass.uniform("uCameraPos", new Vec3(0, 1.0001f, 0));
                skydome_pass.uniform("uInvWaveLength", new Vec3(9.473285f, 11.760478f, 26.680214f));
                skydome_pass.uniform("uInnerRadius", 1.0f);
                skydome_pass.uniform("uKrESun", 0.32299995f);
                skydome_pass.uniform("uKmESun", 0.35f);
                skydome_pass.uniform("uKr4PI", 0.085f);
                skydome_pass.uniform("uKm4PI", 0.20088495f);
                skydome_pass.uniform("uScale", 4.0f);
                skydome_pass.uniform("uScaleDepth", 0.125f);
                // 32 equals uScale divided by uScaleDepth (4 / 0.125), so these three values
                // change together.
                skydome_pass.uniform("uScaleOverScaleDepth", 32.0f);
                // The same sample count appears twice, as the int 6 and the float 6.0.
                skydome_pass.uniform("uNumberOfSamples", 6);
                skydome_pass.uniform("uSamples", 6.0f);
                skydome_pass.uniform("uTime", 0.0f);
                skydome_pass.uniform("uG", -0.991f);
                // uG2 is uG squared: -0.991 × -0.991 = 0.982081.
                skydome_pass.uniform("uG2", 0.982081f);
                skydome_pass.uniform("uExposure", 1.0f);
                // The value 0 matches the second argument of the map call for the starfield
                // texture below.
                skydome_pass.uniform("uStarfield", 0);

                skydome_pass.map("/skyx/textures/SkyX_Starfield.png",
                        0, false, false);

                break;

            case SkyX_Skydome_HDR:
            case SkyX_Skydome_LDR:
                // Only HDR versus LDR is decided here. Unlike the starfield variants, these
                // materials set no uTime or uStarfield.
                final boolean is_hdr = (materialName == SkyX.MaterialName.SkyX_Skydome_HDR);
                mm = new MultiMaterial(assetManager, materialName.name());
                final MaterialPass skydome_pass_1 = mm.createSurfaceDefault().createPass();
                skydome_pass_1.setBlendMode(blendMode);

                skydome_pass_1.setVertexShader(new Stream("/skyx/shaders/SkyX_Skydome.vertex"));

                // HDR uses the fragment shader with no defines, and LDR adds the LDR define.
                if (is_hdr)
                    skydome_pass_1.setFragmentShader(new Stream("/skyx/shaders/SkyX_Skydome.fragment"));
                else
                    skydome_pass_1.setFragmentShader(new Stream("/skyx/shaders/SkyX_Skydome.fragment"), "LDR");

                skydome_pass_1.uniform("uLightDir", new Vec3(0, 0, 1));
                // камера чуть выше внутреннего радиуса
                skydome_pass_1.uniform("uCameraPos", new Vec3(0, 1.0001f, 0));
                skydome_pass_1.uniform("uInvWaveLength", new Vec3(9.473285f, 11.760478f, 26.680214f));
                skydome_pass_1.uniform("uInnerRadius", 1.0f);
                skydome_pass_1.uniform("uKrESun", 0.32299995f);
                skydome_pass_1.uniform("uKmESun", 0.35f);
                skydome_pass_1.uniform("uKr4PI", 0.085f);
                skydome_pass_1.uniform("uKm4PI", 0.20088495f);
                skydome_pass_1.uniform("uScale", 4.0f);
                skydome_pass_1.uniform("uScaleDepth", 0.125f);
                skydome_pass_1.uniform("uScaleOverScaleDepth", 32.0f);
                skydome_pass_1.uniform("uNumberOfSamples", 6);
                skydome_pass_1.uniform("uSamples", 6.0f);
                skydome_pass_1.uniform("uG", -0.991f);
                skydome_pass_1.uniform("uG2", 0.982081f);
                // ЛДР использует более высокое значение экспозиции
                skydome_pass_1.uniform("uExposure", is_hdr ? 1.0f : 1.75f);

                break;

            case SkyX_VolClouds:
                mm = new MultiMaterial(assetManager, materialName.name());
                final MaterialPass volClouds_pass = mm.createSurfaceDefault().createPass();
                volClouds_pass.setBlendMode(blendMode);

                volClouds_pass.setVertexShader(new Stream("/skyx/shaders/SkyX_VolClouds.vertex"));

                volClouds_pass.setFragmentShader(
                        new Stream("/skyx/shaders/SkyX_VolClouds.fragment"));

                // Both cloud materials start from these same values. The lightning variant adds
                // three lightning vectors and a lightning color.
                volClouds_pass.uniform("uRadius", 30000.0f);
                volClouds_pass.uniform("uInterpolation", 0.0f);
                volClouds_pass.uniform("uSunDirection", new Vec3(0, 1, 0));
                volClouds_pass.uniform("uSunColor", new Vec3(1, 1, 1));
                volClouds_pass.uniform("uAmbientColor", new Vec3(0.63f, 0.63f, 0.7f));
                volClouds_pass.uniform("uLightResponse", new Vec4(0.25f, 0.2f, 1, 0.1f));
                volClouds_pass.uniform("uAmbientFactors", new Vec4(0.45f, 0.3f, 0.6f, 1));
                volClouds_pass.uniform("uDensity0", 0);
                volClouds_pass.uniform("uDensity1", 1);
                // The value 2 matches the second argument of the map call for the noise texture.
                volClouds_pass.uniform("uNoise", 2);
                volClouds_pass.map("/skyx/textures/Noise.jpg",
                        2, false, true);

                break;

            case SkyX_VolClouds_Lightning:
                mm = new MultiMaterial(assetManager, materialName.name());
                final MaterialPass volCloudsLightning_pass =
                        mm.createSurfaceDefault().createPass();
                volCloudsLightning_pass.setBlendMode(blendMode);

                // Both cloud shaders get the SKYX_LIGHTNINGS define, the only shader difference
                // from SkyX_VolClouds.
                volCloudsLightning_pass.setVertexShader(
                        new Stream("/skyx/shaders/SkyX_VolClouds.vertex")
                        , "SKYX_LIGHTNINGS");

                volCloudsLightning_pass.setFragmentShader(
                        new Stream("/skyx/shaders/SkyX_VolClouds.fragment")
                        , "SKYX_LIGHTNINGS");

                volCloudsLightning_pass.uniform("uRadius", 30000.0f);
                volCloudsLightning_pass.uniform("uInterpolation", 0.0f);
                volCloudsLightning_pass.uniform("uSunDirection", new Vec3(0, 1, 0));
                volCloudsLightning_pass.uniform("uSunColor", new Vec3(1, 1, 1));
                volCloudsLightning_pass.uniform("uAmbientColor", new Vec3(0.63f, 0.63f, 0.7f));
                volCloudsLightning_pass.uniform("uLightResponse", new Vec4(0.25f, 0.2f, 1, 0.1f));
                volCloudsLightning_pass.uniform("uAmbientFactors", new Vec4(0.45f, 0.3f, 0.6f, 1));
                // All three lightning vectors start at zero.
                volCloudsLightning_pass.uniform("uLightning0", new Vec4(0, 0, 0, 0));
                volCloudsLightning_pass.uniform("uLightning1", new Vec4(0, 0, 0, 0));
                volCloudsLightning_pass.uniform("uLightning2", new Vec4(0, 0, 0, 0));
                volCloudsLightning_pass.uniform("uLightningColor", new Vec3(1, 1, 1));
                volCloudsLightning_pass.uniform("uDensity0", 0);
                volCloudsLightning_pass.uniform("uDensity1", 1);
                volCloudsLightning_pass.uniform("uNoise", 2);
                volCloudsLightning_pass.map("/skyx/textures/Noise.jpg",
                        2, false, true);

                break;

            case SkyX_Moon:
                mm = new MultiMaterial(assetManager, materialName.name());
                final MaterialPass lightningMoon_pass =
                        mm.createSurfaceDefault().createPass();
                lightningMoon_pass.setBlendMode(blendMode);

                lightningMoon_pass.setVertexShader(
                        new Stream("/skyx/shaders/SkyX_Moon.vertex"));

                lightningMoon_pass.setFragmentShader(
                        new Stream("/skyx/shaders/SkyX_Moon.fragment"));

                lightningMoon_pass.uniform("uSkydomeCenter", new Vec3(0, 0, 0));
                lightningMoon_pass.uniform("uMoonPhase", new Vec3(0.25f, 0.6f, 1));
                lightningMoon_pass.uniform("uMoonHalo1", new Vec3(0.25f, 0.5f, 1));
                lightningMoon_pass.uniform("uMoonHalo2", new Vec3(0, 0, 0));
                lightningMoon_pass.uniform("uMoonHaloFlip", 0.0f);
                // uMoon 0 and uMoonHalo 1 match the second arguments of the two map calls below.
                lightningMoon_pass.uniform("uMoon", 0);
                lightningMoon_pass.uniform("uMoonHalo", 1);
                lightningMoon_pass.map("/skyx/textures/SkyX_Moon.png",
                        0, true, false);
                lightningMoon_pass.map("/skyx/textures/SkyX_MoonHalo.png",
                        1, true, false);

                break;

            case SkyX_Lightning:
                mm = new MultiMaterial(assetManager, materialName.name());
                final MaterialPass lightning_pass = mm.createSurfaceDefault().createPass();
                // This is the only material using AdditiveMax blending, and it maps no textures,
                // setting only a color.
                lightning_pass.setBlendMode(TextureID.AlphaMode.AdditiveMax);

                lightning_pass.setVertexShader(
                        new Stream("/skyx/shaders/SkyX_Lightning.vertex"));

                lightning_pass.setFragmentShader(
                        new Stream("/skyx/shaders/SkyX_Lightning.fragment"));

                lightning_pass.uniform("uColor", new Vec3(1, 1, 1));
                break;

            default:
                // Any other material name is rejected. Nothing is cached for it, so every request
                // for it throws again.
                throw new IllegalStateException();
        }

        // Cached only after successful construction, so the next request for this name returns
        // this same surface.
        materials.put(materialName, mm);
        return mm.getSurfaceDefault();
    }

}
