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
import quararix.net.sf.json.JsonConfig;
import quararix.net.sf.json.processors.JsonBeanProcessor;
import quararix.net.sf.json.processors.JsonBeanProcessorMatcher;
import quararix.net.sf.json.util.CycleDetectionStrategy;
import quararix.util.JSONFields;
import quararix.util.StringUtil;

/**
 * How the browser client calls the modules: the request parameters className, methodName and params
 * (a JSON array) name a public method of the module singleton (getInstance()) of that class. The
 * answer is JSON: {"succeeded":true,"result":...} or {"succeeded":false,"errorCode":...,"errorMessage":...}.
 */
public class RMIServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(RMIServlet.class);

	private static final JsonConfig JSON_CONFIG = new JsonConfig();

	static {
		JSON_CONFIG.setCycleDetectionStrategy(CycleDetectionStrategy.LENIENT);
		// A class marked with @JSONFields is written with the named properties only.
		JSON_CONFIG.registerJsonBeanProcessor(JSONFields.class, new JsonBeanProcessor() {
			public JSONObject processBean(Object bean, JsonConfig config) {
				JSONObject json = new JSONObject();
				try {
					for (String field : jsonFields(bean.getClass()).fields())
						for (PropertyDescriptor pd : Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors())
							if (pd.getName().equals(field) && pd.getReadMethod() != null)
								json.element(field, pd.getReadMethod().invoke(bean), config);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
				return json;
			}
		});
		JSON_CONFIG.setJsonBeanProcessorMatcher(new JsonBeanProcessorMatcher() {
			@SuppressWarnings("rawtypes")
			public Object getMatch(Class target, Set set) {
				return jsonFields(target) != null ? JSONFields.class : DEFAULT.getMatch(target, set);
			}
		});
	}

	private static JSONFields jsonFields(Class<?> cls) {
		for (; cls != null; cls = cls.getSuperclass())
			if (cls.isAnnotationPresent(JSONFields.class))
				return cls.getAnnotation(JSONFields.class);
		return null;
	}

	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		request.setCharacterEncoding("UTF-8");
		JSONObject answer = new JSONObject();
		try {
			String params = request.getParameter("params");
			Object result = invoke(request.getParameter("className"), request.getParameter("methodName"),
					JSONArray.fromObject(StringUtil.isNullOrEmpty(params) ? "[]" : params));
			answer.element("succeeded", true);
			answer.element("result", result == null ? JSONNull.getInstance() : result, JSON_CONFIG);
		} catch (Throwable e) {
			Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
			log.error("RMI call failed: " + request.getParameter("className") + "." + request.getParameter("methodName"), cause);
			answer.element("succeeded", false);
			if (cause instanceof QuararixException)
				answer.element("errorCode", ((QuararixException) cause).getErrorCode().name());
			answer.element("errorMessage", String.valueOf(cause.getMessage()));
		}
		response.setContentType("application/json; charset=UTF-8");
		response.getWriter().write(answer.toString());
	}

	private Object invoke(String className, String methodName, JSONArray params) throws Exception {
		Class<?> cls = Class.forName(className);
		Object module = cls.getMethod("getInstance").invoke(null);
		if (!cls.isInstance(module))
			throw new IllegalArgumentException(className + " is not a module");
		for (Method method : cls.getMethods()) {
			if (!method.getName().equals(methodName) || method.getParameterCount() != params.size()
					|| Modifier.isStatic(method.getModifiers()))
				continue;
			Object[] args = new Object[params.size()];
			Type[] types = method.getGenericParameterTypes();
			for (int i = 0; i < args.length; i++)
				args[i] = toJava(params.get(i), types[i]);
			return method.invoke(module, args);
		}
		throw new NoSuchMethodException(className + "." + methodName + " with " + params.size() + " parameters");
	}

	/**
	 * Turns a JSON value into the parameter type: text, numbers, booleans and enums by their text,
	 * arrays into lists, objects into beans (property by property) or left as maps.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object toJava(Object json, Type type) throws Exception {
		Class<?> cls = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
		if (json == null || json instanceof JSONNull)
			return null;
		if (json instanceof JSONArray) {
			Type element = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0]
					: cls.isArray() ? cls.getComponentType() : Object.class;
			List<Object> list = new ArrayList<Object>();
			for (Object item : (JSONArray) json)
				list.add(toJava(item, element));
			if (!cls.isArray())
				return list;
			Object array = java.lang.reflect.Array.newInstance(cls.getComponentType(), list.size());
			for (int i = 0; i < list.size(); i++)
				java.lang.reflect.Array.set(array, i, list.get(i));
			return array;
		}
		if (json instanceof JSONObject) {
			if (cls == Object.class || Map.class.isAssignableFrom(cls))
				return json;
			Object bean = cls.getDeclaredConstructor().newInstance();
			for (PropertyDescriptor pd : Introspector.getBeanInfo(cls).getPropertyDescriptors())
				if (pd.getWriteMethod() != null && ((JSONObject) json).containsKey(pd.getName()))
					pd.getWriteMethod().invoke(bean, toJava(((JSONObject) json).get(pd.getName()),
							pd.getWriteMethod().getGenericParameterTypes()[0]));
			return bean;
		}
		String text = json.toString();
		if (cls == int.class || cls == Integer.class)
			return Integer.valueOf(text);
		if (cls == long.class || cls == Long.class)
			return Long.valueOf(text);
		if (cls == double.class || cls == Double.class)
			return Double.valueOf(text);
		if (cls == boolean.class || cls == Boolean.class)
			return Boolean.valueOf(text);
		if (cls.isEnum())
			return Enum.valueOf((Class<Enum>) cls, text);
		return cls == String.class ? text : json;
	}
}
