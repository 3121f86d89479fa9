/*
 * Command-line tool that rewrites each .jmf model and .tex texture found directly in a source
 * directory into a target directory, either encrypting it with a given key or decrypting it. run
 * converts all models first, then all textures. In decrypt mode it installs itself as the global
 * key store, returning the same key for any stream, and clears it afterwards. A failed file is
 * logged, its partial output is deleted and the loop continues; successful outputs take the source
 * file's modification time.
 */
package ixledex.security;

import com.ixledex.IxleDex;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.model.Model;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.bonzai.JmfReader;
import com.ixledex.model.util.Utils;
import com.ixledex.model.writer.ModelWriterSettings;
import com.ixledex.model.writer.bonzai.JmfWriter;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.TextureIO;
import com.ixledex.texture.TextureUtils;
import com.ixledex.texture.TextureWriterParam;

import java.io.File;

@Deprecated
public class AssetProtector implements IxleDex.KeyStore, Runnable
{

    private final File sourceDir;

    private final File targetDir;

    private final byte[] key;

    private final boolean encrypt;

    public static void main(final String[] args)
    {

        final String programName = AssetProtector.class.getSimpleName();

        // Prints usage and exits with status 1 when fewer than four arguments are given or the
        // first is -help; && binds tighter than ||, so for example "-help a b c" also stops here.
        if (args.length < 4 || args.length > 0 && args[0].equals("-help"))
        {
            Log.println("Encrypt or decrypt Bonzai Engine JMF/TEX assets.");
            Log.println("Usage: " + programName + " <src_dir> <dst_dir> <key> <encrypt>");
            System.exit(1);
        }
        Log.println("Utility   " + programName);
        Log.println("Author    Alex Sample");
        Log.println("Email     alex.sample@mail.example");
        Log.println("Site      http://tools.example/");
        Log.println("Copyright @ 2013-2019 Alex Sample");
        Log.println("");
        final File srcDir = new File(args[0]);
        final File dstDir = new File(args[1]);
        // The key is the raw bytes of the third argument in the platform default charset.
        final byte[] key = args[2].getBytes();
        // Anything other than a case-insensitive "true" means decrypt; for example, "yes" gives
        // false.
        final boolean encrypt = Boolean.parseBoolean(args[3]);
        new AssetProtector(srcDir, dstDir, key, encrypt).run();
    }

    private AssetProtector(final File srcDir, final File dstDir, final byte[] key, final boolean encrypt)
    {
        this.sourceDir = srcDir;
        this.targetDir = dstDir;
        this.key = key;
        this.encrypt = encrypt;
    }

    @Override
    public Object get(final Stream key)
    {
        // Ignores the stream and returns the single command-line key for every request.
        return this.key;
    }

    @Override
    public void run()
    {
        // Only decryption needs the key store; encryption passes the key directly to the writers.
        if (!encrypt)
        {
            IxleDex.get().setKeyStore(this);
        }
        final File[] srcFiles = sourceDir.listFiles();
        for (final File srcFile : srcFiles)
        {
            final String srcName = srcFile.getName();
            final Stream srcPath = new Stream(srcName);
            // The extension match is case-insensitive, so A.JMF is converted too.
            if (srcPath.getExtension().equalsIgnoreCase("jmf"))
            {
                final File dstFile = new File(targetDir.getPath(), srcName);
                try
                {
                    convertModel(srcFile, dstFile);
                    dstFile.setLastModified(srcFile.lastModified());
                }
                catch (final Throwable t)
                {
                    Log.printStack(t);
                    // A failed conversion deletes any partial output and moves on to the next
                    // file.
                    dstFile.delete();
                }
            }
        }
        // Textures are converted in a second pass after all models. convertModel deletes the
        // texture files its writer emits, so a .tex output written here cannot be removed by a
        // later model conversion.
        for (final File srcFile : srcFiles)
        {
            final String srcName = srcFile.getName();
            final Stream srcPath = new Stream(srcName);
            if (srcPath.getExtension().equalsIgnoreCase("tex"))
            {
                final File dstFile = new File(targetDir.getPath(), srcName);
                try
                {
                    convertTexture(srcFile, dstFile);
                    dstFile.setLastModified(srcFile.lastModified());
                }
                catch (final Throwable t)
                {
                    Log.printStack(t);
                    dstFile.delete();
                }
            }
        }
        if (!encrypt)
        {
            IxleDex.get().setKeyStore(null);
        }
    }

    private void convertTexture(final File srcFile, final File dstFile) throws Throwable
    {
        final Stream srcPath = new Stream(srcFile.getPath());
        final Stream dstPath = new Stream(dstFile.getPath());
        final TextureIO texIO = TextureIO.get();
        final ITexture tex = texIO.readTexture(srcPath);
        final TextureWriterParam twp = new TextureWriterParam(dstPath);
        // Only encryption gives the writer a key; in decrypt mode, reading relies on the key store
        // that run installed, and the writer gets no key.
        twp.encryptionKey = encrypt ? key : null;
        // Format and swizzling are copied from the read texture, so the rewritten file keeps the
        // same DDS layout.
        twp.ddsFormat = TextureUtils.getFormat(tex);
        twp.ddsSwizzling = TextureUtils.getSwizzling(tex);
        texIO.writeTexture(twp, tex);
    }

    private void convertModel(final File srcFile, final File dstFile) throws Throwable
    {
        final Stream srcPath = new Stream(srcFile.getPath());
        final Stream dstPath = new Stream(dstFile.getPath());
        final JmfReader reader = new JmfReader();
        final JmfWriter writer = new JmfWriter();
        final ModelReaderSettings inp = new ModelReaderSettings();
        inp.stream = srcPath;
        // Reader and writer keys are opposites: decrypting reads with the key and writes without
        // it, and encrypting does the reverse.
        inp.key = encrypt ? null : key;
        final Model model = new Model(Utils.simpleAssets());
        reader.read(model, inp);
        final ModelWriterSettings out = new ModelWriterSettings();
        out.stream = dstPath;
        out.key = encrypt ? key : null;
        writer.write(model, out);
        // Texture files that the model writer reports as written are deleted, so textures come
        // only from the .tex pass.
        for (final Stream texFile : out.texturesOut)
        {
            new File(texFile.getPath()).delete();
        }
    }

}
