// Stand-in for the engine's com.ixledex.model.reader.Options: the reader flags, plain data.
package com.ixledex.model.reader;

public class Options
{
    private boolean cullBackFace = true;
    private boolean forceAlphaTest;
    private boolean ignoreBlackMaterialFix;
    private boolean reader3dsSwapPosition;
    private boolean readerDaeFixBadsidedNormals;
    private boolean readerDaeNormals;
    private boolean readerFbxExtractTexture;
    private boolean readerFbxFixSkeleton;
    private boolean readerFbxHighAccuracyDoubleConversion;
    private boolean readerFbxNormals;
    private boolean readerMd3SwapPosition;
    private boolean readerObjMergeSubmeshes;
    private boolean readerObjMultipleSmoothGroups;
    private boolean readerObjNormals = true;
    private boolean twoSided;
    private boolean useDiffuseAlpha;

    public boolean isCullBackFace()
    {
        return cullBackFace;
    }

    public void setCullBackFace(boolean value)
    {
        cullBackFace = value;
    }

    public boolean isForceAlphaTest()
    {
        return forceAlphaTest;
    }

    public void setForceAlphaTest(boolean value)
    {
        forceAlphaTest = value;
    }

    public boolean isIgnoreBlackMaterialFix()
    {
        return ignoreBlackMaterialFix;
    }

    public void setIgnoreBlackMaterialFix(boolean value)
    {
        ignoreBlackMaterialFix = value;
    }

    public boolean isReader3dsSwapPosition()
    {
        return reader3dsSwapPosition;
    }

    public void setReader3dsSwapPosition(boolean value)
    {
        reader3dsSwapPosition = value;
    }

    public boolean isReaderDaeFixBadsidedNormals()
    {
        return readerDaeFixBadsidedNormals;
    }

    public void setReaderDaeFixBadsidedNormals(boolean value)
    {
        readerDaeFixBadsidedNormals = value;
    }

    public boolean isReaderDaeNormals()
    {
        return readerDaeNormals;
    }

    public void setReaderDaeNormals(boolean value)
    {
        readerDaeNormals = value;
    }

    public boolean isReaderFbxExtractTexture()
    {
        return readerFbxExtractTexture;
    }

    public void setReaderFbxExtractTexture(boolean value)
    {
        readerFbxExtractTexture = value;
    }

    public boolean isReaderFbxFixSkeleton()
    {
        return readerFbxFixSkeleton;
    }

    public void setReaderFbxFixSkeleton(boolean value)
    {
        readerFbxFixSkeleton = value;
    }

    public boolean isReaderFbxHighAccuracyDoubleConversion()
    {
        return readerFbxHighAccuracyDoubleConversion;
    }

    public void setReaderFbxHighAccuracyDoubleConversion(boolean value)
    {
        readerFbxHighAccuracyDoubleConversion = value;
    }

    public boolean isReaderFbxNormals()
    {
        return readerFbxNormals;
    }

    public void setReaderFbxNormals(boolean value)
    {
        readerFbxNormals = value;
    }

    public boolean isReaderMd3SwapPosition()
    {
        return readerMd3SwapPosition;
    }

    public void setReaderMd3SwapPosition(boolean value)
    {
        readerMd3SwapPosition = value;
    }

    public boolean isReaderObjMergeSubmeshes()
    {
        return readerObjMergeSubmeshes;
    }

    public void setReaderObjMergeSubmeshes(boolean value)
    {
        readerObjMergeSubmeshes = value;
    }

    public boolean isReaderObjMultipleSmoothGroups()
    {
        return readerObjMultipleSmoothGroups;
    }

    public void setReaderObjMultipleSmoothGroups(boolean value)
    {
        readerObjMultipleSmoothGroups = value;
    }

    public boolean isReaderObjNormals()
    {
        return readerObjNormals;
    }

    public void setReaderObjNormals(boolean value)
    {
        readerObjNormals = value;
    }

    public boolean isTwoSided()
    {
        return twoSided;
    }

    public void setTwoSided(boolean value)
    {
        twoSided = value;
    }

    public boolean isUseDiffuseAlpha()
    {
        return useDiffuseAlpha;
    }

    public void setUseDiffuseAlpha(boolean value)
    {
        useDiffuseAlpha = value;
    }

    public Options copy()
    {
        Options o = new Options();
        o.cullBackFace = cullBackFace;
        o.forceAlphaTest = forceAlphaTest;
        o.ignoreBlackMaterialFix = ignoreBlackMaterialFix;
        o.reader3dsSwapPosition = reader3dsSwapPosition;
        o.readerDaeFixBadsidedNormals = readerDaeFixBadsidedNormals;
        o.readerDaeNormals = readerDaeNormals;
        o.readerFbxExtractTexture = readerFbxExtractTexture;
        o.readerFbxFixSkeleton = readerFbxFixSkeleton;
        o.readerFbxHighAccuracyDoubleConversion = readerFbxHighAccuracyDoubleConversion;
        o.readerFbxNormals = readerFbxNormals;
        o.readerMd3SwapPosition = readerMd3SwapPosition;
        o.readerObjMergeSubmeshes = readerObjMergeSubmeshes;
        o.readerObjMultipleSmoothGroups = readerObjMultipleSmoothGroups;
        o.readerObjNormals = readerObjNormals;
        o.twoSided = twoSided;
        o.useDiffuseAlpha = useDiffuseAlpha;
        return o;
    }
}
