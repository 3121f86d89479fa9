/*
 * Rewrites the class references in a class by applying each stored name pair to a tree form of the
 * class, then serializes it with stack frames and max sizes recomputed.
 */
package app;

import java.util.HashMap;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;

public final class RemapTransformer extends ClassTransformer {
  private final HashMap<String, String> mappings;

  @Override
  protected final ClassWriter transformClass(ClassReader reader) {
    ClassNode classNode = new ClassNode();
    reader.accept(classNode, 0);
    // Pairs are applied in the HashMap's unspecified iteration order, and the value is passed
    // before the key.
    for (Map.Entry<String, String> entry : this.mappings.entrySet()) {
      AsmUtil.remapClassRefs(classNode, entry.getValue(), entry.getKey());
    }

    ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS);
    classNode.accept(writer);
    return writer;
  }

  private RemapTransformer(HashMap<String, String> mappings) {
    this.mappings = mappings;
  }
}
