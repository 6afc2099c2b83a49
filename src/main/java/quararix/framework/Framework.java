/*
 * Boots the server from an XML configuration file: the repository element's url opens the DAO
 * module, the schema upgrade runs, and a fixed list of module singletons is wired, activated and
 * told of startup before Jetty starts serving. Wiring matches each module's one-argument setters
 * to the other modules, and to the framework itself, by type. The HTTP side serves JSP pages,
 * three servlets and a SOAP endpoint. A filter hands each incoming request to the state module for
 * the length of the call, using the field that start sets.
 */
package quararix.framework;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.jasper.servlet.JasperInitializer;
import org.apache.log4j.Logger;
import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.jsp.JettyJspServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Element;

import com.sun.xml.ws.api.BindingID;
import com.sun.xml.ws.api.server.InstanceResolver;
import com.sun.xml.ws.api.server.WSEndpoint;
import com.sun.xml.ws.binding.BindingImpl;
import com.sun.xml.ws.transport.http.servlet.ServletAdapterList;
import com.sun.xml.ws.transport.http.servlet.WSServlet;
import com.sun.xml.ws.transport.http.servlet.WSServletDelegate;

import quararix.catalogtree.CatalogTreeModule;
import quararix.chart.ChartService;
import quararix.config.SystemConfigService;
import quararix.decisionpanel.DecisionPanelModule;
import quararix.macro.MacroService;
import quararix.metadata.MetadataModule;
import quararix.olap.OlapMetadataService;
import quararix.olap.OlapQueryService;
import quararix.olap.client.OlapQueryClientService;
import quararix.olap.export.OlapExportServlet;
import quararix.oltp.FreeQueryModule;
import quararix.param.ParameterPanelService;
import quararix.repository.DAOModule;
import quararix.repository.OperationLogModule;
import quararix.repository.UpgradeRunner;
import quararix.state.IStateModule;
import quararix.state.StateModule;
import quararix.usermanager.UserManagerModule;
import quararix.usermanager.local.LocalClientConnector;
import quararix.util.XmlUtility;

/**
 * Starts the program: reads the configuration file, opens the repository, creates the modules,
 * hands each its collaborators, activates them and serves them over HTTP on localhost.
 */
public class Framework implements IFramework {

	private static final Logger log = Logger.getLogger(Framework.class);

	private final FrameworkConfiguration configuration;

	private Server server;

	private IStateModule stateModule;

	public Framework(File configFile) throws Exception {
		configuration = new FrameworkConfiguration(
				DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(configFile));
	}

	public FrameworkConfiguration getFrameworkConfiguraion() {
		return configuration;
	}

	public void start() throws Exception {
		Element root = configuration.getDocument().getDocumentElement();
		Element repository = XmlUtility.getChildElementByTagName(root, "repository");
		DAOModule daoModule = new DAOModule(repository.getAttribute("url"));
		// The upgrade runs before the module list is built, so modules start against the upgraded
		// repository.
		new UpgradeRunner(daoModule).upgrade("quararix.olap.upgrade");
		stateModule = StateModule.getInstance();
		List<Object> modules = Arrays.asList(daoModule, stateModule, SystemConfigService.getInstance(),
				UserManagerModule.getInstance(), OperationLogModule.getInstance(), CatalogTreeModule.getInstance(),
				MetadataModule.getInstance(), MacroService.getInstance(), ParameterPanelService.getInstance(),
				ChartService.getInstance(), DecisionPanelModule.getInstance(), FreeQueryModule.getInstance(),
				OlapMetadataService.getInstance(), OlapQueryService.getInstance(), OlapQueryClientService.getInstance());
		// Wiring comes first so each module has its collaborators when activate runs; activation
		// follows list order, and afterStartup is called only after every IModule is active.
		wire(modules);
		for (Object module : modules)
			if (module instanceof IModule)
				((IModule) module).activate();
		for (Object module : modules)
			if (module instanceof IFrameworkListener)
				((IFrameworkListener) module).afterStartup();
		// The server starts last, so no request reaches a module before startup is done.
		startServer(XmlUtility.getChildElementByTagName(root, "server"));
	}

	/**
	 * Calls each one-argument setter of each module whose argument type another module (or the
	 * framework) implements, with that module.
	 */
	private void wire(List<Object> modules) throws Exception {
		List<Object> collaborators = new ArrayList<Object>(modules);
		collaborators.add(this);
		for (Object module : modules)
			for (Method setter : module.getClass().getMethods()) {
				// Object.class marks a method that is not a one-argument setter, so the check
				// below skips it; a setter taking Object is skipped too, since every module would
				// match it.
				Class<?> type = setter.getParameterCount() == 1 ? setter.getParameterTypes()[0] : Object.class;
				if (!setter.getName().startsWith("set") || type == Object.class)
					continue;
				// The first matching collaborator in list order wins, and the framework, added
				// last, is used only when no module fits, e.g. for setFramework(IFramework). A
				// module is never handed to itself, and a primitive parameter type matches
				// nothing, so such setters are not called.
				for (Object collaborator : collaborators)
					if (collaborator != module && type.isInstance(collaborator)) {
						setter.invoke(module, collaborator);
						break;
					}
			}
	}

	private void startServer(Element conf) throws Exception {
		// Bound to localhost only, on the port attribute of the server element; a missing or
		// non-numeric port throws NumberFormatException.
		server = new Server(new InetSocketAddress("localhost", Integer.parseInt(conf.getAttribute("port"))));
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/");
		context.setResourceBase(conf.getAttribute("webapp"));
		// JSP support (Jasper): a URL class loader, a scratch folder and an instance manager.
		context.setClassLoader(new URLClassLoader(new URL[0], Framework.class.getClassLoader()));
		context.setAttribute("javax.servlet.context.tempdir", Files.createTempDirectory("jsp").toFile());
		context.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		context.addBean(new ServletContextHandler.Initializer(context, new JasperInitializer()));
		ServletHolder jsp = context.addServlet(JettyJspServlet.class, "*.jsp");
		// Init order 0 makes Jetty create the JSP servlet during start, so the instance read after
		// server.start below exists.
		jsp.setInitOrder(0);
		context.addServlet(RMIServlet.class, "/vision/RMIServlet");
		context.addServlet(OlapExportServlet.class, "/vision/OlapExportServlet");
		context.addServlet(ResourceServlet.class, "/vision/ResourceServlet");
		FilterHolder state = new FilterHolder(new Filter() {
			public void init(FilterConfig config) {
			}

			public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
					throws IOException, ServletException {
				// The request is bound before the chain runs and cleared in finally, so a failing
				// request leaves no stale request behind.
				stateModule.setRequest((HttpServletRequest) request);
				try {
					chain.doFilter(request, response);
				} finally {
					stateModule.setRequest(null);
				}
			}

			public void destroy() {
			}
		});
		// Only REQUEST dispatches pass the filter, so a forward or include inside a request does
		// not clear the request while the outer call still runs.
		context.addFilter(state, "/vision/*", EnumSet.of(DispatcherType.REQUEST));
		// The SOAP web service: its calls run in the caller's session too (signed in through
		// RMIServlet, the session cookie sent along), so the current user is known.
		context.addFilter(state, "/services/*", EnumSet.of(DispatcherType.REQUEST));
		// The endpoint takes its SOAP contract from AnalysisReportService, but the single object
		// invoked is the shared OlapQueryService instance, over SOAP 1.1 on HTTP.
		WSEndpoint<?> endpoint = WSEndpoint.create(AnalysisReportService.class, false,
				InstanceResolver.createSingleton(OlapQueryService.getInstance()).createInvoker(), null, null, null,
				BindingImpl.create(BindingID.SOAP11_HTTP), null, null, null, true);
		ServletAdapterList adapters = new ServletAdapterList(context.getServletContext());
		adapters.createAdapter("AnalysisReportService", "/services/AnalysisReportService", endpoint);
		// WSServlet reads its delegate from this context attribute when it starts, so the adapter
		// list must be stored before the server starts.
		context.setAttribute(WSServlet.JAXWS_RI_RUNTIME_INFO, new WSServletDelegate(adapters, context.getServletContext()));
		context.addServlet(WSServlet.class, "/services/AnalysisReportService");
		server.setHandler(context);
		server.start();
		// Read after start, when the holder has created the servlet instance.
		LocalClientConnector.jspServlet = (HttpServlet) jsp.getServlet();
		log.info("Serving on " + server.getURI());
	}

	public void stop() throws Exception {
		server.stop();
	}

	public static void main(String[] args) throws Exception {
		// With no argument the configuration is read from conf/olap.xml relative to the working
		// directory; join then blocks until the server stops.
		Framework framework = new Framework(new File(args.length > 0 ? args[0] : "conf/olap.xml"));
		framework.start();
		framework.server.join();
	}
}
