// Stand-in for the middleware host's services manager, holding a plain map of server properties.
package com.konylabs.middleware.api;

import java.util.Map;

public class ServicesManager {

	private final ConfigurableParametersHelper configurableParametersHelper;

	public ServicesManager(Map<String, String> serverProperties) {
		configurableParametersHelper = new ConfigurableParametersHelper(serverProperties);
	}

	public ConfigurableParametersHelper getConfigurableParametersHelper() {
		return configurableParametersHelper;
	}
}
