package app;

import com.ixledex.io.log.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

/**
 * Copies a JAR entry by entry, replacing every .class entry with the output of transformClass.
 */
public abstract class JarTransformer {
  protected abstract ClassWriter transformClass();

  private void rewriteJarRethrowing(File jarFile, File outFile) throws Throwable {
    byte[] buffer = new byte[16384];
    // Passing false disables signature verification while reading.
    try (JarFile jar = new JarFile(jarFile, false)) {
      try (JarOutputStream copy = new JarOutputStream(new FileOutputStream(outFile))) {
        for (Enumeration<?> entries = jar.entries(); entries.hasMoreElements();) {
          // Get the next entry from jarFile.
          JarEntry entry = (JarEntry) entries.nextElement();

          // If its a directory, simply write it to the copy jar file.
          // Then fetch the next entry.
          if (entry.isDirectory()) {
            // Directory entries carry no data, so only the entry header is written.
            copy.putNextEntry(new JarEntry(entry));
            continue;
          }

          // If it's a class file, we need to rewrite it.
          if (entry.getName().endsWith(".class")) {
            // Read class data.
            ClassReader reader = new ClassReader(jar.getInputStream(entry));
            // The writer receives the current entry's class through the reader.
            ClassWriter writer = transformClass();
            reader.accept(writer, 0);

            // Get the transformed class data, put the new JAR entry, then write the data to the JAR.
            copy.putNextEntry(new JarEntry(entry.getName()));
            copy.write(writer.toByteArray());
            continue;
          }

          // Otherwise, write the data to the copy jar file as is.
          copy.putNextEntry(new JarEntry(entry));
          try (BufferedInputStream inputStream = new BufferedInputStream(jar.getInputStream(entry))) {
            // Read the first block from the input stream.
            int block = inputStream.read(buffer);

            // Read the following blocks and write them to the copy jar file.
            for (; block > 0; block = inputStream.read(buffer)) {
              copy.write(buffer, 0, block);
            }
          }
        }
      }
    }
  }

  /**
   * Same copy as rewriteJarRethrowing, but failures are logged instead of thrown. Returns this for
   * chaining.
   */
  private JarTransformer rewriteJar(File jarFile, File outFile) {
    try {
      byte[] buffer = new byte[16384];
      try (JarFile jar = new JarFile(jarFile, false)) {
        // The output file is created or truncated before any entry is read, so a failure midway
        // leaves a partial JAR.
        try (JarOutputStream copy = new JarOutputStream(new FileOutputStream(outFile))) {
          for (Enumeration<?> entries = jar.entries(); entries.hasMoreElements();) {
            // Get the next entry from jarFile.
            JarEntry entry = (JarEntry) entries.nextElement();

            // If its a directory, simply write it to the copy jar file.
            // Then fetch the next entry.
            if (entry.isDirectory()) {
              // Directory entries carry no data, so only the entry header is written.
              copy.putNextEntry(new JarEntry(entry));
              continue;
            }

            // If it's a class file, we need to rewrite it.
            if (entry.getName().endsWith(".class")) {
              // Read class data.
              ClassReader reader = new ClassReader(jar.getInputStream(entry));
              ClassWriter writer = transformClass();
              reader.accept(writer, 0);

              // Get the transformed class data, put the new JAR entry, then write the data to the JAR.
              copy.putNextEntry(new JarEntry(entry.getName()));
              copy.write(writer.toByteArray());
              continue;
            }

            // Otherwise, write the data to the copy jar file as is.
            copy.putNextEntry(new JarEntry(entry));
            try (BufferedInputStream inputStream = new BufferedInputStream(jar.getInputStream(entry))) {
              // Read the first block from the input stream.
              int block = inputStream.read(buffer);

              // Read the following blocks and write them to the copy jar file.
              for (; block > 0; block = inputStream.read(buffer)) {
                copy.write(buffer, 0, block);
              }
            }
          }
        }
      }
    }
    catch (Throwable err) {
      Log.printStack(err);
    }

    return this;
  }
}
