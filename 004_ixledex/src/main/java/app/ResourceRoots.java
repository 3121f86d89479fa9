/*
 * Keeps a set of root directories and jar files and resolves one path against them, returning the
 * first hit as a URL or as bytes. Roots are searched in insertion order, duplicate roots are
 * stored once, and the copy-on-write set lets roots be added while a lookup is iterating. A root
 * that is neither a directory nor a file named *.jar is passed over. A failure while reading one
 * root is swallowed and the search moves on to the next root.
 */
package app;

import com.ixledex.io.Stream;
import com.ixledex.math.MathFunc;
import ixledex.tool.io.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

public final class ResourceRoots {
	private final CopyOnWriteArraySet<File> roots;

	public ResourceRoots() {
		this.roots = new CopyOnWriteArraySet<>();
	}

	private void registerRoot(File root) {
		this.roots.add(root);
	}

	public final void addRoot(File root) {
		this.roots.add(root);
	}
	
	final URL findUrl(String path) {
		for(final File root : this.roots) {
			URL url = null;
			// In a directory root the path is resolved as a child file of that root, and only a
			// file that exists counts.
			if(root.isDirectory()) {
				final File file = new File(root, path);
				if(file.exists()) {
					try {
						url = file.toURI().toURL();
					} catch(MalformedURLException ignored) {
					}
				}
			} else if(root.getName().toLowerCase().endsWith(".jar")) {
				// The .jar test ignores case, so "LIB.JAR" also qualifies.
				url = findUrlInJar(root, path);
			}
			if(url != null)
				return url;
		}
		return null;
	}
	
	private static URL findUrlInJar(File jarFile, String path) {
		try {
			try(final JarInputStream jarInput = new JarInputStream(new FileInputStream(jarFile))) {
				JarEntry entry;
				while((entry = jarInput.getNextJarEntry()) != null) {
					if(!entry.isDirectory() && toEntryName(path).equals(entry.getName())) {
						try {
							return new URL("jar:" + jarFile.toURI().toURL() + "!/" + entry.getName());
						} catch(MalformedURLException ignored) {
						}
					}
				}
			}
		} catch(Throwable error) {
		}
		return null;
	}
	
	final byte[] readBytes(String path) {
		for(final File root : this.roots) {
			byte[] bs = null;
			if(root.isDirectory()) {
				final File file = new File(root, path);
				if(file.exists()) {
					try {
						bs = FileUtils.readBytes(file);
					} catch(Throwable ignored) {
					}
				}
			} else if(root.getName().toLowerCase().endsWith(".jar")) {
				bs = readBytesFromJar(root, path);
			}
			if(bs != null)
				return bs;
		}
		return null;
	}
	
	private static byte[] readBytesFromJar(File jarFile, String path) {
		try {
			try(final JarInputStream jarInput = new JarInputStream(new FileInputStream(jarFile))) {
				JarEntry entry;
				while((entry = jarInput.getNextJarEntry()) != null) {
					if(!entry.isDirectory() && toEntryName(path).equals(entry.getName())) {
						// getSize returns -1 when the entry size is unknown, and taking the max
						// with 32 keeps the initial buffer capacity positive.
						final ByteArrayOutputStream out = new ByteArrayOutputStream(MathFunc.max((int)entry.getSize(), 32));
						// JarInputStream reads end at the end of the current entry, so only this
						// entry's bytes are copied.
						Stream.copy(jarInput, out);
						final byte[] bs = out.toByteArray();
						if(bs != null)
							return bs;
					}
				}
			}
		} catch(Throwable ignored) {
		}
		return null;
	}
	
	/** Jar entry names have no leading '/', while class lookups pass rooted paths. */
	private static String toEntryName(String path) {
		return path.startsWith("/") ? path.substring(1) : path;
	}

	private static String toClassPath(String name) {
		return '/' + name.replace(".", "/") + ".class";
	}
}
