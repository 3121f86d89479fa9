/*
 * Defines classes from raw bytes. The configured main class name is served from its own stream.
 * Any other name is looked up as a .class file under each class path directory in turn, falling
 * back to the superclass's findClass. loadMainClass goes through loadClass, so the parent loader
 * is consulted before this findClass runs.
 */
package app;

import com.ixledex.io.Stream;

import java.io.File;
import java.io.IOException;
import java.security.SecureClassLoader;

public final class ResourceClassLoader2 extends SecureClassLoader {
  private final File[] classPaths;

  private final String mainClassName;
  private final Stream mainStream;

  @Override
  protected final Class<?> findClass(String name) throws ClassNotFoundException {
    // The main class name is checked first, so its stream wins even if a class path directory
    // holds a file of the same name.
    if (name.equals(this.mainClassName)) {
      byte[] data;
      try {
        this.mainStream.open();
        data = this.mainStream.readFully();
      }
      catch (IOException err) {
        throw new RuntimeException(err);
      }
      finally {
        this.mainStream.close();
      }

      return defineClass(name, data, 0, data.length);
    }

    for (File classPath : this.classPaths) {
      // For example, a.b.C under root dir resolves to dir/a/b/C.class, using the platform
      // separator.
      Stream stream = new Stream(classPath.getPath(), name.replace(".", File.separator) + ".class");
      if (stream.exists()) {
        byte[] data;
        try {
          stream.open();
          data = stream.readFully();
        }
        catch (IOException err) {
          throw new RuntimeException(err);
        }
        finally {
          stream.close();
        }

        return defineClass(name, data, 0, data.length);
      }
    }

    return super.findClass(name);
  }

  public final Class<?> loadMainClass() {
    try {
      return this.loadClass(this.mainClassName);
    }
    catch (Throwable err) {
      throw new RuntimeException(err);
    }
  }

  public ResourceClassLoader2(File[] classPaths, String mainClassName, Stream mainStream) {
    this.classPaths = classPaths;
    this.mainClassName = mainClassName;
    this.mainStream = mainStream;
  }
}
