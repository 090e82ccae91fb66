package com.wellato.dbp.engageintegration.utils;

import com.konylabs.middleware.api.ConfigurableParametersHelper;

/**
 * Gives the services access to the server properties configured in the middleware host
 */
public class Config {

	private static ConfigurableParametersHelper configurableParametersHelper;

	/**
	 * Keeps the helper that the host hands to the service for reading its server properties
	 */
	public static void initialize(ConfigurableParametersHelper helper) {
		configurableParametersHelper = helper;
	}

	/**
	 * Returns the server property, or null if it is not set
	 */
	public static String getValue(String key) {
		return getValue(key, null);
	}

	/**
	 * Returns the server property, or the default value if it is not set
	 */
	public static String getValue(String key, String defaultValue) {
		// Throws NullPointerException if initialize has not stored a helper yet.
		String value = configurableParametersHelper.getServerProperty(key);
		// An empty value counts as unset.
		return (value == null || value.isEmpty()) ? defaultValue : value;
	}

	/**
	 * Returns the server property as an int, or the default value if it is not set
	 */
	public static int getIntValue(String key, int defaultValue) {
		String value = getValue(key);
		// A value that is not an integer after trimming, including one of only spaces, throws
		// NumberFormatException.
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}
}
