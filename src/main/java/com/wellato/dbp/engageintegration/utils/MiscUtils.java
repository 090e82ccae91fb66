package com.wellato.dbp.engageintegration.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.konylabs.middleware.dataobject.Param;
import com.konylabs.middleware.dataobject.Result;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Helpers shared by the services: JSON conversions and the status params of an operation's result
 */
public class MiscUtils {

	/**
	 * Every failure caused by an exception reports this opstatus; the tests expect "7777".
	 */
	private static final int EXCEPTION_ERROR_CODE = 7777;

	/**
	 * Converts a list of strings to a JSON array of strings
	 */
	public static JsonArray stringListToJsonArray(List<String> list) {
		JsonArray jsonArray = new JsonArray();
		// A null list throws NullPointerException; a null element becomes JSON null.
		for (String value : list) {
			jsonArray.add(value);
		}
		return jsonArray;
	}

	/**
	 * Returns the named string member of the JSON object; if it is absent or JSON null, throws
	 * when it is required and returns null otherwise
	 */
	public static String getStringFromJsonObject(JsonObject jsonObject, String name, boolean required) {
		JsonElement member = jsonObject.get(name);
		if (member == null || member.isJsonNull()) {
			if (required) {
				throw new IllegalArgumentException("Required member '" + name + "' is missing from the JSON object");
			}
			return null;
		}
		// A number or boolean member is returned as its text; an object member throws.
		return member.getAsString();
	}

	/**
	 * Logs the error and sets the 'opstatus' and 'errmsg' params on the result (if there is one)
	 */
	public static void handleFailure(Logger logger, Result result, int code, String message) {
		logger.error(message);
		setStatus(result, code, message);
	}

	/**
	 * Logs the exception caught by an operation and sets it as the failure on the result (if there is one)
	 */
	public static void handleFailure(Logger logger, Result result, Exception ex) {
		logger.error("Operation failed with an exception", ex);
		// errmsg holds what Exception.toString gives: the class name, then the message if there is
		// one.
		setStatus(result, EXCEPTION_ERROR_CODE, ex.toString());
	}

	/**
	 * Sets the 'opstatus' param of the result to 0 (success)
	 */
	public static void handleSuccess(Logger logger, Result result) {
		logger.info("Operation succeeded");
		result.addParam(new Param("opstatus", "0", "int"));
	}

	private static void setStatus(Result result, int code, String message) {
		// Without a result, the failure is only logged.
		if (result != null) {
			result.addParam(new Param("opstatus", Integer.toString(code), "int"));
			result.addParam(new Param("errmsg", message, "string"));
		}
	}
}
