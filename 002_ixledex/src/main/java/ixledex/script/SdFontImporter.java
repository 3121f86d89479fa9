/*
 * SdFontImporter imports one font image and its text descriptor. It reads fontName.png from the
 * source directory and copies it into a same-size TextureByte. It writes the result as
 * fontName.tga in the target with default compression. Then it rewrites fontName.txt into the
 * target so its references name the .tga file. The texture step runs first, and any exception is
 * printed and skips the text step.
 */
package ixledex.script;

import com.ixledex.io.Stream;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.TextureIO;
import com.ixledex.texture.TextureUtils;
import com.ixledex.texture.TextureWriterParam;
import com.ixledex.texture.format.TextureByte;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class SdFontImporter implements Runnable {

    private final File sourceDir;
    private final File targetDir;
    private final String fontName;

    public static void main(String[] args) {
        String fontNifty = "D:\\dev\\bonzaiengine\\bonzaiengine-plugin-widget\\src-theme-niftygui\\fonts";
        String sourceDir = "D:\\dev\\tool\\SDFont\\bin\\Release";
        String fontName = "COUR.TTF_sdf";
        // The first constructor argument is the target directory and the second is the source.
        new SdFontImporter(new File(fontNifty), new File(sourceDir), fontName).run();
    }


    private SdFontImporter(File targetDir, File sourceDir, String fontName) {
        this.targetDir = targetDir;
        this.sourceDir = sourceDir;
        this.fontName = fontName;
    }

    @Override
    public final void run() {
        try {
            copyTexture();
            rewriteTxt();
        } catch(Throwable t) {
            t.printStackTrace();
        }
    }

    private void copyTexture() throws IOException {
        TextureIO textureIO = TextureIO.get();
        ITexture source = textureIO.readTexture(new Stream(new File(sourceDir, fontName+".png").getPath()));
        ITexture dest = new TextureByte(1, source.getWidth(), source.getHeight(), 1, true, 1, 1);
        dest = TextureUtils.copy(dest, source);
        TextureWriterParam textureWriterParam = new TextureWriterParam(new Stream(new File(targetDir, fontName+".tga").getPath()));
        textureWriterParam.useDefaultCompression = true;
        textureIO.writeTexture(textureWriterParam, dest);
    }

    private void rewriteTxt() throws IOException {
        // try-with-resources closes both the reader and the writer, even when a read or write
        // fails midway.
        try (BufferedReader reader = new BufferedReader(new FileReader(new File(sourceDir, fontName+".txt")));
            BufferedWriter writer = new BufferedWriter(new FileWriter(new File(targetDir, fontName+".txt")))) {
            String line;
            String pngStr = fontName+".png";
            String tgaStr = fontName+".tga";
            while((line = reader.readLine()) != null) {
                // replace swaps every literal occurrence, not a regex. For the name COUR.TTF_sdf,
                // "COUR.TTF_sdf.png" becomes "COUR.TTF_sdf.tga", and lines without it pass through
                // unchanged.
                line = line.replace(pngStr, tgaStr);
                writer.write(line);
                // readLine strips line endings, so each line is ended with the platform separator,
                // including a last line that had none.
                writer.newLine();
            }
        }
    }

}
