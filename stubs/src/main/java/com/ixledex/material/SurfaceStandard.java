// Stand-in for the engine's com.ixledex.material.SurfaceStandard: a standard surface (colours,
// shininess, transparency, flags and maps).
package com.ixledex.material;

import com.ixledex.math.Color3;
import com.ixledex.shader.Shader;

public class SurfaceStandard implements ISurface
{
    public final Color3 ambient = new Color3(0.2f, 0.2f, 0.2f);
    public final Color3 diffuse = new Color3(0.8f, 0.8f, 0.8f);
    public final Color3 specular = new Color3(0, 0, 0);
    public final Color3 emission = new Color3(0, 0, 0);
    private final MapList mapList = new MapList();
    private MaterialShader shader;
    private float shininess;
    private float transparency;
    private boolean twoSided;
    private boolean receiveLight = true;
    private boolean forceAlphaTest;
    private boolean useDiffuseAlpha;

    @Override
    public MaterialShader getShader()
    {
        return shader;
    }

    @Override
    public void setShader(MaterialShader shader)
    {
        if (shader != null) shader.reference();
        if (this.shader != null) this.shader.release();
        this.shader = shader;
    }

    @Override
    public MapList getMapList()
    {
        return mapList;
    }

    public float getShininess()
    {
        return shininess;
    }

    public void setShininess(float shininess)
    {
        this.shininess = shininess;
    }

    public float getTransparency()
    {
        return transparency;
    }

    public void setTransparency(float transparency)
    {
        this.transparency = transparency;
    }

    public boolean isTwoSided()
    {
        return twoSided;
    }

    public void setTwoSided(boolean twoSided)
    {
        this.twoSided = twoSided;
    }

    public boolean isReceiveLight()
    {
        return receiveLight;
    }

    public void setReceiveLight(boolean receiveLight)
    {
        this.receiveLight = receiveLight;
    }

    public boolean isForceAlphaTest()
    {
        return forceAlphaTest;
    }

    public void setForceAlphaTest(boolean forceAlphaTest)
    {
        this.forceAlphaTest = forceAlphaTest;
    }

    public boolean isUseDiffuseAlpha()
    {
        return useDiffuseAlpha;
    }

    public void setUseDiffuseAlpha(boolean useDiffuseAlpha)
    {
        this.useDiffuseAlpha = useDiffuseAlpha;
    }

    @Override
    public Shader getSurfaceShader(Object context, int lightCount, int shadowCount)
    {
        if (shader == null) return null;
        surfaceShader = shader.toSurfaceShader(surfaceShader);
        return surfaceShader;
    }

    private Shader surfaceShader;

    public void unreferenceAssets()
    {
        for (Map map : mapList) map.unreferenceAssets();
    }

    public void set(SurfaceStandard src)
    {
        ambient.set(src.ambient);
        diffuse.set(src.diffuse);
        specular.set(src.specular);
        emission.set(src.emission);
        mapList.set(src.mapList);
        setShader(src.shader);
        shininess = src.shininess;
        transparency = src.transparency;
        twoSided = src.twoSided;
        receiveLight = src.receiveLight;
        forceAlphaTest = src.forceAlphaTest;
        useDiffuseAlpha = src.useDiffuseAlpha;
    }

    @Override
    public SurfaceStandard clone()
    {
        SurfaceStandard copy = new SurfaceStandard();
        copy.set(this);
        return copy;
    }
}
