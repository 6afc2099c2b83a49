/*
 * Keeps a report's warnings as an in-memory list of WarningBO objects and persists them as
 * server-side macro modules, with event name onWarning, attached to the query id. loadWarnings
 * appends the stored modules to the list, and saveWarnings replaces every stored onWarning module
 * with one module per listed warning. reloadWarnings combines loading with the current list so
 * that unsaved warnings survive. Create, update and remove act only on the list until saveWarnings
 * runs.
 */
package quararix.olap.query;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.macro.IMacroModule;
import quararix.macro.IMacroService;
import quararix.macro.ModuleType;
import quararix.macro.ResourceType;
import quararix.olap.OlapQueryService;
import quararix.olap.meta.WarningBO;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

/**
 * 报表警告的辅助类，
 * 负责报表警告的加载，保存
 *
 */
public class WarningHelper {
	private List<WarningBO> warnings = new ArrayList<WarningBO>();

	/**
	 * 新建警告并加入列表
	 * 
	 * @param clientWarningBO
	 * @return
	 */
	public WarningBO createWarning(WarningBO clientWarningBO) {
		// Copies the client's fields into a fresh object instead of keeping the client object, and
		// does not copy its id.
		WarningBO warningBO = new WarningBO();
		warningBO.setName(clientWarningBO.getName());
		warningBO.setAlias(clientWarningBO.getAlias());
		warningBO.setApplyTo(clientWarningBO.getApplyTo());
		warningBO.setValueSettings(clientWarningBO.getValueSettings());
		warningBO.setAdvancedScript(clientWarningBO.getAdvancedScript());
		warningBO.setDisable(clientWarningBO.isDisable());
		warnings.add(warningBO);
		return warningBO;
	}
	
	public boolean removeWarning(String warningId) {
		// Removes only the first warning whose id matches and reports whether one was found.
		for (Iterator<WarningBO> it = warnings.iterator(); it.hasNext();) {
			WarningBO warn = it.next();
			if (warn.getId().equals(warningId)) {
				it.remove();
				return true;
			}
		}
		return false;
	}
	
	public void updateWarning(WarningBO clientWarningBO) {
		WarningBO warn = getWarning(clientWarningBO.getId());
		// An unknown id leaves the list unchanged without signalling it.
		if (warn != null) {
			warn.setName(clientWarningBO.getName());
			warn.setAlias(clientWarningBO.getAlias());
			warn.setApplyTo(clientWarningBO.getApplyTo());
			warn.setValueSettings(clientWarningBO.getValueSettings());
			warn.setAdvancedScript(clientWarningBO.getAdvancedScript());
			warn.setDisable(clientWarningBO.isDisable());
		}
	}
	
	public List<WarningBO> getWarnings() {
		return warnings;
	}

	/**
	 * 加载警告
	 * @param olapQueryId
	 */
	public void loadWarnings(String olapQueryId) {
		IMacroService macroService = OlapQueryService.getInstance().getMacroService();
		List<? extends IMacroModule> modules = macroService.getMacroModulesByResId(olapQueryId);
		// Appends to the current list without clearing it; reloadWarnings clears the list before
		// calling this.
		if (modules != null) {
			for (IMacroModule module : modules) {
				if (module != null) {
					if ("onWarning".equals(module.getEventName())) {
						WarningBO warning = moduleToWarning(module);
						warnings.add(warning);
					}
				}
			}
		}
	}
	
	/**
	 * 保存警告				
	 * @param olapQueryId
	 */
	public void saveWarnings(String olapQueryId) {
		IMacroService macroService = OlapQueryService.getInstance().getMacroService();
		
		List<? extends IMacroModule> modules = macroService.getMacroModulesByResId(olapQueryId);
		if (modules != null) {
			for (IMacroModule module : modules) {
				if (module != null) {
					if ("onWarning".equals(module.getEventName())) {
						// Every existing onWarning module of this query is deleted first, so
						// saving is a full replace: a warning missing from the list is gone from
						// storage afterwards.
						macroService.removeMacroModule(module.getId());
					}
				}
			}
		}
		
		// 保存新warnings
		Document doc = XmlUtility.newDocument();
		// toXmlNode is given the document element as its parent, so a dummy root is created first;
		// only the warning element itself is serialized as meta info.
		doc.appendChild(doc.createElement("dummy"));
		for (Iterator<WarningBO> it = warnings.iterator(); it.hasNext();) {
			WarningBO warningBO = it.next();
			Element elemWarning = warningBO.toXmlNode(doc.getDocumentElement());
			String metaInfo = XmlUtility.save(elemWarning);
			macroService.createMacroModule(olapQueryId, warningBO.getName(),
					ModuleType.ServerSide, ResourceType.olapQuery.name(),
					"onWarning", metaInfo, warningBO.toScript(),
					warningBO.isDisable());
		}
	}
	
	public void reloadWarnings(String id) {
		// Loaded warnings come first. Any previous warning whose id is not among them, such as one
		// created but not yet saved, is appended after them.
		List<WarningBO> oldWarnings = new ArrayList<WarningBO>(warnings);
		warnings.clear();
		loadWarnings(id);
		for (WarningBO oldWarning : oldWarnings) {
			boolean isExist = false;
			for (WarningBO warning : warnings) {
				if (StringUtil.equals(oldWarning.getId(), warning.getId())) {
					isExist = true;
					break;
				}
			}
			if (!isExist)
				warnings.add(oldWarning);
		}
	}
	
	private static WarningBO moduleToWarning(IMacroModule module) {
		String metaInfo = module.getMetaInfo();
		WarningBO warning;
		// A module without meta info becomes a warning carrying only the module's id, name and
		// script.
		if (StringUtil.isNullOrEmpty(metaInfo)) {
			warning = new WarningBO();
			warning.setId(module.getId());
			warning.setName(module.getName());
			warning.setAdvancedScript(module.getScript());
		} else {
			Document doc = XmlUtility.parse(metaInfo);
			warning = new WarningBO(doc.getDocumentElement());
			// When the parsed meta info holds a non-empty advanced script, it is replaced by the
			// module's stored script; an empty one stays as parsed.
			if(!StringUtil.isNullOrEmpty(warning.getAdvancedScript())){
				warning.setAdvancedScript(module.getScript());
			}
		}
		
		// The disabled flag always comes from the module.
		warning.setDisable(module.isDisabled());
		
		return warning;
	}
	
	private WarningBO getWarning(String warningId) {
		// Linear search by id that returns the first match, or null if none matches.
		for (Iterator<WarningBO> it = warnings.iterator(); it.hasNext();) {
			WarningBO warn = it.next();
			if (warn.getId().equals(warningId)) {
				return warn;
			}
		}
		return null;
	}
}
