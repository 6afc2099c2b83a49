package quararix.param;

/**
 * Opens parameter panels and keeps the value provider classes registered per ParamType.
 */
public interface IParameterPanelService {

	IParameterPanel openParameterPanel();

	/**
	 * Replaces any class registered earlier for the type. Providers that panels already hold are
	 * kept.
	 */
	void registerProvider(ParamType type, Class<? extends IParamValueProvider> providerClass);
}
