package quararix.state;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import quararix.user.IUser;

/**
 * Keeps the request of each serving thread. Session attributes live in the request's HTTP
 * session; a call with no HTTP request (the SOAP web service) uses one store of its own instead.
 * The user manager puts the signed-in user in the session under CURRENT_USER.
 */
public class StateModule implements IStateModule {
	public static final String CURRENT_USER = "quararix.currentUser";
	private static final StateModule instance = new StateModule();

	private final ThreadLocal<HttpServletRequest> request = new ThreadLocal<HttpServletRequest>();
	private final Map<String, Object> fallbackSession = new ConcurrentHashMap<String, Object>();

	private StateModule() {
	}

	public static StateModule getInstance() {
		return instance;
	}

	public void setRequest(HttpServletRequest request) {
		if (request == null) {
			this.request.remove();
		} else {
			this.request.set(request);
		}
	}

	public HttpServletRequest getRequest() {
		return request.get();
	}

	public HttpSession getSession() {
		HttpServletRequest req = request.get();
		return req == null ? null : req.getSession(true);
	}

	public String getRemoteAddr() {
		HttpServletRequest req = request.get();
		return req == null ? null : req.getRemoteAddr();
	}

	public Object getRequestAttribute(String name) {
		HttpServletRequest req = request.get();
		return req == null ? null : req.getAttribute(name);
	}

	public void setRequestAttribute(String name, Object value) {
		HttpServletRequest req = request.get();
		if (req != null) {
			req.setAttribute(name, value);
		}
	}

	public Object getSessionAttribute(String name) {
		HttpSession session = getSession();
		return session == null ? fallbackSession.get(name) : session.getAttribute(name);
	}

	public void setSessionAttribute(String name, Object value) {
		HttpSession session = getSession();
		if (session != null) {
			session.setAttribute(name, value);
		} else if (value == null) {
			fallbackSession.remove(name);
		} else {
			fallbackSession.put(name, value);
		}
	}

	public void removeSessionAttribute(String name) {
		setSessionAttribute(name, null);
	}

	public IUser getCurrentUser() {
		return (IUser) getSessionAttribute(CURRENT_USER);
	}
}
