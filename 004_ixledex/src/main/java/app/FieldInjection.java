/*
 * Two private reflection helpers. One maps each field's declared type to its value on an object,
 * with later fields overwriting earlier ones of the same type; the other returns the first final
 * field able to hold a given type, or null.
 */
package app;

import com.ixledex.util.Reflection;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

final class FieldInjection {
    private static Map<Class, Object> collectFieldValues (Object entity) throws Exception {
        Map<Class, Object> result = new HashMap<>();
        for (Field iterField : Reflection.getAllFields(entity.getClass())) {
            Object val = Reflection.getFieldValue(entity, iterField);
            result.put(iterField.getType(), val);
        }
        return result;
    }

    private static Field findFinalField(Class<?> targetClass, Class<?> fieldType) {
        for (Field iterField : Reflection.getAllFields(targetClass)) {
            if (Modifier.isFinal(iterField.getModifiers()) && iterField.getType().isAssignableFrom(fieldType)) {
                return iterField;
            }
        }
        return null;
    }
}
