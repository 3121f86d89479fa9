/*
 * Packs every sprite of a theme into one atlas image and writes a copy of the theme file that
 * points its sprites at that atlas. export reads the theme from srcDir, packs with padding, writes
 * the atlas as theme.png under dstDir, then copies the theme text line by line, replacing the
 * sprite elements with one generated block between marker comments.
 */
package app;

import com.ixledex.io.Stream;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.util.Utils;
import com.ixledex.serialize.ThemeIO;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.TextureIO;
import com.ixledex.texture.TextureWriterParam;
import com.ixledex.ui.Sprite;
import com.ixledex.ui.Theme;
import com.ixledex.util.Array;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Locale;

public final class ThemeExporter {

    /**
     * Written both before and after the generated sprite block.
     */
    private static final String MARKER_COMMENT =
            "\t<!-- " + "DO NOT" + " EDIT: Converted by ThemePacker -->";

    private final String themeFile;
    private final String srcDir;
    private final String dstDir;

    public ThemeExporter(String themeFile, String srcDir, String dstDir) {
        this.themeFile = themeFile;
        this.srcDir = srcDir;
        this.dstDir = dstDir;
        File src = new File(srcDir);
        File dst = new File(dstDir);
        // Rejects a missing source folder and a destination equal to it, so the copied theme
        // cannot overwrite its source.
        if (!src.exists() || src.equals(dst)) {
            throw new IllegalArgumentException("src did not exists or " +
                    "src and dst are the same");
        }
    }

    public final void export() throws IOException {
        AssetManager assets = Utils.simpleAssets();
        // The texture finder searches srcDir so sprite images named in the theme resolve while
        // reading.
        assets.getTextureFinder().addFolder(srcDir);

        Stream themeStream = new Stream(srcDir, themeFile);
        Theme theme = new Theme();
        ThemeIO.read(themeStream, assets, theme);

        Array<Sprite> sprites = new Array<>();
        sprites.addElements(theme.getSprites());

        SpriteAtlasPacker packer = new SpriteAtlasPacker(assets, sprites);
        packer.enablePadding();
        packer.load();

        // The atlas path is the theme file's location plus theme.png, resolved under dstDir.
        String dstUrl = new Stream(themeFile).getLocation() +
                File.separator + "theme.png";
        ITexture atlas = packer.getAtlasTexture();
        TextureWriterParam param =
                new TextureWriterParam(new Stream(dstDir, dstUrl));
        TextureIO.get().writeTexture(param, atlas);

        // Changed while lines are copied, so only a spritePath on a <theme line seen before the
        // first sprite line alters the urls written.
        boolean updateUrl = true;
        try (var reader = new BufferedReader(
                new InputStreamReader(themeStream.open()))) {
            try (var writer = new BufferedWriter(
                    new OutputStreamWriter(new Stream(dstDir, themeFile).openOut()))) {
                boolean spritesWritten = false;
                for (String line; (line = reader.readLine()) != null; ) {
                    String trimmed = line.trim();
                    // copy every line that is not a sprite element unchanged
                    if (!trimmed.startsWith("<sprite")) {
                        if (trimmed.startsWith("<theme") &&
                                line.contains("spritePath")) {
                            // the theme declares a spritePath, so sprite urls stay relative
                            updateUrl = false;
                        }
                        writer.write(line);
                        writer.newLine();
                        continue;
                    }
                    // All original sprite lines are dropped; the first one triggers writing the
                    // whole packed list, once.
                    if (!spritesWritten) {
                        writer.write(MARKER_COMMENT);
                        writer.newLine();
                        for (SpriteAtlasPacker.SpritePlacement placement : packer.getPlacements()) {
                            Sprite sprite = placement.sprite;
                            // The +1 offsets skip one pixel at each placement's top-left. Example:
                            // atlasX 10, sprite width 16, atlas width 256 give u1 = 11/256 ≈ 0.043
                            // and u2 = 27/256 ≈ 0.105.
                            float u1 = (float) (placement.atlasX + 1) / atlas.getWidth();
                            float v1 = (float) (placement.atlasY + 1) / atlas.getHeight();
                            float u2 = (float) (placement.atlasX + 1 + sprite.getWidth()) / atlas.getWidth();
                            float v2 = (float) (placement.atlasY + 1 + sprite.getHeight()) / atlas.getHeight();
                            String spriteElem;
                            if (sprite.hasScale9Border()) {
                                // Locale.ENGLISH keeps '.' as the %f decimal separator; scale9
                                // values are written top, left, bottom, right.
                                spriteElem = String.format(Locale.ENGLISH, "\t<sprite " +
                                                "name=\"%s\" url=\"%s\" size=\"%d;%d\" " +
                                                "area=\"%f;%f;%f;%f\" scale9=\"%d;%d;%d;%d\" />",
                                        theme.getSpriteName(sprite), (updateUrl ? dstUrl
                                                : "theme.png"),
                                        sprite.getWidth(), sprite.getHeight(), u1, v1, u2, v2,
                                        sprite.getScale9Top(), sprite.getScale9Left(),
                                        sprite.getScale9Bottom(), sprite.getScale9Right());
                            } else {
                                spriteElem = String.format(Locale.ENGLISH, "\t<sprite " +
                                                "name=\"%s\" url=\"%s\" size=\"%d;%d\" " +
                                                "area=\"%f;%f;%f;%f\" />",
                                        theme.getSpriteName(sprite), (updateUrl ? dstUrl
                                                : "theme.png"),
                                        sprite.getWidth(), sprite.getHeight(), u1, v1, u2, v2);
                            }
                            writer.write(spriteElem);
                            writer.newLine();
                        }
                        writer.write(MARKER_COMMENT);
                        writer.newLine();
                        spritesWritten = true;
                    }
                }
            }
        }
    }
}
