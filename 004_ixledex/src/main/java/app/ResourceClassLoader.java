/*
 * Class loader that looks in ResourceRoots first and falls back to its parent, which inverts the
 * usual parent-first delegation for classes, resources and resource streams. Classes are read as
 * bytes from a rooted path such as "/app/Foo.class" and defined in this loader. Resource names go
 * to the roots unchanged, and any leading '/' is stripped before the parent is asked.
 */
package app;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;

public final class ResourceClassLoader extends ClassLoader {
	private final ResourceRoots resources;

	public ResourceClassLoader(ResourceRoots classLocator) {
		this.resources = classLocator;
	}

	@Override
	public final URL getResource(String name) {
		// A null or empty name returns null without consulting the roots or the parent.
		if(name == null || name.length() == 0)
			return null;
		final URL url = this.findUrl(name);
		if(url != null)
			return url;
		return this.findParentResource(name);
	}

	@Override
	public final InputStream getResourceAsStream(String name) {
		if(name == null || name.length() == 0)
			return null;
		final InputStream stream = this.readBytes(name);
		if(stream != null)
			return stream;
		return findResourceStream(name);
	}

	@Override
	public final Class<?> loadClass(String name) throws ClassNotFoundException {
		return loadClass(name, false);
	}

	@Override
	protected final Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		// A null or empty class name returns null here instead of throwing ClassNotFoundException.
		if(name == null || name.length() == 0)
			return null;
		Class clazz = this.findClass(name, resolve);
		if(clazz != null)
			return clazz;
		if((clazz = this.findParentClass(name)) != null)
			return clazz;
		throw new ClassNotFoundException(name);
	}

	private URL findUrl(String name) {
		return this.resources.findUrl(name);
	}

	private InputStream readBytes(String name) {
		final byte[] bytes = this.resources.readBytes(name);
		if(bytes != null)
			return new ByteArrayInputStream(bytes);
		return null;
	}

	private Class<?> findClass(String name, boolean resolve) {
		// A class already defined by this loader is returned as is, because defining the same name
		// twice would fail with a LinkageError.
		final Class cls = findLoadedClass(name);
		if(cls != null)
			return cls;
		// For example, "app.Foo" maps to "/app/Foo.class". ResourceRoots drops the leading slash
		// when matching jar entries.
		final String path = '/' + name.replace(".", "/") + ".class";
		final byte[] data = this.resources.readBytes(path);
		if(data == null)
			return null;
		final Class result = defineClass(name, data, 0, data.length);
		if(result == null)
			return null;
		// Gives the class a package built from the text before the last dot, so getPackage is
		// non-null afterwards. Classes in the default package (no dot, index -1) are skipped.
		if(result.getPackage() == null) {
			final int index = name.lastIndexOf('.');
			if(index > 0)
				definePackage(name.substring(0, index), null, null, null, null, null, null, null);
		}
		if(resolve)
			resolveClass(result);
		return result;
	}

	private URL findParentResource(String name) {
		final ClassLoader parent = this.getParent();
		final String newName = toRelativePath(name);
		return parent.getResource(newName);
	}

	private InputStream findResourceStream(String name) {
		return getParent().getResourceAsStream(toRelativePath(name));
	}

	private Class<?> findParentClass(String name) {
		try {
			// A parent miss becomes null so that loadClass throws its own ClassNotFoundException
			// carrying the requested name.
			return this.getParent().loadClass(name);
		} catch(ClassNotFoundException exception) {
			return null;
		}
	}
	private static String toRelativePath(String name) {
		// charAt(0) cannot fail here, because every caller has already returned early for empty
		// names.
		if(name.charAt(0) == '/')
			return name.substring(1);
		else
			return name;
	}

}
