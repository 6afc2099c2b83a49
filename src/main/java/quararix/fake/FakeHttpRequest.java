/*
 * Wraps a Defaults proxy whose methods give empty answers: null, false, 0 or empty collections. It
 * overrides attributes, session, method, context path, remote address, locale and dispatcher type
 * with local or fixed answers.
 */
package quararix.fake;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

import quararix.CommonConfiguration;
import quararix.util.UUIDGenerator;

/**
 * A GET request made inside the server, with no client: it has attributes and a session of its
 * own, and no parameters or headers.
 */
public class FakeHttpRequest extends HttpServletRequestWrapper {
	/**
	 * ConcurrentHashMap rejects null keys and values, so setAttribute turns a null value into a
	 * removal.
	 */
	private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
	private HttpSession session;

	public FakeHttpRequest() {
		super(Defaults.of(HttpServletRequest.class, null, null));
	}

	@Override
	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	@Override
	public void setAttribute(String name, Object value) {
		if (value == null) {
			attributes.remove(name);
		} else {
			attributes.put(name, value);
		}
	}

	@Override
	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	@Override
	public java.util.Enumeration<String> getAttributeNames() {
		return java.util.Collections.enumeration(attributes.keySet());
	}

	/**
	 * Synchronized so that concurrent first calls create only one session. The session is a
	 * Defaults proxy with its own attribute map and a fresh UUIDGenerator id. getSession(false)
	 * returns null until a session exists.
	 */
	@Override
	public synchronized HttpSession getSession(boolean create) {
		if (session == null && create) {
			session = Defaults.of(HttpSession.class, new ConcurrentHashMap<String, Object>(), UUIDGenerator.generate());
		}
		return session;
	}

	@Override
	public HttpSession getSession() {
		return getSession(true);
	}

	@Override
	public String getMethod() {
		return "GET";
	}

	@Override
	public String getContextPath() {
		return "";
	}

	@Override
	public String getRemoteAddr() {
		return "127.0.0.1";
	}

	@Override
	public Locale getLocale() {
		// The locale comes from CommonConfiguration, since this request has no headers to take it
		// from.
		return CommonConfiguration.getInstance().getLocale();
	}

	@Override
	public DispatcherType getDispatcherType() {
		return DispatcherType.REQUEST;
	}
}
