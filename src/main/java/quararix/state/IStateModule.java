package quararix.state;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import quararix.user.IUser;

/**
 * State of the call being served: its HTTP request, the request's attributes and the session's
 * attributes.
 */
public interface IStateModule {
	/**
	 * Sets the request the current thread serves; null when the call is over.
	 */
	void setRequest(HttpServletRequest request);

	/**
	 * The request set for the current thread, or null.
	 */
	HttpServletRequest getRequest();

	/**
	 * The session that session attributes go to, even when the thread serves no request.
	 */
	HttpSession getSession();

	String getRemoteAddr();

	Object getRequestAttribute(String name);

	void setRequestAttribute(String name, Object value);

	Object getSessionAttribute(String name);

	void setSessionAttribute(String name, Object value);

	void removeSessionAttribute(String name);

	/**
	 * The user logged in on the session, or null.
	 */
	IUser getCurrentUser();
}
