package app;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

class ThemeExporterTest
{
    @TempDir
    Path dir;

    private void image(String path, int width, int height, int argb) throws IOException
    {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) image.setRGB(x, y, argb);
        File file = dir.resolve(path).toFile();
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
    }

    @Test
    void packsSpritesIntoOneAtlasAndRewritesTheTheme() throws IOException
    {
        image("src/theme/t/red.png", 16, 8, 0xFFFF0000);
        image("src/theme/t/blue.png", 10, 10, 0xFF0000FF);
        image("src/theme/t/green.png", 4, 4, 0xFF00FF00);
        Files.writeString(dir.resolve("src/theme/t/t.theme.xml"), String.join("\n",
                "<theme name=\"t\">",
                "\t<font name=\"default\" url=\"font.fnt\" />",
                "\t<sprite name=\"red\" url=\"theme/t/red.png\" />",
                "\t<sprite name=\"blue\" url=\"theme/t/blue.png\" scale9=\"1;2;3;4\" />",
                "\t<sprite name=\"green\" url=\"theme/t/green.png\" />",
                "</theme>"));

        new ThemeExporter("theme/t/t.theme.xml", dir + "/src/", dir + "/dst/").export();

        BufferedImage atlas = ImageIO.read(dir.resolve("dst/theme/t/theme.png").toFile());
        List<String> lines = Files.readAllLines(dir.resolve("dst/theme/t/t.theme.xml"));
        assertEquals("\t<font name=\"default\" url=\"font.fnt\" />", lines.get(1));
        assertTrue(lines.get(2).contains("DO NOT EDIT"));
        assertTrue(lines.get(6).contains("DO NOT EDIT"));
        assertEquals("</theme>", lines.get(7));
        Pattern sprite = Pattern.compile("name=\"(\\w+)\" url=\"theme/t/theme.png\" size=\"(\\d+);(\\d+)\" area=\"([\\d.]+);([\\d.]+);.*");
        int[][] boxes = new int[3][];
        for (int i = 0; i < 3; i++)
        {
            Matcher m = sprite.matcher(lines.get(3 + i));
            assertTrue(m.find(), lines.get(3 + i));
            int x = Math.round(Float.parseFloat(m.group(4)) * atlas.getWidth());
            int y = Math.round(Float.parseFloat(m.group(5)) * atlas.getHeight());
            int w = Integer.parseInt(m.group(2)), h = Integer.parseInt(m.group(3));
            int expected = Map.of("red", 0xFFFF0000, "blue", 0xFF0000FF, "green", 0xFF00FF00).get(m.group(1));
            assertEquals(expected, atlas.getRGB(x, y), m.group(1) + " top left");
            assertEquals(expected, atlas.getRGB(x + w - 1, y + h - 1), m.group(1) + " bottom right");
            assertEquals(expected, atlas.getRGB(x - 1, y - 1), m.group(1) + " padding repeats the edge");
            boxes[i] = new int[]{x - 1, y - 1, x + w + 1, y + h + 1};
        }
        assertTrue(lines.stream().anyMatch(l -> l.contains("name=\"blue\"") && l.contains("scale9=\"1;2;3;4\"")));
        for (int i = 0; i < 3; i++)
            for (int j = i + 1; j < 3; j++)
                assertTrue(boxes[i][2] <= boxes[j][0] || boxes[j][2] <= boxes[i][0]
                        || boxes[i][3] <= boxes[j][1] || boxes[j][3] <= boxes[i][1], "padded sprites overlap");
        assertEquals(32, atlas.getWidth(), "the smallest power-of-two atlas that fits");
        assertEquals(32, atlas.getHeight());
    }

    @Test
    void aSpriteOfPartOfItsImageTakesThatPartsPixels() throws IOException
    {
        BufferedImage image = new BufferedImage(16, 8, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 8; y++)
            for (int x = 0; x < 16; x++) image.setRGB(x, y, x < 8 ? 0xFFFF0000 : y < 4 ? 0xFF00FF00 : 0xFF0000FF);
        File file = dir.resolve("src/theme/t/parts.png").toFile();
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
        Files.writeString(dir.resolve("src/theme/t/t.theme.xml"),
                "<theme name=\"t\">\n\t<sprite name=\"corner\" url=\"theme/t/parts.png\" area=\"0.5;0.5;1;1\" />\n</theme>");

        new ThemeExporter("theme/t/t.theme.xml", dir + "/src/", dir + "/dst/").export();

        BufferedImage atlas = ImageIO.read(dir.resolve("dst/theme/t/theme.png").toFile());
        Matcher m = Pattern.compile("size=\"(\\d+);(\\d+)\" area=\"([\\d.]+);([\\d.]+);")
                .matcher(Files.readAllLines(dir.resolve("dst/theme/t/t.theme.xml")).get(2));
        assertTrue(m.find());
        int x0 = Math.round(Float.parseFloat(m.group(3)) * atlas.getWidth()), y0 = Math.round(Float.parseFloat(m.group(4)) * atlas.getHeight());
        for (int y = 0; y < Integer.parseInt(m.group(2)); y++)
            for (int x = 0; x < Integer.parseInt(m.group(1)); x++)
                assertEquals(0xFF0000FF, atlas.getRGB(x0 + x, y0 + y), "the lower right quarter at " + x + "," + y);
    }

    @Test
    void refusesAMissingSourceOrTheSameFolderAsTarget()
    {
        assertThrows(IllegalArgumentException.class, () -> new ThemeExporter("t.xml", dir + "/none", dir + "/dst"));
        assertThrows(IllegalArgumentException.class, () -> new ThemeExporter("t.xml", dir.toString(), dir.toString()));
    }
}
