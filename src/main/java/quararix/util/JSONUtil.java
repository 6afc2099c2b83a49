package quararix.util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONNull;
import quararix.net.sf.json.JSONObject;

/**
 * JSON helpers.
 */
public class JSONUtil {
	/**
	 * Copies the keys of each object in turn into target (a new object when null) and returns
	 * it; later objects win. With deep set, an object value is merged into the object target
	 * already has under that key instead of replacing it.
	 */
	public static JSONObject extend(boolean deep, JSONObject target, JSONObject[] objects) {
		// A null target gives a fresh object, so callers may pass null and use the returned one.
		if (target == null) {
			target = new JSONObject();
		}
		for (JSONObject object : objects) {
			// Null entries in objects are skipped, but a null objects array itself throws in the
			// loop.
			if (object == null) {
				continue;
			}
			for (Iterator<?> keys = object.keys(); keys.hasNext();) {
				String key = (String) keys.next();
				Object value = object.get(key);
				// This applies only with deep set and an object value. Arrays and all other values
				// replace whatever target held under the key.
				if (deep && value instanceof JSONObject) {
					JSONObject old = target.optJSONObject(key);
					// With no object in target, the value is merged into a new object, so nested
					// objects are copied level by level and not shared with the source.
					value = extend(true, old == null ? new JSONObject() : old, new JSONObject[] { (JSONObject) value });
				}
				target.put(key, value);
			}
		}
		return target;
	}

	/**
	 * A new object of clazz whose fields are set from the keys of the same name. Objects nested in
	 * it (in a field of type Object or in a list) become objects of elementClass.
	 */
	public static Object jsonToObject(JSONObject json, Class<?> clazz, Class<?> elementClass)
			throws IllegalAccessException {
		Object object;
		try {
			// clazz needs a no-argument constructor. Any other failure to create it becomes an
			// IllegalAccessException, the only checked exception declared.
			object = clazz.getDeclaredConstructor().newInstance();
		} catch (IllegalAccessException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalAccessException("Cannot create " + clazz.getName() + ": " + e);
		}
		// The walk stops before Object, so inherited fields are set too. A field name declared in
		// both a subclass and its superclass gets the same value in both.
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				// Keys without a field are ignored, and fields without a key keep their
				// constructor value. Static fields are never set.
				if (!json.has(field.getName()) || java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
					continue;
				}
				field.setAccessible(true);
				field.set(object, convert(json.get(field.getName()), field.getType(), elementClass));
			}
		}
		return object;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object convert(Object value, Class<?> type, Class<?> elementClass) throws IllegalAccessException {
		// A missing or JSON null value becomes null. A primitive field gets zero instead ("0"
		// gives false for boolean).
		if (value == null || value instanceof JSONNull) {
			return type.isPrimitive() ? convert(0, type, elementClass) : null;
		}
		if (value instanceof JSONObject) {
			// A declared class is used as it is. Only Object or interface fields take
			// elementClass.
			Class<?> target = type == Object.class || type.isInterface() ? elementClass : type;
			return jsonToObject((JSONObject) value, target, elementClass);
		}
		if (value instanceof JSONArray) {
			List<Object> list = new ArrayList<Object>();
			JSONArray array = (JSONArray) value;
			for (int i = 0; i < array.length(); i++) {
				// Every element becomes elementClass, whatever the field's generic type says.
				list.add(convert(array.get(i), elementClass, elementClass));
			}
			// Only a Collection or Object field takes the list. For an array field, the JSON array
			// is dropped and null is set.
			return Collection.class.isAssignableFrom(type) || type == Object.class ? list : null;
		}
		if (type.isEnum()) {
			// The text must match a constant name exactly, or valueOf throws
			// IllegalArgumentException.
			return Enum.valueOf((Class<Enum>) type, value.toString());
		}
		if (type == String.class) {
			return value.toString();
		}
		if (type == boolean.class || type == Boolean.class) {
			// Only "true", in any case, gives true. "1" or "yes" gives false.
			return Boolean.valueOf(value.toString());
		}
		if (type == int.class || type == Integer.class) {
			// Numbers are truncated, so 3.9 gives 3. Text goes through Integer.valueOf, which
			// rejects "3.9".
			return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
		}
		if (type == long.class || type == Long.class) {
			return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
		}
		if (type == double.class || type == Double.class) {
			return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString());
		}
		if (type == float.class || type == Float.class) {
			return value instanceof Number ? ((Number) value).floatValue() : Float.valueOf(value.toString());
		}
		// Any other type gets the JSON value unchanged, so its class must already fit the field.
		return value;
	}
}
