// Stand-in for the engine's com.ixledex.texture.TextureParam: how a texture is sampled on the GPU
// (GL target, filters, wraps, mipmaps, anisotropy, LOD bias, alpha test, compression): plain data,
// used by no GPU here.
package com.ixledex.texture;

public class TextureParam
{
    private int target = 0x0DE1;
    private int minFilter = 0x2703;
    private int magFilter = 0x2601;
    private int wrapS = 0x2901;
    private int wrapT = 0x2901;
    private boolean mipmap = true;
    private float anisotropicDegree = 1;
    private float lodBias = 0;
    private int alphaTestThreshold = 128;
    private int compression = 0;
    private int compressionSwizzling = 0;
    private int numChannelBits = 8;

    public int getTarget()
    {
        return target;
    }

    public void setTarget(int target)
    {
        this.target = target;
    }

    public int getMinFilter()
    {
        return minFilter;
    }

    public void setMinFilter(int minFilter)
    {
        this.minFilter = minFilter;
    }

    public int getMagFilter()
    {
        return magFilter;
    }

    public void setMagFilter(int magFilter)
    {
        this.magFilter = magFilter;
    }

    public int getWrapS()
    {
        return wrapS;
    }

    public void setWrapS(int wrapS)
    {
        this.wrapS = wrapS;
    }

    public int getWrapT()
    {
        return wrapT;
    }

    public void setWrapT(int wrapT)
    {
        this.wrapT = wrapT;
    }

    public boolean isMipmap()
    {
        return mipmap;
    }

    public void setMipmap(boolean mipmap)
    {
        this.mipmap = mipmap;
    }

    public float getAnisotropicDegree()
    {
        return anisotropicDegree;
    }

    public void setAnisotropicDegree(float anisotropicDegree)
    {
        this.anisotropicDegree = anisotropicDegree;
    }

    public float getLodBias()
    {
        return lodBias;
    }

    public void setLodBias(float lodBias)
    {
        this.lodBias = lodBias;
    }

    public int getAlphaTestThreshold()
    {
        return alphaTestThreshold;
    }

    public void setAlphaTestThreshold(int alphaTestThreshold)
    {
        this.alphaTestThreshold = alphaTestThreshold;
    }

    public int getCompression()
    {
        return compression;
    }

    public void setCompression(int compression)
    {
        this.compression = compression;
    }

    public int getCompressionSwizzling()
    {
        return compressionSwizzling;
    }

    public void setCompressionSwizzling(int compressionSwizzling)
    {
        this.compressionSwizzling = compressionSwizzling;
    }

    public int getNumChannelBits()
    {
        return numChannelBits;
    }

    public void setNumChannelBits(int numChannelBits)
    {
        this.numChannelBits = numChannelBits;
    }

    public void setAnisotropicDegree(int degree)
    {
        anisotropicDegree = degree;
    }

    public TextureParam set(TextureParam p)
    {
        target = p.target;
        minFilter = p.minFilter;
        magFilter = p.magFilter;
        wrapS = p.wrapS;
        wrapT = p.wrapT;
        mipmap = p.mipmap;
        anisotropicDegree = p.anisotropicDegree;
        lodBias = p.lodBias;
        alphaTestThreshold = p.alphaTestThreshold;
        compression = p.compression;
        compressionSwizzling = p.compressionSwizzling;
        numChannelBits = p.numChannelBits;
        return this;
    }

    public TextureParam copy()
    {
        return new TextureParam().set(this);
    }
}
