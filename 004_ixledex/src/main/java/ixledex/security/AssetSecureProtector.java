/*
 * Command-line tool that walks a source folder and rewrites every file with a "jmf" extension
 * (models) and then every file with a "tex" extension (textures). Each one goes to the same
 * relative location under a destination folder, encrypted with a freshly generated random key.
 * Every key is recorded in keysByPath under its slash-prefixed path relative to the destination.
 * After both passes, generateKeyStore rewrites the bytecode of EmbeddedKeyStore: it replaces
 * placeholder string constants with encoded path and key tables, swaps boxed boolean tests for
 * constants and renames the class. main then loads and instantiates that class as a check.
 * initRandom must run before any key is made, and encryptAssets calls it first.
 */
package ixledex.security;

import app.AsmUtil;
import app.ClassTransformer;
import app.ResourceClassLoader2;

import ixledex.tool.io.FileTimestamps;
import ixledex.tool.io.FileUtils;
import ixledex.tool.io.FileWalker;
import ixledex.tool.io.FileWalker.FileListener;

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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public class AssetSecureProtector
implements Opcodes
{
	
	//=====================================
	//                Main
	//=====================================
	
	
	public static void main(final String[] args)
	{
		final String className = AssetSecureProtector.class.getSimpleName();

		// && binds tighter than ||, so "-help" matters only when three or more arguments are
		// given. For example, two arguments already fail the length test, and "-help x y" fails
		// through the second test.
		if(args.length < 3 || args.length > 0 && args[0].equals("-help"))
		{
			Log.println("Encrypt or decrypt Bonzai Engine JMF/TEX assets.");
			Log.println("Usage: " + className + " <src_dir> <dst_dir> <keystore_classname>");
			System.exit(1);
		}

		Log.println("Utility   " + className);
		Log.println("Author    Alex Sample");
		Log.println("Email     alex.sample@engine.example");
		Log.println("Site      http://engine.example/");
		Log.println("Copyright @ 2013-2019 Alex Sample");
		Log.println("");

		final File srcDirFile = new File(args[0]);
		final File dstDirFile = new File(args[1]);
		final String keyClassName = args[2];

		// The key store class is written to the destination folder
		final AssetSecureProtector encryptor = new AssetSecureProtector(srcDirFile, dstDirFile, dstDirFile, keyClassName);
		final Stream keyStoreStream = encryptor.encryptAssets();
		// The stream returned by encryptAssets points at the written key store class, which the
		// test loads.
		encryptor.testKeyStore(keyStoreStream);
	}
	
	
	//=====================================
	//               Fields
	//=====================================
	
	
	/**
	 * Source folder.
	 */
	private final File srcDirFile;
	
	
	/**
	 * Destination folder.
	 */
	private final File dstDirFile;
	
	
	/**
	 * Destination folder of the key store class.
	 */
	private final File keystoreDirFile;
	
	
	/**
	 * Key store class name.
	 */
	private final String keyClassName;
	
	
	/**
	 * Generate the keys.
	 */
	private SecureRandom rand;
	
	
	/**
	 * Generated keys by asset path.
	 */
	private final HashMap<String, byte[]> keysByPath;
	
	
	//=====================================
	//              Constructor
	//=====================================

	
	/**
	 * Constructor.
	 */
	public AssetSecureProtector(final File srcDirFile, final File dstDirFile, final File keystoreDirFile, final String keyClassName)
	{
		this.srcDirFile = srcDirFile;
		this.dstDirFile = dstDirFile;
		this.keystoreDirFile = keystoreDirFile;
		this.keyClassName = keyClassName;
		this.keysByPath = new HashMap<>();
	}
	
	//==========================================
	//                  Logic
	//==========================================
	
	
	public final Stream encryptAssets()
	{
		initRandom();

		Log.print("Encrypting models:");
		// The walker's task is run in place, so the model pass finishes before the texture pass
		// starts.
		new FileWalker(srcDirFile.toPath(), new FileListener()
		{
			private int count = 0;

			@Override
			public void onFile(final Path path, final String relpath)
			throws Exception
			{
				final String filename = FileUtils.getFileName(path);
				final String ext = new Stream(filename).getExtension();
				if(ext.equalsIgnoreCase("jmf"))
				{
					// The source's relative subfolder is kept under the destination folder.
					final File destfile = new File(new File(dstDirFile.getPath(), relpath), filename);
					try
					{
						encryptModel(path.toFile(), destfile);
						// The output takes the source file's timestamp.
						destfile.setLastModified(FileTimestamps.getTimestamp(path));
					}
					catch(final Exception e)
					{
						// A failed file is removed so that no partly written output remains, and
						// the exception is then passed back to the walker.
						destfile.delete();
						throw e;
					}
					
					// Only files written without error are counted.
					count++;
				}
			}

			@Override
			public void onFinished()
			{
				Log.println(" " + count + " done.");
			}
		})
		.getTask()
		.run()
		;

		Log.print("Encrypting textures:");
		new FileWalker(srcDirFile.toPath(), new FileListener()
		{
			private int count = 0;

			@Override
			public void onFile(final Path path, final String relpath)
			throws Exception
			{
				final String filename = FileUtils.getFileName(path);
				final String ext = new Stream(filename).getExtension();
				if(ext.equalsIgnoreCase("tex"))
				{
					final File destfile = new File(new File(dstDirFile.getPath(), relpath), filename);
					try
					{
						encryptTexture(path.toFile(), destfile);
						destfile.setLastModified(FileTimestamps.getTimestamp(path));
					}
					catch(final Exception e)
					{
						destfile.delete();
						throw e;
					}
					
					count++;
				}
			}

			@Override
			public void onFinished()
			{
				Log.println(" " + count + " done.");
			}
		})
		.getTask()
		.run()
		;

		Log.print("Generating key store:");
		// This runs after both passes because the key store embeds every key gathered in
		// keysByPath.
		final Stream stream = generateKeyStore();
		Log.println(" ok.");
		
		return stream;
	}
	
	
	private void testKeyStore(final Stream keyStoreStream)
	{
		Log.print("Testing key store:");
		
		// These class folders are resolved against the working directory and are handed to the
		// loader next to the generated class.
		final File[] clsdirs = new File[]{
			new File("..\\bonzaiengine-core-graphic\\bin"),
			new File("..\\bonzaiengine-core-model\\bin"),
		};
		runKeyTest(clsdirs, keyClassName, keyStoreStream);

		Log.println(" ok.");
	}
	
	
	private void encryptTexture(final File source, final File destination)
	throws Exception
	{
		final Stream srcStream = new Stream(source.getPath());
		final Stream dstStream = new Stream(destination.getPath());
		
		final TextureIO textureIO = TextureIO.get();
		final ITexture texture = textureIO.readTexture(srcStream);
		final TextureWriterParam param = new TextureWriterParam(dstStream);
		// The key is registered under the destination path. DDS format and swizzling are copied
		// from the source texture so that the rewrite keeps them.
		param.encryptionKey = generateKey(dstStream);
		param.ddsFormat = TextureUtils.getFormat(texture);
		param.ddsSwizzling = TextureUtils.getSwizzling(texture);
		textureIO.writeTexture(param, texture);
	}
	
	
	private void encryptModel(final File source, final File destination)
	throws Exception
	{
		final Stream srcStream = new Stream(source.getPath());
		final Stream dstStream = new Stream(destination.getPath());

		final JmfReader jmfReader = new JmfReader();
		final JmfWriter jmfWriter = new JmfWriter();

		final ModelReaderSettings read = new ModelReaderSettings();
		read.stream = srcStream;

		final Model model = new Model(Utils.simpleAssets());
		jmfReader.read(model, read);

		final ModelWriterSettings write = new ModelWriterSettings();
		write.stream = dstStream;
		write.key = generateKey(dstStream);
		// Texture writing is set to be ignored. Any texture files still reported in texturesOut
		// are deleted below, leaving textures to the separate texture pass.
		write.setTextureWriterIgnore();
		jmfWriter.write(model, write);
		
		// Delete texture files written
		for(final Stream texstr: write.texturesOut)
		{
			new File(texstr.getPath()).delete();
		}
	}
	
	
	private void initRandom()
	{
		try
		{
			// If the SHA1PRNG algorithm or the SUN provider is unavailable, a RuntimeException
			// stops the tool before any file is written.
			rand = SecureRandom.getInstance("SHA1PRNG", "SUN");
		}
		catch(final Exception e)
		{
			throw new RuntimeException(e);
		}
	}
	
	
	/**
	 * @param source : Destination stream of the asset.
	 * @return The generated key.
	 */
	private byte[] generateKey(final Stream source)
	{
		// nextInt(5) yields 0 to 4, so each key is 8 to 12 random bytes long.
		final byte[] key = new byte[8 + rand.nextInt(5)];
		rand.nextBytes(key);
		
		final Stream relstr = source.relativize(new Stream(dstDirFile.getPath()));
		String relpath = relstr.getPath();
		// Normalises the relative path, e.g. models\a.jmf becomes /models/a.jmf.
		relpath = relpath.replace("\\", "/");
		if(!relpath.startsWith("/"))
		{
			relpath = "/" + relpath;
		}
		keysByPath.put(relpath, key);
		
		return key;
	}
	
	
	/**
	 * Generate key store.
	 */
	private Stream generateKeyStore()
	{
		final String embaddedClassName = EmbeddedKeyStore.class.getName();
		final String resourceName = embaddedClassName.replace(".", "/") + ".class";
		// The template class bytes are read as a classpath resource. Its name is built from the
		// class name with dots turned into slashes plus ".class".
		final Stream srcStream = new Stream(getClass().getClassLoader().getResourceAsStream(resourceName), resourceName);
		// For a key class name such as a.b.Keys the output is a/b/Keys.class under
		// keystoreDirFile.
		final Stream dstStream = new Stream(keystoreDirFile.getPath(), keyClassName.replace(".", "/") + ".class");
		
		new ClassTransformer()
		{
			@Override
			protected final ClassWriter transformClass(final ClassReader cr)
			{
				final ClassNode cn = new ClassNode();
				cr.accept(cn, 0);
				
				// Ctor
				final MethodNode ctor = AsmUtil.findMethod(cn, "<init>", "()V");
				// get
				final MethodNode get = AsmUtil.findMethod(cn, "get", "(Lcom/ixledex/io/Stream;)Ljava/lang/Object;");
				injectKeys(ctor, get);
				
				AsmUtil.renameClass(cn, keyClassName.replace(".", "/"));
				
				// Maxs and frames are recomputed because instructions are inserted into and
				// removed from the template's methods.
				final ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
				cn.accept(cw);
				
				return cw;
			}
		}.transform(srcStream, dstStream);
		
		return dstStream;
	}
	
	
	/**
	 * Inject keys.
	 */
	@SuppressWarnings("null")
	private void injectKeys(final MethodNode ctor, final MethodNode get)
	{
		// Maps a packed (offset, length) of each path within the uncompressed path bytes to a
		// packed (offset, length) of its key within the key buffer.
		final HashMap<Long, Long> _keysBySize = new HashMap<>();

		final ByteArrayOutputStream _assets = new ByteArrayOutputStream();
		int arrmap = 0;
		final ByteArrayOutputStream _keys = new ByteArrayOutputStream();
		int arrkey = 0;

		// Compress assets data
		final DeflaterOutputStream deflater = new DeflaterOutputStream(_assets);
		for(final Map.Entry<String, byte[]> entry: keysByPath.entrySet())
		{
			final String key = entry.getKey();
			final byte[] value = entry.getValue();
			// write asset path
			final byte[] map = key.getBytes();
			try
			{
				deflater.write(map);
			}
			catch(final IOException e)
			{
				throw new RuntimeException(e);
			}
			final int mapsize = map.length;
			// store offset and size of the asset path
			final long mapIndex = packInts(arrmap, mapsize);
			arrmap += mapsize;

			// write key
			try
			{
				_keys.write(value);
			}
			catch(final IOException e)
			{
				throw new RuntimeException(e);
			}
			final int size = value.length;
			// store offset and size of the key
			final long keyIndex = packInts(arrkey, size);
			arrkey += size;

			// HashMap iteration order sets the layout. Offsets stay consistent because both
			// buffers are filled in that same order.
			_keysBySize.put(mapIndex, keyIndex);
		}
		try
		{
			// Closing finishes the deflate stream. Without it, the trailing compressed data would
			// be missing from _assets.
			deflater.close();
		}
		catch(final IOException e)
		{
			throw new RuntimeException(e);
		}

		final byte[] map = _assets.toByteArray();
		final byte[] key = _keys.toByteArray();

		// here, replace the placeholder by the real data

		VarInsnNode astore = (VarInsnNode) AsmUtil.findMethodCall(ctor, "java/io/ByteArrayOutputStream", "toByteArray", "()[B").getNext();

		if(astore.getOpcode() != ASTORE || astore.var != 1)
		{
			throw new RuntimeException("Not ASTORE 1");
		}

		// Split entries whose values all fit in 16 bits from the others
		final HashMap<Integer, Integer> assetsI = new HashMap<>();
		final HashMap<Long, Long> assetsL = new HashMap<>();
		for(final Map.Entry<Long, Long> entry: _keysBySize.entrySet())
		{
			final long key1 = entry.getKey();
			final long val_MB8 = entry.getValue();

			final int k_lwInt = lowInt(key1);
			final int k_hiInt = highInt(key1);
			final int v_lwInt = lowInt(val_MB8);
			final int v_hiInt = highInt(val_MB8);

			if((k_lwInt <= 0xFFFF) && (k_hiInt <= 0xFFFF) && (v_lwInt <= 0xFFFF) && (v_hiInt <= 0xFFFF))
			{
				assetsI.put(Integer.valueOf(packShorts(k_lwInt, k_hiInt)), Integer.valueOf(packShorts(v_lwInt, v_hiInt)));
			}
			else
			{
				assetsL.put(Long.valueOf(key1), Long.valueOf(val_MB8));
			}
		}

		// The cst of the matched LDC instruction is replaced with a string made from the encoded
		// chars.
		AsmUtil.findLdc(ctor, "<placeholder_assets>").cst = new String(encodeBytes(map));
		AsmUtil.findLdc(ctor, "<placeholder_keys>").cst = new String(encodeBytes(key));

		boolean bool = !assetsI.isEmpty();

		// The first Boolean.booleanValue call gets a constant 0 or 1 pushed after it. The
		// instruction before it and the call itself are then removed. The insert is done while the
		// call is still linked, because it is the anchor and also gives access to its predecessor.
		MethodInsnNode insn = AsmUtil.findMethodCall(ctor, "java/lang/Boolean", "booleanValue", "()Z");
		ctor.instructions.insert(insn, AsmUtil.pushInt(bool ? 1 : 0));
		ctor.instructions.remove(insn.getPrevious());
		ctor.instructions.remove(insn);

		// The int placeholders are replaced only when there are int entries; otherwise they stay
		// as they are.
		if(bool)
		{
			final int[] assetsIArr = new int[assetsI.size()];
			final int[] keysIArr = new int[assetsI.size()];
			int i = 0;
			for(final Map.Entry<Integer, Integer> entry: assetsI.entrySet())
			{
				assetsIArr[i] = entry.getKey().intValue();
				keysIArr[i] = entry.getValue().intValue();
				i++;
			}
			AsmUtil.findLdc(ctor, "<placeholder_assetsI>").cst = new String(encodeInts(assetsIArr));
			AsmUtil.findLdc(ctor, "<placeholder_keysI>").cst = new String(encodeInts(keysIArr));
		}

		bool = !assetsL.isEmpty();

		// The previous call was removed, so this lookup finds the next booleanValue call in the
		// constructor.
		insn = AsmUtil.findMethodCall(ctor, "java/lang/Boolean", "booleanValue", "()Z");
		ctor.instructions.insert(insn, AsmUtil.pushInt(bool ? 1 : 0));
		ctor.instructions.remove(insn.getPrevious());
		ctor.instructions.remove(insn);

		if(bool)
		{
			final long[] assetsLarr = new long[assetsL.size()];
			final long[] keysLarr = new long[assetsL.size()];
			int i = 0;
			for(final Map.Entry<Long, Long> entry: assetsL.entrySet())
			{
				assetsLarr[i] = entry.getKey().longValue();
				keysLarr[i] = entry.getValue().longValue();
				i++;
			}
			AsmUtil.findLdc(ctor, "<placeholder_assetsL>").cst = new String(encodeLongs(assetsLarr));
			AsmUtil.findLdc(ctor, "<placeholder_keys>").cst = new String(encodeLongs(keysLarr));
		}

		bool = !assetsL.isEmpty();

		// The first booleanValue call in get is turned into the same constant as the long-table
		// flag.
		insn = AsmUtil.findMethodCall(get, "java/lang/Boolean", "booleanValue", "()Z");
		get.instructions.insert(insn, AsmUtil.pushInt(bool ? 1 : 0));
		get.instructions.remove(insn.getPrevious());
		get.instructions.remove(insn);
	}
	
	
	/**
	 * @param a : Low short.
	 * @param b : Hi short.
	 * @return Packed int from 2 shorts, a = lo, b = hi
	 */
	private int packShorts(final int a, final int b)
	{
		// Example: packShorts(0, 6) = 0 | 6 << 16 = 0x00060000.
		return a & 0xFFFF | (b & 0xFFFF) << 16;
	}
	
	
	/**
	 * @param a : Low int.
	 * @param b : Hi int.
	 * @return Packed long from 2 integers, a = lo, b = hi.
	 */
	private long packInts(final int a, final int b)
	{
		// Masking to 32 bits stops a negative low int from sign-extending into the high half.
		return a & 0xFFFFFFFFL | (b & 0xFFFFFFFFL) << 32;
	}
	
	
	private int lowInt(final long l)
	{
		return (int) l;
	}
	
	
	private int highInt(final long l)
	{
		// The cast keeps only bits 32 to 63, so the arithmetic shift's sign fill is dropped.
		return (int) (l >> 32);
	}
	
	
	// Length in the first 2 chars, then 2 bytes per char
	private char[] encodeBytes(final byte[] bytes)
	{
		// This equals ceil(n / 2) + 2. For example, 5 bytes give 9 / 2 + 1 = 5 chars, that is 2
		// for the length, 2 byte pairs and 1 char for the last byte. An empty array gives only the
		// 2 length chars.
		final char[] chars = new char[(bytes.length + 4) / 2 + (bytes.length + 4) % 2];
		chars[0] = (char) bytes.length;
		chars[1] = (char) (bytes.length >> 16);
		for(int i = 0; i < bytes.length / 2; i++)
		{
			// Bytes are paired little-endian, with the even byte as the low 8 bits.
			chars[i + 2] = (char) ((bytes[2 * i] & 0xFF) | (bytes[2 * i + 1] & 0xFF) << 8);
		}
		if((bytes.length + 4) % 2 != 0)
		{
			// (n + 4) % 2 equals n % 2, so this handles an odd byte count by storing the last byte
			// alone.
			chars[chars.length - 1] = (char) (bytes[bytes.length - 1] & 0xFF);
		}
		return chars;
	}
	
	
	// Length in the first 2 chars, then 2 chars per int
	private char[] encodeInts(final int[] ints)
	{
		// Each int uses two chars, low 16 bits first. For example, 3 ints need 8 chars.
		final char[] chars = new char[ints.length * 2 + 2];
		chars[0] = (char) ints.length;
		chars[1] = (char) (ints.length >> 16);
		for(int i = 0; i < ints.length; i++)
		{
			final int j = ints[i];
			chars[2 * i + 2] = (char) j;
			chars[2 * i + 3] = (char) (j >> 16);
		}
		return chars;
	}

	
	// Length in the first 2 chars, then 4 chars per long
	private char[] encodeLongs(final long[] longs)
	{
		final char[] chars = new char[longs.length * 4 + 2];
		chars[0] = (char) longs.length;
		chars[1] = (char) (longs.length >> 16);
		for(int i = 0; i < longs.length; i++)
		{
			final long j = longs[i];
			// Each long is split into four 16-bit chars from low to high, e.g. 0x0000000600000000
			// becomes 0, 0, 6, 0.
			chars[4 * i + 2] = (char) (int) (j & 0xFFFFL);
			chars[4 * i + 3] = (char) (int) ((j & 0xFFFF0000L) >> 16);
			chars[4 * i + 4] = (char) (int) ((j & 0xFFFF00000000L) >> 32);
			chars[4 * i + 5] = (char) (int) ((j & 0xFFFF000000000000L) >> 48);
		}
		return chars;
	}
	
	
	/**
	 * Load the key store class and instantiate it to test the key store.
	 */
	private void runKeyTest(final File[] clsdirs, final String keyClassName, final Stream keyStoreStream)
	{
		// The loader is given the class folders, the key class name and the generated class
		// stream.
		final ResourceClassLoader2 cl = new ResourceClassLoader2(clsdirs, keyClassName, keyStoreStream);
		final Class<?> keyStoreClass = cl.loadMainClass();

		try
		{
			// Instantiating runs the rewritten constructor. Anything it throws is wrapped in a
			// RuntimeException, which ends main.
			keyStoreClass.newInstance();
		}
		catch(final Throwable e)
		{
			throw new RuntimeException(e);
		}
	}
}
