/*
 * Static helpers for reading and rewriting bytecode held in ASM tree nodes. One group scans a
 * method's instruction list from the start and returns the first node that matches an opcode and
 * operands, or null, so callers must handle null. Another group picks the shortest JVM instruction
 * that pushes a given constant, and inlineByteArray builds its replacement code from those.
 * renameClass and remapClassRefs change the given ClassNode in place so that references move from
 * one class name to another. The dump methods write classes, methods and single instructions to
 * Log.
 */
package app;

import com.ixledex.io.log.Log;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LocalVariableNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Implementing Opcodes makes ASM's opcode constants usable unqualified, but the methods below
 * write opcodes as raw JVM numbers, which are explained where they appear.
 */
public final class AsmUtil implements Opcodes {

    /**
     * Returns the first method whose name and descriptor both equal the arguments, or null. The
     * descriptor is required because overloads share a name, for example run with ()V and run with
     * (I)V.
     */
    public static MethodNode findMethod(ClassNode classNode, String name, String desc) {
        for (MethodNode methodNode : (List<MethodNode>) classNode.methods) {
            if (!methodNode.name.equals(name) || !methodNode.desc.equals(desc)) continue;
            return methodNode;
        }
        return null;
    }

    /**
     * Matches on the node's cst.equals(cst), so the boxed type must match as well: Integer 1 does
     * not match Long 1L. A constant pushed by ICONST or BIPUSH is never an LdcInsnNode, so it is
     * never found here.
     */
    public static LdcInsnNode findLdc(MethodNode methodNode, Object cst) {
        AbstractInsnNode abstractInsnNode;
        Iterator iterator = methodNode.instructions.iterator();
        while (iterator.hasNext()) {
            abstractInsnNode = (AbstractInsnNode) iterator.next();
            if (!(abstractInsnNode instanceof LdcInsnNode)) continue;
            LdcInsnNode ldcInsnNode = (LdcInsnNode) abstractInsnNode;
            if (!ldcInsnNode.cst.equals(cst)) continue;
            return ldcInsnNode;
        }
        return null;
    }

    /**
     * Both the opcode and the internal type name must match, which tells apart, for example, a NEW
     * of a class from a CHECKCAST to the same class.
     */
    private static TypeInsnNode findTypeInsn(MethodNode methodNode, int opcode, String desc) {
        AbstractInsnNode abstractInsnNode;
        Iterator iterator = methodNode.instructions.iterator();
        while (iterator.hasNext()) {
            abstractInsnNode = (AbstractInsnNode) iterator.next();
            if (!(abstractInsnNode instanceof TypeInsnNode)) continue;
            TypeInsnNode typeInsnNode = (TypeInsnNode) abstractInsnNode;
            if (typeInsnNode.getOpcode() != opcode || !typeInsnNode.desc.equals(desc)) continue;
            return typeInsnNode;
        }
        return null;
    }

    /**
     * Returns the label at zero-based position index, counting only LabelNodes and no other node
     * kind. For index 2 it returns the third label in the list, and it returns null if there are
     * fewer labels.
     */
    private static LabelNode findLabel(MethodNode methodNode, int index) {
        AbstractInsnNode abstractInsnNode;
        int labelIndex = -1;
        Iterator iterator = methodNode.instructions.iterator();
        while (iterator.hasNext()) {
            abstractInsnNode = (AbstractInsnNode) iterator.next();
            // ++labelIndex runs only after the instanceof test passes, because || short-circuits,
            // so only labels advance the count.
            if (!(abstractInsnNode instanceof LabelNode) || ++labelIndex != index) continue;
            return (LabelNode) abstractInsnNode;
        }
        return null;
    }

    /**
     * Returns the first virtual call whose owner, name and descriptor all match, or null.
     */
    public static MethodInsnNode findMethodCall(MethodNode methodNode, String owner, String name, String desc) {
        AbstractInsnNode abstractInsnNode;
        Iterator iterator = methodNode.instructions.iterator();
        while (iterator.hasNext()) {
            abstractInsnNode = (AbstractInsnNode) iterator.next();
            if (!(abstractInsnNode instanceof MethodInsnNode)) continue;
            MethodInsnNode methodInsnNode = (MethodInsnNode) abstractInsnNode;
            // 182 is the JVM INVOKEVIRTUAL opcode, so static, special and interface calls to the
            // same method are never returned.
            if (methodInsnNode.getOpcode() != 182 || !methodInsnNode.owner.equals(owner) || !methodInsnNode.name.equals(name) || !methodInsnNode.desc.equals(desc)) continue;
            return methodInsnNode;
        }
        return null;
    }

    /**
     * Works like findMethodCall but for field access. The caller chooses the opcode (get or put,
     * static or instance), and the opcode, owner, name and descriptor must all match.
     */
    private static FieldInsnNode findFieldInsn(MethodNode methodNode, int opcode, String owner, String name, String desc) {
        AbstractInsnNode abstractInsnNode;
        Iterator iterator = methodNode.instructions.iterator();
        while (iterator.hasNext()) {
            abstractInsnNode = (AbstractInsnNode) iterator.next();
            if (!(abstractInsnNode instanceof FieldInsnNode)) continue;
            FieldInsnNode fieldInsnNode = (FieldInsnNode) abstractInsnNode;
            if (fieldInsnNode.getOpcode() != opcode || !fieldInsnNode.owner.equals(owner) || !fieldInsnNode.name.equals(name) || !fieldInsnNode.desc.equals(desc)) continue;
            return fieldInsnNode;
        }
        return null;
    }

    /**
     * Returns the matching node that comes after skip earlier matches: skip 0 gives the first
     * match and skip 2 gives the third.
     */
    private static IntInsnNode findIntInsn(MethodNode methodNode, int skip, int opcode, int operand) {
        AbstractInsnNode abstractInsnNode;
        Iterator iterator = methodNode.instructions.iterator();
        while (iterator.hasNext()) {
            abstractInsnNode = (AbstractInsnNode) iterator.next();
            if (!(abstractInsnNode instanceof IntInsnNode)) continue;
            IntInsnNode intInsnNode = (IntInsnNode) abstractInsnNode;
            // --skip runs only for nodes that already match. With skip 2, the first match leaves 1
            // and the second leaves 0, both still >= 0, so both are passed over; the third drops
            // skip to -1 and is returned.
            if (intInsnNode.getOpcode() != opcode || intInsnNode.operand != operand || --skip >= 0) continue;
            return intInsnNode;
        }
        return null;
    }

    /**
     * Turns the creation of a zero-length byte array into one filled with bytes. intInsnNode is
     * the array-creating instruction, and the node just before it must be the length push, or the
     * cast or the check below fails.
     */
    private static void inlineByteArray(MethodNode methodNode, IntInsnNode intInsnNode, byte[] bytes) {
        AbstractInsnNode abstractInsnNode = intInsnNode.getPrevious();
        InsnNode insnNode = (InsnNode) abstractInsnNode;
        // 3 is ICONST_0; any other length push means the array was already given a size, so the
        // method refuses to continue.
        if (insnNode.getOpcode() != 3) throw new RuntimeException("Array already initialized");
        abstractInsnNode = AsmUtil.pushInt(bytes.length);
        // The new length push is inserted after the old one before the old one is removed, so it
        // takes exactly the old position.
        methodNode.instructions.insert(insnNode, (AbstractInsnNode) abstractInsnNode);
        methodNode.instructions.remove(insnNode);
        InsnList insnList = new InsnList();
        // Each nonzero byte becomes DUP, index, value, BASTORE, placed after the creation. DUP
        // (89) keeps a copy of the array reference on the stack because BASTORE (84) consumes one.
        // For {0, 7} the length push becomes ICONST_2 and the only store is DUP, ICONST_1, BIPUSH
        // 7, BASTORE.
        for (int i = 0; i < bytes.length; ++i) {
            byte value = bytes[i];
            // Zero bytes need no store because a new JVM array starts zero-filled.
            if (value == 0) continue;
            insnList.add((AbstractInsnNode) new InsnNode(89));
            insnList.add(AsmUtil.pushInt(i));
            insnList.add(AsmUtil.pushInt(value));
            insnList.add((AbstractInsnNode) new InsnNode(84));
        }
        methodNode.instructions.insert(intInsnNode, insnList);
    }

    /**
     * Chooses the shortest push for an int: 0 to 5 use ICONST_0 to ICONST_5 (opcodes 3 to 8), -128
     * to 127 use BIPUSH (16), the short range uses SIPUSH (17), and anything else uses an LDC of
     * an Integer. For example, 5 gives ICONST_5, -1 gives BIPUSH -1, 200 gives SIPUSH 200 and
     * 40000 gives LDC.
     */
    public static AbstractInsnNode pushInt(int value) {
        if (value >= 0 && value <= 5) {
            switch (value) {
                case 0: {
                    return new InsnNode(3);
                }
                case 1: {
                    return new InsnNode(4);
                }
                case 2: {
                    return new InsnNode(5);
                }
                case 3: {
                    return new InsnNode(6);
                }
                case 4: {
                    return new InsnNode(7);
                }
                case 5: {
                    return new InsnNode(8);
                }
            }
            throw new IllegalStateException();
        }
        if (value >= -128 && value <= 127) return new IntInsnNode(16, value);
        if (value >= Short.MIN_VALUE && value <= Short.MAX_VALUE) {
            return new IntInsnNode(17, value);
        }
        return new LdcInsnNode(value);
    }

    /**
     * Only 0, 1 and 2 have their own float pushes, FCONST_0 to FCONST_2 (opcodes 11 to 13). The
     * cast to int happens only after the equality test, so a value like 1.5f never reaches the
     * switch and goes to LDC.
     */
    public static AbstractInsnNode pushFloat(float f) {
        if (f == 0.0f || f == 1.0f || f == 2.0f) {
            switch ((int) f) {
                case 0: {
                    return new InsnNode(11);
                }
                case 1: {
                    return new InsnNode(12);
                }
                case 2: {
                    return new InsnNode(13);
                }
            }
            throw new IllegalStateException();
        }
        return new LdcInsnNode(Float.valueOf(f));
    }

    /**
     * Always emits an LDC of a Long, even for values such as 0 or 1.
     */
    private static AbstractInsnNode pushLong(long l) {
        return new LdcInsnNode(l);
    }

    private static AbstractInsnNode pushString(String string) {
        return new LdcInsnNode(string);
    }

    /**
     * Renames classNode to newName in place. It sets the class name and source file, then in each
     * method repoints field and method instructions whose owner is the old internal name and
     * updates local-variable descriptors that contain the old type. Type instructions, method
     * descriptors and frames are not touched here; remapClassRefs handles those.
     */
    public static void renameClass(ClassNode classNode, String newName) {
        // The old name is captured before classNode.name is overwritten, because the scans below
        // compare against it.
        String oldName = classNode.name;
        // Descriptors wrap internal names as L...;, so the internal name a/B becomes La/B;.
        String oldType = "L" + oldName + ";";
        String newType = "L" + newName + ";";
        classNode.name = newName;
        classNode.sourceFile = newName.substring(newName.lastIndexOf(".") + 1) + ".java";
        Iterator iterator = classNode.methods.iterator();
        while (iterator.hasNext()) {
            MethodNode methodNode = (MethodNode) iterator.next();
            ListIterator listIterator = methodNode.instructions.iterator();
            while (listIterator.hasNext()) {
                AbstractInsnNode abstractInsnNode = (AbstractInsnNode) listIterator.next();
                if (abstractInsnNode instanceof FieldInsnNode) {
                    FieldInsnNode fieldInsnNode = (FieldInsnNode) abstractInsnNode;
                    if (!fieldInsnNode.owner.equals(oldName)) continue;
                    fieldInsnNode.owner = newName;
                    continue;
                }
                if (!(abstractInsnNode instanceof MethodInsnNode)) continue;
                MethodInsnNode methodInsnNode = (MethodInsnNode) abstractInsnNode;
                if (!methodInsnNode.owner.equals(oldName)) continue;
                methodInsnNode.owner = newName;
            }
            // localVariables can be null, so it is checked before the loop.
            if (methodNode.localVariables == null) continue;
            for (LocalVariableNode localVariableNode : (List<LocalVariableNode>) methodNode.localVariables) {
                // Only the whole type "L<oldName>;" is replaced, so a longer name that starts with
                // the old one is kept.
                if (!localVariableNode.desc.contains(oldType)) continue;
                localVariableNode.desc = localVariableNode.desc.replace(oldType, newType);
            }
        }
    }

    /**
     * Repoints every reference inside classNode from oldName to newName without renaming classNode
     * itself. Note the argument order: the new name comes before the old one. It covers method
     * owners and descriptors, frame locals, type instructions, field owners and local-variable
     * descriptors.
     */
    public static void remapClassRefs(ClassNode classNode, String newName, String oldName) {
        String oldType = "L" + oldName + ";";
        String newType = "L" + newName + ";";
        Iterator iterator = classNode.methods.iterator();
        while (iterator.hasNext()) {
            MethodNode methodNode = (MethodNode) iterator.next();
            ListIterator listIterator = methodNode.instructions.iterator();
            while (listIterator.hasNext()) {
                AbstractInsnNode abstractInsnNode = (AbstractInsnNode) listIterator.next();
                if (abstractInsnNode instanceof MethodInsnNode) {
                    MethodInsnNode methodInsnNode = (MethodInsnNode) abstractInsnNode;
                    if (methodInsnNode.owner.equals(oldName)) {
                        methodInsnNode.owner = newName;
                    }
                    // Only the whole type "L<oldName>;" is replaced, as in renameClass, so a class
                    // whose name starts with the old one is kept.
                    if (!methodInsnNode.desc.contains(oldType)) continue;
                    methodInsnNode.desc = methodInsnNode.desc.replace(oldType, newType);
                    continue;
                }
                // Frame locals hold object types as plain internal-name Strings rather than
                // descriptors, so they are compared with oldName directly. Entries that are not
                // Strings are left alone.
                if (abstractInsnNode instanceof FrameNode) {
                    FrameNode frameNode = (FrameNode) abstractInsnNode;
                    // A frame's local list can be null, so it is checked before indexing.
                    if (frameNode.local == null) continue;
                    for (int i = 0; i < frameNode.local.size(); ++i) {
                        Object object = frameNode.local.get(i);
                        if (!(object instanceof String) || !object.equals(oldName)) continue;
                        frameNode.local.set(i, newName);
                    }
                    continue;
                }
                // A type instruction's desc is replaced only when it equals oldName exactly.
                if (abstractInsnNode instanceof TypeInsnNode) {
                    TypeInsnNode typeInsnNode = (TypeInsnNode) abstractInsnNode;
                    if (!typeInsnNode.desc.equals(oldName)) continue;
                    typeInsnNode.desc = newName;
                    continue;
                }
                // Of the remaining node kinds, only field instructions whose owner is oldName are
                // changed; every other node passes through untouched.
                if (!(abstractInsnNode instanceof FieldInsnNode) || !((FieldInsnNode) abstractInsnNode).owner.equals(oldName)) continue;
                ((FieldInsnNode) abstractInsnNode).owner = newName;
            }
            if (methodNode.localVariables == null) continue;
            for (LocalVariableNode localVariableNode : (List<LocalVariableNode>) methodNode.localVariables) {
                // Only a descriptor exactly equal to L<oldName>; is replaced here. An array
                // descriptor such as [L<oldName>; does not match, unlike the contains check used
                // for method descriptors above.
                if (!localVariableNode.desc.equals("L" + oldName + ";")) continue;
                localVariableNode.desc = "L" + newName + ";";
            }
        }
    }

    /**
     * Logs the class's header fields on one line, then each method through dumpMethod.
     */
    private static void dumpClass(ClassNode classNode) {
        Log.println(classNode + " " + classNode.version + " " + classNode.access + " " + classNode.name + " " + classNode.signature + " " + classNode.superName + " " + classNode.interfaces + " " + classNode.sourceFile + " " + classNode.sourceDebug + " " + classNode.outerClass + " " + classNode.outerMethod + " " + classNode.outerMethodDesc + " " + classNode.visibleAnnotations + " " + classNode.invisibleAnnotations + " " + classNode.visibleTypeAnnotations + " " + classNode.invisibleTypeAnnotations + " " + classNode.attrs + " " + classNode.innerClasses + " " + classNode.fields + " " + classNode.methods);
        Iterator iterator = classNode.methods.iterator();
        while (iterator.hasNext()) {
            MethodNode methodNode = (MethodNode) iterator.next();
            AsmUtil.dumpMethod(methodNode);
        }
    }

    /**
     * Logs each instruction with the fields that matter for its type, tested in the order below,
     * and falls back to toString for any other kind. It then logs each local variable's name,
     * descriptor, signature, start and end labels, and slot.
     */
    private static void dumpMethod(MethodNode methodNode) {
        AbstractInsnNode abstractInsnNode;
        ListIterator listIterator = methodNode.instructions.iterator();
        while (listIterator.hasNext()) {
            abstractInsnNode = (AbstractInsnNode) listIterator.next();
            if (abstractInsnNode instanceof VarInsnNode) {
                VarInsnNode varInsnNode = (VarInsnNode) abstractInsnNode;
                Log.println(varInsnNode + " " + varInsnNode.getOpcode() + " " + varInsnNode.var);
                continue;
            }
            if (abstractInsnNode instanceof MethodInsnNode) {
                MethodInsnNode methodInsnNode = (MethodInsnNode) abstractInsnNode;
                Log.println(methodInsnNode + " " + methodInsnNode.owner + " " + methodInsnNode.name + " " + methodInsnNode.desc);
                continue;
            }
            if (abstractInsnNode instanceof TypeInsnNode) {
                TypeInsnNode typeInsnNode = (TypeInsnNode) abstractInsnNode;
                Log.println(typeInsnNode + " " + typeInsnNode.getOpcode() + " " + typeInsnNode.desc);
                continue;
            }
            if (abstractInsnNode instanceof InsnNode) {
                InsnNode insnNode = (InsnNode) abstractInsnNode;
                Log.println(insnNode + " " + insnNode.getOpcode());
                continue;
            }
            if (abstractInsnNode instanceof FieldInsnNode) {
                FieldInsnNode fieldInsnNode = (FieldInsnNode) abstractInsnNode;
                Log.println(fieldInsnNode + " " + fieldInsnNode.getOpcode() + " " + fieldInsnNode.name);
                continue;
            }
            if (abstractInsnNode instanceof IntInsnNode) {
                IntInsnNode intInsnNode = (IntInsnNode) abstractInsnNode;
                Log.println(intInsnNode + " " + intInsnNode.getOpcode() + " " + intInsnNode.operand);
                continue;
            }
            if (abstractInsnNode instanceof LdcInsnNode) {
                LdcInsnNode ldcInsnNode = (LdcInsnNode) abstractInsnNode;
                Log.println(ldcInsnNode + " " + ldcInsnNode.getOpcode() + " " + ldcInsnNode.cst);
                continue;
            }
            Log.println(abstractInsnNode.toString());
        }
        for (LocalVariableNode localVariableNode : (List<LocalVariableNode>) methodNode.localVariables) {
            Log.println(localVariableNode + " " + localVariableNode.name + " " + localVariableNode.desc + " " + localVariableNode.signature + " " + localVariableNode.start + " " + localVariableNode.end + " " + localVariableNode.index);
        }
    }

    /**
     * Logs a single instruction in the same per-type format as dumpMethod's loop, returning after
     * the first type that matches.
     */
    private static void dumpInsn(AbstractInsnNode abstractInsnNode) {
        if (abstractInsnNode instanceof VarInsnNode) {
            VarInsnNode varInsnNode = (VarInsnNode) abstractInsnNode;
            Log.println(varInsnNode + " " + varInsnNode.getOpcode() + " " + varInsnNode.var);
            return;
        }
        if (abstractInsnNode instanceof MethodInsnNode) {
            MethodInsnNode methodInsnNode = (MethodInsnNode) abstractInsnNode;
            Log.println(methodInsnNode + " " + methodInsnNode.owner + " " + methodInsnNode.name + " " + methodInsnNode.desc);
            return;
        }
        if (abstractInsnNode instanceof TypeInsnNode) {
            TypeInsnNode typeInsnNode = (TypeInsnNode) abstractInsnNode;
            Log.println(typeInsnNode + " " + typeInsnNode.getOpcode() + " " + typeInsnNode.desc);
            return;
        }
        if (abstractInsnNode instanceof InsnNode) {
            InsnNode insnNode = (InsnNode) abstractInsnNode;
            Log.println(insnNode + " " + insnNode.getOpcode());
            return;
        }
        if (abstractInsnNode instanceof FieldInsnNode) {
            FieldInsnNode fieldInsnNode = (FieldInsnNode) abstractInsnNode;
            Log.println(fieldInsnNode + " " + fieldInsnNode.getOpcode() + " " + fieldInsnNode.name);
            return;
        }
        if (abstractInsnNode instanceof IntInsnNode) {
            IntInsnNode intInsnNode = (IntInsnNode) abstractInsnNode;
            Log.println(intInsnNode + " " + intInsnNode.getOpcode() + " " + intInsnNode.operand);
            return;
        }
        if (abstractInsnNode instanceof LdcInsnNode) {
            LdcInsnNode ldcInsnNode = (LdcInsnNode) abstractInsnNode;
            Log.println(ldcInsnNode + " " + ldcInsnNode.getOpcode() + " " + ldcInsnNode.cst);
            return;
        }
        Log.println(abstractInsnNode.toString());
    }
}
