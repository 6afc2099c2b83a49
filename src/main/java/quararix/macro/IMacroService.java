package quararix.macro;

import java.util.List;

import javax.xml.transform.sax.TransformerHandler;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * The macros bound to resources: stored modules and guides, and the running of server-side
 * scripts with Rhino when an event fires.
 */
public interface IMacroService {

	/**
	 * In MacroService this gives modules of both kinds, disabled ones included, ordered by name.
	 */
	List<? extends IMacroModule> getMacroModulesByResId(String resId);

	/**
	 * The modules of the page the object opened under clientId is shown on (its getPageId()) for
	 * the resource type and event, aimed at targetName (any target when it is empty). The object's
	 * own modules are not among them.
	 */
	List<? extends IMacroModule> getMacroModules(String clientId, String targetName, String resType, String eventName);

	/**
	 * The module gets a new generated id and no target name, so getMacroModules finds it only when
	 * it is asked for any target.
	 */
	void createMacroModule(String resId, String name, ModuleType moduleType, String resType, String eventName,
			String metaInfo, String script, boolean disabled);

	void removeMacroModule(String id);

	List<? extends IMacroGuide> getMacroGuidesByResId(String resId);

	List<? extends IResourcePack> getResourcePacksByType(String resType);

	/**
	 * Runs each script (name, text): source is seen under the name resType, and the function
	 * named eventName is called with args; a script without that function runs as it is, args
	 * given as "args". With throwError false a failing script is logged and the next one runs.
	 */
	void fire(Object source, String resType, String eventName, Object[] args, List<String[]> scripts,
			boolean throwError);

	/**
	 * Fires the enabled server-side modules stored for the source's resource (the resource whose
	 * id source.getId() gives) for the resource type and event.
	 */
	void fire(Object source, String resType, String eventName, Object[] args, boolean throwError);

	/**
	 * Attributes carry the plain fields, and metaInfo and script go in as CDATA child elements.
	 * importMacroModule reads this shape back.
	 */
	void createMacroModuleElement(IMacroModule module, TransformerHandler handler) throws SAXException;

	void createMacroGuideElement(IMacroGuide guide, TransformerHandler handler) throws SAXException;

	/**
	 * Replaces the stored module that has the same id. The id in the element is kept.
	 */
	void importMacroModule(Element element);

	void importMacroGuide(Element element);
}
