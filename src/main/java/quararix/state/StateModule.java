package quararix.state;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import quararix.fake.FakeHttpRequest;
import quararix.user.IUser;

/**
 * Keeps the request of each serving thread. Session attributes live in the request's HTTP
 * session; a call with no HTTP request uses a session of its serving thread instead.
 * The user manager puts the signed-in user in the session under CURRENT_USER.
 */
public class StateModule implements IStateModule {
	public static final String CURRENT_USER = "quararix.currentUser";
	private static final StateModule instance = new StateModule();

	private final ThreadLocal<HttpServletRequest> request = new ThreadLocal<HttpServletRequest>();
	/**
	 * One session per thread, made on first use, for calls with no HTTP request. setRequest(null)
	 * leaves it in place, so it lasts as long as the thread and is never shared across threads.
	 */
	private final ThreadLocal<HttpSession> fallbackSession = new ThreadLocal<HttpSession>() {
		@Override
		protected HttpSession initialValue() {
			return new FakeHttpRequest().getSession();
		}
	};

	private StateModule() {
	}

	public static StateModule getInstance() {
		return instance;
	}

	public void setRequest(HttpServletRequest request) {
		if (request == null) {
			// remove() rather than set(null), so a pooled thread keeps no entry.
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
		// getSession(true) makes the HTTP session when the request has none, so a session
		// attribute always has somewhere to go.
		return req == null ? fallbackSession.get() : req.getSession(true);
	}

	public String getRemoteAddr() {
		HttpServletRequest req = request.get();
		// With no request set, the address and request attributes read as null and request
		// attribute writes are dropped.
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

	/**
	 * Null for a null name (a query made inside a job, as for parameter values, has no client id).
	 */
	public Object getSessionAttribute(String name) {
		return name == null ? null : getSession().getAttribute(name);
	}

	public void setSessionAttribute(String name, Object value) {
		getSession().setAttribute(name, value);
	}

	public void removeSessionAttribute(String name) {
		getSession().removeAttribute(name);
	}

	public IUser getCurrentUser() {
		// Anything other than an IUser stored under CURRENT_USER throws ClassCastException here.
		return (IUser) getSessionAttribute(CURRENT_USER);
	}
}
