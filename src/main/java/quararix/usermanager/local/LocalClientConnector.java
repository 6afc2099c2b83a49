package quararix.usermanager.local;

import javax.servlet.http.HttpServlet;

/**
 * Connects the server's local pages to the modules: holds the web server's JSP servlet, through
 * which modules render pages in-process (set by the framework when the web server starts).
 */
public class LocalClientConnector {

	/**
	 * Static and mutable: one servlet is shared by the whole server, and it is null until
	 * assigned.
	 */
	public static HttpServlet jspServlet;
}
