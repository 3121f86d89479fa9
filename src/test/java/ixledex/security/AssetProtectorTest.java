/*
 * Checks the asset encryption tools on a source folder holding one jmf model, built from a
 * triangle OBJ, and one texture. AssetProtector.main takes source, target, key and a flag, true to
 * encrypt and false to decrypt; the tests read the encrypted model back with and without the key,
 * then decrypt and compare bytes with the sources. AssetSecureProtector instead gives each asset
 * its own key, kept in a private map by path, which the last test reads by reflection to decrypt
 * one copy.
 */
package ixledex.security;

import com.ixledex.io.Stream;
import com.ixledex.model.Model;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.ObjReader;
import com.ixledex.model.reader.bonzai.JmfReader;
import com.ixledex.model.util.Utils;
import com.ixledex.model.writer.ModelWriterSettings;
import com.ixledex.model.writer.bonzai.JmfWriter;
import com.ixledex.texture.TextureIO;
import com.ixledex.texture.TextureWriterParam;
import com.ixledex.texture.format.TextureByte;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class AssetProtectorTest
{
    @TempDir
    Path dir;

    /** A source folder holding one model (read from an OBJ, written as jmf) and one texture. */
    private Path makeAssets() throws Exception
    {
        Path src = dir.resolve("src");
        Files.createDirectories(src);
        Path obj = dir.resolve("tri.obj");
        // One triangle: three vertices and a single face, enough for a model with one mesh.
        Files.writeString(obj, "o tri\nv 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n");
        Model model = new Model(Utils.simpleAssets());
        ModelReaderSettings read = new ModelReaderSettings();
        read.stream = new Stream(obj.toString());
        // Read into a model and then written as jmf, so the source folder holds the engine's own
        // model format.
        new ObjReader().read(model, read);
        ModelWriterSettings write = new ModelWriterSettings();
        write.stream = new Stream(src.resolve("tri.jmf").toString());
        new JmfWriter().write(model, write);
        TextureByte texture = new TextureByte(4, 2, 2, 1);
        texture.setColor(0, 0, 1, 1, 0, 0x80FF0000);
        // Written through the engine's texture writer so the decrypted copy can be compared with
        // it byte for byte.
        TextureIO.get().writeTexture(new TextureWriterParam(new Stream(src.resolve("red.tex").toString())), texture);
        return src;
    }

    private static Model readModel(File file, byte[] key) throws Exception
    {
        ModelReaderSettings read = new ModelReaderSettings();
        read.stream = new Stream(file.getPath());
        // The key goes into the reader settings; the tests pass null, a wrong key or the right
        // one.
        read.key = key;
        Model model = new Model(Utils.simpleAssets());
        new JmfReader().read(model, read);
        return model;
    }

    @Test
    void encryptsWithTheKeyAndDecryptsBackEqual() throws Exception
    {
        Path src = makeAssets();
        String enc = dir.resolve("enc").toString(), dec = dir.resolve("dec").toString();

        // Arguments: source folder, target folder, key, and true to encrypt.
        AssetProtector.main(new String[]{src.toString(), enc, "secret", "true"});
        File encModel = new File(enc, "tri.jmf");
        // Reading fails with no key or a wrong key and gives the one mesh only with the right key.
        assertThrows(Exception.class, () -> readModel(encModel, null), "no key, no model");
        assertThrows(Exception.class, () -> readModel(encModel, "other".getBytes()));
        assertEquals(1, readModel(encModel, "secret".getBytes()).getMeshes().size());
        // The encrypted texture cannot be read by the plain texture reader either.
        assertThrows(Exception.class, () -> TextureIO.get().readTexture(new Stream(enc + "/red.tex")));

        // The same key with false decrypts the encrypted folder.
        AssetProtector.main(new String[]{enc, dec, "secret", "false"});
        // Both files must come back identical to their sources.
        assertArrayEquals(Files.readAllBytes(src.resolve("tri.jmf")), Files.readAllBytes(Path.of(dec, "tri.jmf")));
        assertArrayEquals(Files.readAllBytes(src.resolve("red.tex")), Files.readAllBytes(Path.of(dec, "red.tex")));
    }

    @Test
    void decryptingWithAWrongKeyLeavesNoOutput() throws Exception
    {
        Path src = makeAssets();
        String enc = dir.resolve("enc").toString(), dec = dir.resolve("dec").toString();
        AssetProtector.main(new String[]{src.toString(), enc, "secret", "true"});

        // Decrypting with a wrong key must write neither file.
        AssetProtector.main(new String[]{enc, dec, "wrong", "false"});

        assertFalse(new File(dec, "tri.jmf").exists());
        assertFalse(new File(dec, "red.tex").exists());
    }

    @Test
    @SuppressWarnings("unchecked")
    void secureProtectorGivesEachAssetItsOwnKey() throws Exception
    {
        Path src = makeAssets();
        Files.createDirectories(src.resolve("sub"));
        // A byte-identical copy in a subfolder shows that keys differ per asset even for equal
        // content.
        Files.copy(src.resolve("tri.jmf"), src.resolve("sub/copy.jmf"));
        File dst = dir.resolve("dst").toFile();
        // The target folder is passed for both output arguments.
        AssetSecureProtector protector = new AssetSecureProtector(src.toFile(), dst, dst, "gen.Keys");

        protector.encryptAssets();

        Field field = AssetSecureProtector.class.getDeclaredField("keysByPath");
        field.setAccessible(true);
        // The private map holds the key generated for each asset path.
        Map<String, byte[]> keys = (Map<String, byte[]>) field.get(protector);
        // Three assets: the model, the texture and the copy.
        assertEquals(3, keys.size());
        // Paths are relative to the source folder and start with a slash.
        byte[] first = keys.get("/tri.jmf"), second = keys.get("/sub/copy.jmf");
        assertFalse(java.util.Arrays.equals(first, second));
        // Each key is between 8 and 12 bytes long.
        assertTrue(first.length >= 8 && first.length <= 12);
        assertEquals(1, readModel(new File(dst, "sub/copy.jmf"), second).getMeshes().size());
        // The original's key does not open the copy.
        assertThrows(Exception.class, () -> readModel(new File(dst, "sub/copy.jmf"), first));
    }
}
