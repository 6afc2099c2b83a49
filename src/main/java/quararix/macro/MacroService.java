/*
 * Stores macro modules and guides per resource, lists resource packs by type, runs the server-side
 * scripts of a resource's modules and moves modules and guides to and from XML. One shared
 * instance gets daoModule and stateModule through setters; activate must run after setDaoModule
 * and before any other method, since it registers the three entity classes and builds the DAOs
 * every query goes through. fire picks a resource's enabled server-side modules for an event and
 * runs each script with ScriptExecutor. Export and import use the same element and attribute
 * names.
 */
package quararix.macro;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.sax.TransformerHandler;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import quararix.QuararixException;
import quararix.framework.IModule;
import quararix.olap.script.ScriptExecutor;
import quararix.repository.AbstractDAO;
import quararix.repository.IDAOModule;
import quararix.state.IStateModule;
import quararix.util.CommonErrorCode;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;
import quararix.util.XmlUtility;

/**
 * Macro modules and guides stored per resource, and the running of server-side scripts with
 * ScriptExecutor (Rhino with enhanced Java access, which on Java 17 needs the JDK's packages
 * opened: see .mvn/jvm.config and the surefire argLine). Scripts reach the members of the objects
 * they get and, through Packages, Java classes such as the helpers of quararix.olap.script.
 */
public class MacroService implements IMacroService, IModule {
	private static final Logger log = Logger.getLogger(MacroService.class);
	private static final MacroService instance = new MacroService();
	/**
	 * Name of the wrapper function fire appends to each script and asks ScriptExecutor to call.
	 */
	private static final String FIRE = "_QUARARIX_fire_";

	private IDAOModule daoModule;
	private IStateModule stateModule;
	private ModuleDAO moduleDAO;
	private GuideDAO guideDAO;
	private PackDAO packDAO;

	public static MacroService getInstance() {
		return instance;
	}

	public void setDaoModule(IDAOModule daoModule) {
		this.daoModule = daoModule;
	}

	public void setStateModule(IStateModule stateModule) {
		this.stateModule = stateModule;
	}

	public void activate() {
		daoModule.addPOJOClass(MacroModule.class);
		daoModule.addPOJOClass(MacroGuide.class);
		daoModule.addPOJOClass(ResourcePack.class);
		moduleDAO = new ModuleDAO(daoModule);
		guideDAO = new GuideDAO(daoModule);
		packDAO = new PackDAO(daoModule);
	}

	static class ModuleDAO extends AbstractDAO<MacroModule, String> {
		ModuleDAO(IDAOModule daoModule) {
			super(daoModule);
		}

		List<MacroModule> getByResId(String resId) {
			return findByNamedQuery("MacroModule.getByResId", resId);
		}
	}

	static class GuideDAO extends AbstractDAO<MacroGuide, String> {
		GuideDAO(IDAOModule daoModule) {
			super(daoModule);
		}

		List<MacroGuide> getByResId(String resId) {
			return findByNamedQuery("MacroGuide.getByResId", resId);
		}
	}

	static class PackDAO extends AbstractDAO<ResourcePack, String> {
		PackDAO(IDAOModule daoModule) {
			super(daoModule);
		}

		List<ResourcePack> getByResType(String resType) {
			return findByNamedQuery("ResourcePack.getByResType", resType);
		}
	}

	public List<? extends IMacroModule> getMacroModulesByResId(String resId) {
		return moduleDAO.getByResId(resId);
	}

	/**
	 * Modules of the page the client's session is on whose resType and eventName equal the given
	 * ones; an empty or null targetName takes every target, otherwise the target name must match
	 * exactly. With no session attribute or no page id the result is an empty list.
	 */
	public List<? extends IMacroModule> getMacroModules(String clientId, String targetName, String resType,
			String eventName) {
		// The session object's type is not known here, so its page id is read by reflection
		// through getPageId.
		String pageId = getProperty(stateModule.getSessionAttribute(clientId), "getPageId");
		List<MacroModule> result = new ArrayList<MacroModule>();
		if (pageId != null) {
			for (MacroModule m : moduleDAO.getByResId(pageId)) {
				if (StringUtil.equals(m.getResType(), resType) && StringUtil.equals(m.getEventName(), eventName)
						&& (StringUtil.isNullOrEmpty(targetName) || targetName.equals(m.getTargetName()))) {
					result.add(m);
				}
			}
		}
		return result;
	}

	/**
	 * The text an opened object's getter gives (getId: the resource it stands for, getPageId: the
	 * page it is shown on); null when it has none.
	 */
	private static String getProperty(Object source, String getter) {
		if (source == null) {
			return null;
		}
		try {
			// getMethod finds only public methods, inherited ones included; a missing getter or
			// one that throws ends in a ReflectiveOperationException and so in null.
			Object value = source.getClass().getMethod(getter).invoke(source);
			return value == null ? null : value.toString();
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	/**
	 * Stores a new module under a fresh UUIDGenerator id; targetName is left null, and moduleType
	 * must not be null since its name() is stored.
	 */
	public void createMacroModule(String resId, String name, ModuleType moduleType, String resType, String eventName,
			String metaInfo, String script, boolean disabled) {
		MacroModule m = new MacroModule();
		m.setId(UUIDGenerator.generate());
		m.setResId(resId);
		m.setName(name);
		m.setModuleType(moduleType.name());
		m.setResType(resType);
		m.setEventName(eventName);
		m.setMetaInfo(metaInfo);
		m.setScript(script);
		m.setDisabled(disabled);
		moduleDAO.save(m);
	}

	public void removeMacroModule(String id) {
		moduleDAO.deleteById(id);
	}

	public List<? extends IMacroGuide> getMacroGuidesByResId(String resId) {
		return guideDAO.getByResId(resId);
	}

	public List<? extends IResourcePack> getResourcePacksByType(String resType) {
		return packDAO.getByResType(resType);
	}

	/**
	 * Runs each {name, script} pair in list order, each in a new ScriptExecutor sharing one
	 * globals map. With throwError a failing script ends the run with a QuararixException carrying
	 * the module name as detail, so later scripts are skipped; without it the failure is logged
	 * and the next script runs.
	 */
	public void fire(Object source, String resType, String eventName, Object[] args, List<String[]> scripts,
			boolean throwError) {
		// A script sees the source under the resource type name, such as olapQuery, and the
		// arguments as args.
		Map<String, Object> globals = new HashMap<String, Object>();
		globals.put(resType, source);
		globals.put("args", args);
		// ScriptExecutor calls a function without arguments: this one hands the event's function the args
		StringBuilder call = new StringBuilder("\nfunction " + FIRE + "() {\n\tif (typeof " + eventName + " == 'function')\n\t\t"
				+ eventName + "(");
		// Example: eventName onLoad with two args gives a _QUARARIX_fire_ that calls
		// onLoad(args[0], args[1]) only when onLoad is defined as a function; null or empty args
		// gives onLoad().
		for (int i = 0; args != null && i < args.length; i++)
			call.append(i == 0 ? "" : ", ").append("args[").append(i).append(']');
		call.append(");\n}\n");
		for (String[] script : scripts) {
			try {
				new ScriptExecutor(globals).execute(script[1] + call, FIRE);
			} catch (RuntimeException e) {
				if (throwError) {
					throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e).setDetail(script[0]);
				}
				log.error("Macro '" + script[0] + "' failed on " + eventName, e);
			}
		}
	}

	/**
	 * Gathers the modules of the source's own id that are enabled, ServerSide and bound to this
	 * resType and eventName, in the name order of the named query, then runs them; a source with
	 * no public getId or a null id runs nothing.
	 */
	public void fire(Object source, String resType, String eventName, Object[] args, boolean throwError) {
		String resId = getProperty(source, "getId");
		if (resId == null) {
			return;
		}
		List<String[]> scripts = new ArrayList<String[]>();
		for (MacroModule m : moduleDAO.getByResId(resId)) {
			if (!m.isDisabled() && ModuleType.ServerSide.name().equals(m.getModuleType())
					&& StringUtil.equals(m.getResType(), resType) && StringUtil.equals(m.getEventName(), eventName)) {
				scripts.add(new String[] { m.getName(), m.getScript() });
			}
		}
		fire(source, resType, eventName, args, scripts, throwError);
	}

	private static void text(TransformerHandler handler, String tag, String text) throws SAXException {
		handler.startElement("", "", tag, new AttributesImpl());
		if (text != null) {
			handler.startCDATA();
			handler.characters(text.toCharArray(), 0, text.length());
			handler.endCDATA();
		}
		handler.endElement("", "", tag);
	}

	/**
	 * Only a MacroModule can be written: the cast fails for any other IMacroModule. disabled is
	 * written from isDisabled, so a null column is exported as false; metaInfo comes before
	 * script.
	 */
	public void createMacroModuleElement(IMacroModule module, TransformerHandler handler) throws SAXException {
		MacroModule m = (MacroModule) module;
		AttributesImpl attrs = new AttributesImpl();
		XmlUtility.addAttribute(attrs, "id", m.getId());
		XmlUtility.addAttribute(attrs, "name", m.getName());
		XmlUtility.addAttribute(attrs, "moduleType", m.getModuleType());
		XmlUtility.addAttribute(attrs, "resType", m.getResType());
		XmlUtility.addAttribute(attrs, "resourceId", m.getResId());
		XmlUtility.addAttribute(attrs, "targetName", m.getTargetName());
		XmlUtility.addAttribute(attrs, "eventName", m.getEventName());
		XmlUtility.addAttribute(attrs, "disabled", String.valueOf(m.isDisabled()));
		handler.startElement("", "", "module", attrs);
		text(handler, "metaInfo", m.getMetaInfo());
		text(handler, "script", m.getScript());
		handler.endElement("", "", "module");
	}

	/**
	 * Same shape as a module element: attributes id and resourceId, then the content as CDATA; the
	 * cast lets only MacroGuide instances through.
	 */
	public void createMacroGuideElement(IMacroGuide guide, TransformerHandler handler) throws SAXException {
		MacroGuide g = (MacroGuide) guide;
		AttributesImpl attrs = new AttributesImpl();
		XmlUtility.addAttribute(attrs, "id", g.getId());
		XmlUtility.addAttribute(attrs, "resourceId", g.getResId());
		handler.startElement("", "", "guide", attrs);
		text(handler, "content", g.getContent());
		handler.endElement("", "", "guide");
	}

	private static String childText(Element element, String tag) {
		Element child = XmlUtility.getChildElementByTagName(element, tag);
		return child == null ? null : XmlUtility.getTextContent(child);
	}

	/**
	 * Saves the module of an element written by createMacroModuleElement, replacing the one with
	 * the same id.
	 */
	public void importMacroModule(Element element) {
		MacroModule m = new MacroModule();
		m.setId(element.getAttribute("id"));
		m.setName(element.getAttribute("name"));
		m.setModuleType(element.getAttribute("moduleType"));
		// DOM getAttribute gives an empty string for a missing attribute; only resType is checked
		// first, so it alone comes back null when absent, while a missing targetName or eventName
		// becomes an empty string.
		m.setResType(element.hasAttribute("resType") ? element.getAttribute("resType") : null);
		m.setResId(element.getAttribute("resourceId"));
		m.setTargetName(element.getAttribute("targetName"));
		m.setEventName(element.getAttribute("eventName"));
		// Only the exact text true disables the module; a missing or other value leaves it
		// enabled.
		m.setDisabled("true".equals(element.getAttribute("disabled")));
		m.setMetaInfo(childText(element, "metaInfo"));
		m.setScript(childText(element, "script"));
		// Deleting first lets an import overwrite the row with this id.
		moduleDAO.deleteById(m.getId());
		moduleDAO.save(m);
	}

	public void importMacroGuide(Element element) {
		MacroGuide g = new MacroGuide();
		g.setId(element.getAttribute("id"));
		g.setResId(element.getAttribute("resourceId"));
		g.setContent(childText(element, "content"));
		guideDAO.deleteById(g.getId());
		guideDAO.save(g);
	}
}
