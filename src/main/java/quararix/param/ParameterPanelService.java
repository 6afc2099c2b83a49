/*
 * Keeps one shared instance that opens parameter panels, handing itself to each new
 * ParameterPanel, and maps each ParamType to a registered provider class. createProvider builds a
 * new provider of that class on every call.
 */
package quararix.param;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import quararix.QuararixException;
import quararix.util.CommonErrorCode;

/**
 * Opens parameter panels and keeps the value provider class registered for each ParamType.
 */
public class ParameterPanelService implements IParameterPanelService {
	private static final ParameterPanelService instance = new ParameterPanelService();

	/**
	 * Concurrent map, so registration and lookup may run on different threads. Registering a type
	 * again replaces its class, and a null type or class is refused by the map.
	 */
	private final Map<ParamType, Class<? extends IParamValueProvider>> providerClasses = new ConcurrentHashMap<ParamType, Class<? extends IParamValueProvider>>();

	public static ParameterPanelService getInstance() {
		return instance;
	}

	public IParameterPanel openParameterPanel() {
		return new ParameterPanel(this);
	}

	public void registerProvider(ParamType type, Class<? extends IParamValueProvider> providerClass) {
		providerClasses.put(type, providerClass);
	}

	/**
	 * Null when no class is registered for the type. Otherwise the declared no-argument
	 * constructor runs, and any reflection failure, including one thrown by that constructor,
	 * becomes a QuararixException carrying the class name.
	 */
	IParamValueProvider createProvider(ParamType type) {
		Class<? extends IParamValueProvider> c = providerClasses.get(type);
		if (c == null) {
			return null;
		}
		try {
			return c.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e).setDetail(c.getName());
		}
	}
}
