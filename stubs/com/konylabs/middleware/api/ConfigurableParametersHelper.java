// Stand-in for the middleware host's configurable parameters, answering from a plain map of server properties.
package com.konylabs.middleware.api;

import java.util.Map;

public class ConfigurableParametersHelper {

	private final Map<String, String> serverProperties;

	public ConfigurableParametersHelper(Map<String, String> serverProperties) {
		this.serverProperties = serverProperties;
	}

	public String getServerProperty(String key) {
		return serverProperties.get(key);
	}
}
