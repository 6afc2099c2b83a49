package quararix.util;

import javax.servlet.http.HttpServletRequest;

import quararix.state.StateModule;

/**
 * Binds a request served outside the RMI servlet (such as a file export) to the state module for
 * the time it runs.
 */
public class QuararixTaskHelper {
	public static void startRequest(HttpServletRequest request) {
		StateModule.getInstance().setRequest(request);
	}

	/**
	 * Call this after every startRequest, in a finally block, so the module does not keep the
	 * finished request.
	 */
	public static void endRequest() {
		StateModule.getInstance().setRequest(null);
	}
}
