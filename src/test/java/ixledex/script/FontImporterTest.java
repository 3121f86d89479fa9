/*
 * Runs the two font importers on files made in a temporary folder and checks their output.
 * importer builds either one through its private constructor from target folder, source folder and
 * font name, and the test calls run directly; image writes a small source picture with one partly
 * transparent pixel. The signed distance font test expects a one-channel TGA holding that pixel's
 * alpha and a descriptor whose page file now names the TGA; the bitmap test expects a gray page
 * and the fnt copied as is.
 */
package ixledex.script;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class FontImporterTest
{
    @TempDir
    Path dir;

    private static Runnable importer(Class<? extends Runnable> type, Path target, Path source, String font) throws Exception
    {
        // The constructors take target, source and font name as Files and are not public, so
        // reflection makes them accessible.
        Constructor<? extends Runnable> constructor = type.getDeclaredConstructor(File.class, File.class, String.class);
        constructor.setAccessible(true);
        return constructor.newInstance(target.toFile(), source.toFile(), font);
    }

    private static void image(File file, String format) throws Exception
    {
        BufferedImage image = new BufferedImage(16, 8, BufferedImage.TYPE_INT_ARGB);
        // Only this pixel is nonzero; its alpha byte is 0xC8, the value the SDF test expects in
        // the gray output.
        image.setRGB(1, 1, 0xC8FFFFFF);
        // ImageIO.write returns false when it has no writer for the format, so the assertion fails
        // early instead of leaving no source file.
        assertTrue(ImageIO.write(image, format, file));
    }

    @Test
    void signedDistanceFontBecomesTgaWithItsDescriptorRewritten() throws Exception
    {
        Path source = Files.createDirectories(dir.resolve("src")), target = Files.createDirectories(dir.resolve("dst"));
        image(source.resolve("COUR.TTF_sdf.png").toFile(), "png");
        // The descriptor's page line names the PNG, which the importer must rename to the TGA
        // while keeping the other lines.
        Files.writeString(source.resolve("COUR.TTF_sdf.txt"), "info face=Courier\npage id=0 file=\"COUR.TTF_sdf.png\"\nchar id=65\n");

        importer(SdFontImporter.class, target, source, "COUR.TTF_sdf").run();

        BufferedImage tga = ImageIO.read(target.resolve("COUR.TTF_sdf.tga").toFile());
        assertEquals(BufferedImage.TYPE_BYTE_GRAY, tga.getType());
        assertEquals(0xC8, tga.getRaster().getSample(1, 1, 0), "the alpha becomes the one channel");
        assertEquals("info face=Courier\npage id=0 file=\"COUR.TTF_sdf.tga\"\nchar id=65\n",
                Files.readString(target.resolve("COUR.TTF_sdf.txt")).replace(System.lineSeparator(), "\n"));
    }

    @Test
    void bitmapFontPageIsConvertedAndItsFntCopied() throws Exception
    {
        Path source = Files.createDirectories(dir.resolve("src")), target = Files.createDirectories(dir.resolve("dst"));
        image(source.resolve("Courrier_0.tga").toFile(), "tga");
        Files.writeString(source.resolve("Courrier.fnt"), "page id=0 file=\"Courrier_0.tga\"\n");

        importer(BmfFontImporter.class, target, source, "Courrier").run();

        BufferedImage tga = ImageIO.read(target.resolve("Courrier_0.tga").toFile());
        assertEquals(BufferedImage.TYPE_BYTE_GRAY, tga.getType());
        // Compared without normalizing, since this fnt, whose page already names a TGA, is
        // expected unchanged.
        assertEquals("page id=0 file=\"Courrier_0.tga\"\n", Files.readString(target.resolve("Courrier.fnt")));
    }
}
