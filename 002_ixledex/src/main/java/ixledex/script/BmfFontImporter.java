/*
 * BmfFontImporter copies one bitmap font between directories. It reads the page texture
 * fontName_0.tga, copies it into a new TextureByte of the same width and height, and writes it
 * with default compression. Then it copies fontName.fnt unchanged. main runs this for one font
 * name into two different target directories.
 */
package ixledex.script;

import com.ixledex.io.Stream;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.TextureIO;
import com.ixledex.texture.TextureUtils;
import com.ixledex.texture.TextureWriterParam;
import com.ixledex.texture.format.TextureByte;

import java.io.File;
import java.io.IOException;

public class BmfFontImporter implements Runnable {

    private final File sourceDir;
    private final File targetDir;
    private final String fontName;

    public static void main(String[] args) {
        String assetsFonts = "D:\\Assets\\fonts";
        String fontNifty = "D:\\dev\\bonzaiengine\\bonzaiengine-plugin-widget\\src-theme-niftygui\\fonts";
        String fontBe = "D:\\dev\\bonzaiengine\\bonzaiengine-plugin-widget\\src-theme-be\\fonts";

        String fontName = "CourrierNew16";
        // The constructor takes the target first, so the theme font directories are the targets
        // and the assets directory is the source.
        new BmfFontImporter(new File(fontNifty), new File(assetsFonts), fontName).run();
        new BmfFontImporter(new File(fontBe), new File(assetsFonts), fontName).run();

    }


    private BmfFontImporter(File targetDir, File sourceDir, String fontName) {
        this.targetDir = targetDir;
        this.sourceDir = sourceDir;
        this.fontName = fontName;
    }

    @Override
    public final void run() {
        try {
            // The texture is copied first. If it throws, run prints the stack trace and the .fnt
            // file is not copied.
            copyTexture();
            copyFnt();
        } catch(Throwable t) {
            t.printStackTrace();
        }
    }

    private void copyTexture() throws IOException {
        TextureIO textureIO = TextureIO.get();
        ITexture source = textureIO.readTexture(new Stream(new File(sourceDir, fontName+"_0.tga").getPath()));
        ITexture dest = new TextureByte(1, source.getWidth(), source.getHeight(), 1, true, 1, 1);
        // The texture returned by copy is what gets written, not the one created on the previous
        // line.
        dest = TextureUtils.copy(dest, source);
        TextureWriterParam textureWriterParam = new TextureWriterParam(new Stream(new File(targetDir, fontName+"_0.tga").getPath()));
        textureWriterParam.useDefaultCompression = true;
        textureIO.writeTexture(textureWriterParam, dest);
    }

    private void copyFnt() throws IOException {
        Stream.copy(new File(sourceDir, fontName+".fnt"), targetDir);
    }

}
