// Stand-in for the middleware host's request: it only hands on the host's services manager.
package com.konylabs.middleware.controller;

import com.konylabs.middleware.api.ServicesManager;
import com.konylabs.middleware.registry.AppRegistryException;

public class DataControllerRequest {

	private final ServicesManager servicesManager;

	public DataControllerRequest(ServicesManager servicesManager) {
		this.servicesManager = servicesManager;
	}

	public ServicesManager getServicesManager() throws AppRegistryException {
		return servicesManager;
	}
}
