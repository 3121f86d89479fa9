/*
 * Reflection helpers that map an object's field values by declared type and find a final field
 * able to hold a given class.
 */
package app;

import com.ixledex.util.Reflection;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings(value = {"rawtypes"})
final class FieldHelper
{
	// Maps each field's declared type to its value on the object; when two fields share a type,
	// the one later in getAllFields overwrites the earlier.
	private static Map<Class, Object> fieldsByType(Object of) throws Exception
	{
		Map<Class, Object> map = new HashMap<Class, Object>();
		
		for (Field i : Reflection.getAllFields(of.getClass()))
		{
			Object value = Reflection.getFieldValue(of, i);
			map.put(i.getType(), value);
		}
		
		return map;
	}

	// Returns the first final field whose type equals or is a supertype of assignable, or null
	// when none matches.
	private static Field findFinalFieldOfType(Class<?> inside, Class<?> assignable)
	{
		for (Field i : Reflection.getAllFields(inside))
		{
			if (Modifier.isFinal(i.getModifiers()) && i.getType().isAssignableFrom(assignable))
				return i;
		}

		return null;
	}
}
