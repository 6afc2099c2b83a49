package quararix.fake;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;

/**
 * Objects of a servlet interface whose methods do nothing and give empty answers; the fakes wrap
 * them and answer what they know themselves. With a map, getAttribute, setAttribute,
 * removeAttribute and getAttributeNames work on it; with an id, getId gives it.
 */
class Defaults {
	/**
	 * The attribute map is used as given, so the caller and the proxy see the same entries.
	 */
	static <T> T of(Class<T> type, final Map<String, Object> attributes, final String id) {
		return type.cast(Proxy.newProxyInstance(Defaults.class.getClassLoader(), new Class<?>[] { type },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						String name = method.getName();
						if (attributes != null && name.equals("getAttribute")) {
							return attributes.get(args[0]);
						} else if (attributes != null && name.equals("setAttribute")) {
							// A null value removes the attribute instead of storing null.
							if (args[1] == null) {
								attributes.remove(args[0]);
							} else {
								attributes.put((String) args[0], args[1]);
							}
						} else if (attributes != null && name.equals("removeAttribute")) {
							attributes.remove(args[0]);
						} else if (attributes != null && name.equals("getAttributeNames")) {
							// The enumeration runs over the live key set of the map.
							return Collections.enumeration(attributes.keySet());
						} else if (id != null && name.equals("getId")) {
							return id;
						} else if (name.equals("equals")) {
							// equals and hashCode go by identity, so a proxy works as a map key or
							// set member.
							return proxy == args[0];
						} else if (name.equals("hashCode")) {
							return System.identityHashCode(proxy);
						}
						// Every other method gives the empty answer for its return type. So do the
						// attribute methods when there is no map, and getId when there is no id.
						return empty(method.getReturnType());
					}
				}));
	}

	/**
	 * A proxy cannot return null for a primitive type, so boolean, int and long get false, 0 and
	 * 0L.
	 */
	private static Object empty(Class<?> type) {
		if (type == boolean.class) {
			return false;
		} else if (type == int.class || type == long.class) {
			// Boxed to match the declared type: an Integer for int, a Long for long.
			return type == int.class ? (Object) 0 : (Object) 0L;
		} else if (type == java.util.Enumeration.class) {
			return Collections.emptyEnumeration();
		} else if (type == Map.class) {
			return Collections.emptyMap();
		} else if (type == java.util.Collection.class) {
			return Collections.emptyList();
		}
		return null;
	}
}
