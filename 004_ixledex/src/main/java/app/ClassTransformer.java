/*
 * Reads one class from the input stream, passes it to the subclass's transformClass, and writes
 * the returned writer's bytes to the output stream. transform wraps this so any failure is logged
 * instead of thrown, and returns the transformer so calls can be chained.
 */
package app;

import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;

import java.io.InputStream;
import java.io.OutputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

public abstract class ClassTransformer {
  protected abstract ClassWriter transformClass(ClassReader reader) throws Throwable;

  private void transformStreams(Stream in, Stream out) throws Throwable {
    InputStream stream = in.open();
    OutputStream outputStream = null;
    try {
      ClassWriter writer = transformClass(new ClassReader(stream));
      // The output is opened only after transformation returns, so a failed transform never opens
      // out.
      outputStream = out.openOut();
      outputStream.write(writer.toByteArray());
    }
    finally {
      stream.close();
      if (outputStream != null) {
        outputStream.close();
      }
    }
  }

  public final ClassTransformer transform(Stream in, Stream out) {
    try {
      transformStreams(in, out);
    }
    catch (Throwable err) {
      Log.printStack(err);
    }

    return this;
  }
}
