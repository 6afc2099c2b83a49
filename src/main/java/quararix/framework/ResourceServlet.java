package quararix.framework;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import quararix.catalogtree.CatalogTreeModule;
import quararix.util.StringUtil;

/**
 * Export and import of catalog resources: GET with ids (comma separated) and relied answers the
 * export file of those resources (with what they rely on when relied is true); POST of such a
 * file as the body with parentId imports it under that node. A failure answers 500 with its
 * message.
 */
public class ResourceServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(ResourceServlet.class);

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			// The export goes into memory first, so a failure can still answer 500 before any byte
			// is sent.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			CatalogTreeModule.getInstance().exportResources(StringUtil.split(request.getParameter("ids"), ","),
					Boolean.parseBoolean(request.getParameter("relied")), out);
			response.setContentType("text/xml; charset=UTF-8");
			out.writeTo(response.getOutputStream());
		} catch (RuntimeException e) {
			log.error("Resource export failed: " + request.getParameter("ids"), e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(e.getMessage()));
		}
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			// A successful import answers an empty 200.
			CatalogTreeModule.getInstance().importResources(request.getInputStream(), request.getParameter("parentId"));
		} catch (RuntimeException e) {
			log.error("Resource import failed under " + request.getParameter("parentId"), e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(e.getMessage()));
		}
	}
}
