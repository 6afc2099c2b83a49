/*
 * Runs browser calls against a fixed set of module singletons and answers in JSON. service reads
 * className, methodName and params, and invoke first checks the class against MODULES. It then
 * fetches the module's getInstance() object and picks a public instance method by name and
 * argument count. Each JSON argument is converted by toJava using the method's generic parameter
 * types, and the return value goes back through toJSON. Any throwable, including one thrown inside
 * the module, becomes a failure answer rather than an HTTP error page.
 */
package quararix.framework;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONNull;
import quararix.net.sf.json.JSONObject;
import quararix.user.IRole;
import quararix.usermanager.UserManagerModule;
import quararix.util.JSONFields;
import quararix.util.StringUtil;

/**
 * How the browser client calls the modules: the request parameters className, methodName and params
 * (a JSON array) name a public method of the module singleton (getInstance()) of that class, one of
 * MODULES. The answer is JSON: {"succeeded":true,"result":...} or {"succeeded":false,"errorCode":...,"errorMessage":...}.
 */
public class RMIServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(RMIServlet.class);

	/**
	 * The modules the client calls: those the framework starts, but the request and session holder,
	 * and the free-query client services. No other class is loaded.
	 */
	private static final Set<String> MODULES = new HashSet<String>(Arrays.asList("quararix.config.SystemConfigService",
			"quararix.usermanager.UserManagerModule", "quararix.repository.OperationLogModule",
			"quararix.catalogtree.CatalogTreeModule", "quararix.metadata.MetadataModule", "quararix.macro.MacroService",
			"quararix.param.ParameterPanelService", "quararix.chart.ChartService", "quararix.decisionpanel.DecisionPanelModule",
			"quararix.oltp.FreeQueryModule", "quararix.olap.OlapMetadataService", "quararix.olap.OlapQueryService",
			"quararix.olap.client.OlapQueryClientService", "quararix.freequery.client.simplereport.ClientReportService",
			"quararix.freequery.client.warningstyle.WarningStyleService", "quararix.freequery.client.config.ConfigClientService",
			"quararix.freequery.client.expression.ExpressionService", "quararix.freequery.client.datasource.DataSourceService",
			"quararix.freequery.client.userproperty.UserPropertyService",
			"quararix.freequery.client.businessview.BusinessViewService"));

	/**
	 * The JSON form of a value: text, numbers and booleans as they are, enums by name, arrays,
	 * collections and maps as JSON arrays and objects, other objects by their bean properties (only
	 * those named by @JSONFields where the class has it). An object already being written is null.
	 */
	@SuppressWarnings("rawtypes")
	private static Object toJSON(Object value, Set<Object> writing) throws Exception {
		if (value == null)
			return JSONNull.getInstance();
		// Scalars return before the cycle check. The identity set therefore never holds shared
		// instances such as cached Integers or interned Strings, which would wrongly turn later
		// occurrences into null.
		if (value instanceof String || value instanceof Number || value instanceof Boolean)
			return value;
		if (value instanceof Enum || value instanceof Character)
			return value.toString();
		// writing holds, by identity, only the objects on the current path from the root, because
		// each one is removed in the finally block. A bean whose property points back to itself
		// writes null there, but the same bean listed twice in one list is written twice.
		if (!writing.add(value))
			return JSONNull.getInstance();
		try {
			// Arrays, primitive ones included, are copied element by element into a list so they
			// take the Collection branch below. For example, int[]{1,2} is written as [1,2].
			if (value.getClass().isArray()) {
				List<Object> list = new ArrayList<Object>();
				for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++)
					list.add(java.lang.reflect.Array.get(value, i));
				value = list;
			}
			if (value instanceof Collection) {
				JSONArray array = new JSONArray();
				for (Object item : (Collection) value)
					array.put(toJSON(item, writing));
				return array;
			}
			JSONObject json = new JSONObject();
			// Keys go through String.valueOf, so a null key becomes the text "null" and non-string
			// keys use their toString.
			if (value instanceof Map) {
				for (Object entry : ((Map) value).entrySet())
					json.put(String.valueOf(((Map.Entry) entry).getKey()), toJSON(((Map.Entry) entry).getValue(), writing));
				return json;
			}
			JSONFields fields = jsonFields(value.getClass());
			// Object.class is the stop class, so getClass is not written as a "class" property.
			// Only properties with a getter are written, and when @JSONFields is present, only the
			// names it lists.
			for (PropertyDescriptor pd : Introspector.getBeanInfo(value.getClass(), Object.class).getPropertyDescriptors())
				if (pd.getReadMethod() != null && (fields == null || Arrays.asList(fields.fields()).contains(pd.getName())))
					json.put(pd.getName(), toJSON(pd.getReadMethod().invoke(value), writing));
			return json;
		} finally {
			writing.remove(value);
		}
	}

	private static JSONFields jsonFields(Class<?> cls) {
		for (; cls != null; cls = cls.getSuperclass())
			if (cls.isAnnotationPresent(JSONFields.class))
				return cls.getAnnotation(JSONFields.class);
		return null;
	}

	/**
	 * Overriding service rather than doGet or doPost makes every HTTP method reach the same
	 * dispatch.
	 */
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Must run before the first getParameter, or the parameters are already decoded with the
		// container's default charset.
		request.setCharacterEncoding("UTF-8");
		JSONObject answer = new JSONObject();
		try {
			// A missing or empty params is taken as "[]", so methods without parameters can be
			// called without sending it.
			String params = request.getParameter("params");
			Object result = invoke(request.getParameter("className"), request.getParameter("methodName"),
					JSONArray.fromString(StringUtil.isNullOrEmpty(params) ? "[]" : params));
			answer.put("succeeded", true);
			// A new identity set per response keeps cycle tracking from leaking between requests.
			answer.put("result", toJSON(result, Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>())));
		} catch (Throwable e) {
			// Method.invoke wraps whatever the module throws in InvocationTargetException.
			// Unwrapping one level lets the log, the errorCode and the errorMessage show the
			// module's own exception.
			Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
			log.error("RMI call failed: " + request.getParameter("className") + "." + request.getParameter("methodName"), cause);
			// The answer is rebuilt so that "succeeded":true, already put when toJSON fails, is
			// not sent along with the error.
			answer = new JSONObject();
			answer.put("succeeded", false);
			if (cause instanceof QuararixException)
				answer.put("errorCode", ((QuararixException) cause).getErrorCode().name());
			// String.valueOf turns a null message into the text "null", so errorMessage is always
			// present.
			answer.put("errorMessage", String.valueOf(cause.getMessage()));
		}
		response.setContentType("application/json; charset=UTF-8");
		response.getWriter().write(answer.toString());
	}

	private Object invoke(String className, String methodName, JSONArray params) throws Exception {
		// The check runs before Class.forName, so a name outside MODULES is never loaded or
		// initialized.
		if (!MODULES.contains(className))
			throw new IllegalArgumentException(className + " is not a module");
		Class<?> cls = Class.forName(className);
		// getInstance is called with a null receiver, so it must be public, static and without
		// parameters, or this line throws.
		Object module = cls.getMethod("getInstance").invoke(null);
		if (!cls.isInstance(module))
			throw new IllegalArgumentException(className + " is not a module");
		// getMethods includes inherited public methods, and the first match on name and argument
		// count is used. Overloads with the same count are not told apart by parameter type.
		for (Method method : cls.getMethods()) {
			if (!method.getName().equals(methodName) || method.getParameterCount() != params.length()
					|| Modifier.isStatic(method.getModifiers()))
				continue;
			Object[] args = new Object[params.length()];
			Type[] types = method.getGenericParameterTypes();
			for (int i = 0; i < args.length; i++)
				args[i] = toJava(params.get(i), types[i]);
			return method.invoke(module, args);
		}
		throw new NoSuchMethodException(className + "." + methodName + " with " + params.length() + " parameters");
	}

	/**
	 * Turns a JSON value into the parameter type: text, numbers, booleans and enums by their text,
	 * arrays into lists or arrays, objects into maps, beans (property by property) or left as JSON objects; a
	 * role is the role of that id.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object toJava(Object json, Type type) throws Exception {
		// type must be a Class or a ParameterizedType; a type variable or wildcard makes this cast
		// throw. JSON null maps to null, which Method.invoke rejects for a primitive parameter.
		Class<?> cls = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
		if (json == null || json instanceof JSONNull)
			return null;
		if (json instanceof JSONArray) {
			// The element type is the first type argument, otherwise the array component,
			// otherwise Object. For int[] and [1,2], each element becomes an Integer, which
			// Array.set then unboxes into the int array.
			Type element = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0]
					: cls.isArray() ? cls.getComponentType() : Object.class;
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < ((JSONArray) json).length(); i++)
				list.add(toJava(((JSONArray) json).get(i), element));
			// Any non-array target, such as List, Collection or Object, receives an ArrayList.
			if (!cls.isArray())
				return list;
			Object array = java.lang.reflect.Array.newInstance(cls.getComponentType(), list.size());
			for (int i = 0; i < list.size(); i++)
				java.lang.reflect.Array.set(array, i, list.get(i));
			return array;
		}
		if (json instanceof JSONObject) {
			// Object and JSONObject parameters receive the JSON object unchanged, leaving the
			// module to read it.
			if (cls == Object.class || cls == JSONObject.class)
				return json;
			// Only the "id" key is read, for example {"id":"USERS"}; the role itself comes from
			// UserManagerModule.
			if (cls == IRole.class)
				return UserManagerModule.getInstance().getRoleById(((JSONObject) json).getString("id"));
			// Only the exact Map interface matches here. LinkedHashMap keeps the JSON key order,
			// and values convert to the second type argument.
			if (cls == Map.class) {
				Type value = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[1] : Object.class;
				Map<String, Object> map = new LinkedHashMap<String, Object>();
				for (Iterator<?> keys = ((JSONObject) json).keys(); keys.hasNext();) {
					String key = (String) keys.next();
					map.put(key, toJava(((JSONObject) json).get(key), value));
				}
				return map;
			}
			// Any other class needs a no-argument constructor. Properties missing from the JSON
			// keep the constructor's values, and JSON keys without a setter are ignored.
			Object bean = cls.getDeclaredConstructor().newInstance();
			for (PropertyDescriptor pd : Introspector.getBeanInfo(cls).getPropertyDescriptors())
				if (pd.getWriteMethod() != null && ((JSONObject) json).has(pd.getName()))
					pd.getWriteMethod().invoke(bean, toJava(((JSONObject) json).get(pd.getName()),
							pd.getWriteMethod().getGenericParameterTypes()[0]));
			return bean;
		}
		// Scalars are parsed from their text, so 1.5 sent to an int parameter throws
		// NumberFormatException. Boolean.valueOf gives true only for "true" in any letter case.
		String text = json.toString();
		if (cls == int.class || cls == Integer.class)
			return Integer.valueOf(text);
		if (cls == long.class || cls == Long.class)
			return Long.valueOf(text);
		if (cls == double.class || cls == Double.class)
			return Double.valueOf(text);
		if (cls == boolean.class || cls == Boolean.class)
			return Boolean.valueOf(text);
		// Enum values must match a constant name exactly; an unknown name throws
		// IllegalArgumentException.
		if (cls.isEnum())
			return Enum.valueOf((Class<Enum>) cls, text);
		// A String parameter receives the text of any scalar, so 5 becomes "5". Types not matched
		// above, such as float or short, receive the JSON value unchanged.
		return cls == String.class ? text : json;
	}
}
