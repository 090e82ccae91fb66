// Stand-in for the middleware host's registry exception.
package com.konylabs.middleware.registry;

public class AppRegistryException extends Exception {

	private static final long serialVersionUID = 1L;

	public AppRegistryException(String message) {
		super(message);
	}
}
