package com.wellato.dbp.engageintegration.services;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellato.dbp.engageintegration.utils.Config;
import com.wellato.dbp.engageintegration.utils.MiscUtils;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Param;
import com.konylabs.middleware.dataobject.Result;
import com.konylabs.middleware.registry.AppRegistryException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;

/**
 * This JavaService provides a single operation, 'ProvisionCustomer' which is called to provision
 * a customer in Engage.  It performs the following steps:
 * 1) Gets an access token from Engage (refresh or login), if needed
 * 2) Calls the 'getUserByExternalId' operation in Engage to see if a user with an external ID
 *    of the Kony customer ID already exists
 * 3) If not found, calls the 'getUserByUsername' operation in Engage in case the customer record
 *    was already created but they have not logged into Engage
 *    a) if not found, creates a new user in Engage using the 'createUser' operation using the Kony
 *       customer ID as the external ID, and username, first name and last name passed into this
 *       service
 *    b) if found, checks to make sure the CUSTOMER and MOBILE_USER roles are set on Engage user,
 *       and adds the external ID for Kony if not already set, and finally updates the user
 *       using the Engage 'updateUser' operation
 * 4) If user was found with external ID query, checks for name and username changes and performs
 *    and update if needed using the 'updateUser' operation in Engage
 */
public class EngageUserProvisioning implements JavaService2 {

	private static final String CONFIG_KEY_ENGAGE_URL = "ENGAGE_URL";
	private static final String CONFIG_KEY_ENGAGE_ADMIN_USER = "ENGAGE_ADMIN_USER";
	private static final String CONFIG_KEY_ENGAGE_ADMIN_PASSWORD = "ENGAGE_ADMIN_PASSWORD";
	private static final String CONFIG_KEY_ENGAGE_KONY_PROVIDER_ID = "ENGAGE_KONY_PROVIDER_ID";
	private static final String CONFIG_KEY_ENGAGE_REQUEST_TIMEOUT = "ENGAGE_REQUEST_TIMEOUT";
	private static final String ENGAGE_KONY_PROVIDER_TYPE = "EXTERNAL";
	/**
	 * Used when ENGAGE_KONY_PROVIDER_ID is not configured.
	 */
	private static final String ENGAGE_KONY_PROVIDER_ID_DEFAULT = "d32aad52-1386-4b5a-9118-83c09ba22249";

	private static final List<String> ENGAGE_CUSTOMER_USER_ROLES_LIST = 
			new ArrayList<String>(Arrays.asList("CUSTOMER", "MOBILE_USER"));

	/**
	 * Built once from the list, for the engageRoles output of a newly created user.
	 */
	private static final JsonArray ENGAGE_CUSTOMER_USER_ROLES_JSON = 
			MiscUtils.stringListToJsonArray(ENGAGE_CUSTOMER_USER_ROLES_LIST);

	/**
	 * Tokens are shared by every invocation. They are written only inside the synchronized
	 * tokenRefresh and read without a lock, so volatile makes each new value visible to other
	 * threads.
	 */
	private static volatile String engageAccessToken = null;
	private static volatile String engageRefreshToken = null;

	private static final Logger logger = 
			Logger.getLogger(EngageUserProvisioning.class);

	@Override
	public Object invoke(String methodID, Object[] maps,
			DataControllerRequest request, DataControllerResponse response) 
					throws Exception {
		// Code that loads classes through the thread context class loader resolves them from this
		// service's loader.
		Thread.currentThread().setContextClassLoader(
				EngageUserProvisioning.class.getClassLoader());
		Result result = new Result();
		// The operation name is matched case-insensitively.
		if ("ProvisionCustomer".equalsIgnoreCase(methodID)) {
			performProvisionCustomerOperation(maps, request, result);
		} else {
			MiscUtils.handleFailure(logger, result, 7777, 
					"Unknown operation: '" + methodID + "'");
		}
		return result;
	}

	/**
	 * Performs the 'ProvisionCustomer' operation.  See the class Javadoc for more information.
	 */
	private void performProvisionCustomerOperation(Object[] maps,
			DataControllerRequest request, Result result) throws AppRegistryException {
		try {			
			logger.info("EngageUserProvisioning received ProvisionCustomer call!");

			Map<String, String> inputParams = null;
			// maps[1] holds the request inputs. Without it inputParams stays null and customerId
			// is reported missing.
			if (maps != null && maps.length > 1) {
				inputParams = (Map<String, String>)maps[1];
			}

			// get and check Kony inputs
			String customerId = null;
			String username = null;
			String firstName = null;
			String lastName = null;
			// The checks short-circuit, so the result carries only the first missing or empty
			// parameter. lastName must be present but may be empty.
			if ((customerId = getInputParameter(inputParams, "customerId", true, result)) == null ||
					(username = getInputParameter(inputParams, "username", true, result)) == null ||
					(firstName = getInputParameter(inputParams, "firstName", true, result)) == null ||
					((lastName = getInputParameter(inputParams, "lastName", false, result)) == null)) {
				return; // there was an error
			}

			// get other configs
			Config.initialize(request.getServicesManager().getConfigurableParametersHelper());
			String engageKonyProviderId = Config.getValue(CONFIG_KEY_ENGAGE_KONY_PROVIDER_ID, ENGAGE_KONY_PROVIDER_ID_DEFAULT);

			// prepare base headers (not using access token yet)
			Map<String, String> headers = getBaseHeaders();

			// if needed, get the initial access token
			if (engageAccessToken == null) {
				if (!tokenRefresh(headers, result)) {
					return;
				}
			} else {
				// add access token to headers
				addAccessTokenToHeaders(headers);
			}

			// check for existing Engage user
			EngageResponse engageGetUserResponse = getUserByExternalId(customerId, engageKonyProviderId, headers);
			// A 404 means no user is linked to this customer ID yet. Any other non-200 status ends
			// the operation with a failure.
			if (engageGetUserResponse.statusCode != 200) {
				if (engageGetUserResponse.statusCode != 404) {
					MiscUtils.handleFailure(logger, result, 7777,
							"Engage returned status code " + engageGetUserResponse.statusCode + " while fetching user by external ID");
					return;
				}
				// A user found by username falls through to updateExistingUser, which adds the
				// missing identity and roles.
				engageGetUserResponse = getUserByUsername(username, headers);
				if (engageGetUserResponse.statusCode != 200) {
					if (engageGetUserResponse.statusCode == 404) {
						createNewUser(customerId, username, firstName, lastName, engageKonyProviderId, headers, result);						
					} else {
						MiscUtils.handleFailure(logger, result, 7777,
								"Engage returned status code" + engageGetUserResponse.statusCode + " while fetching user by username");
					}
					return;
				}
			}
			updateExistingUser(customerId, username, firstName, lastName, engageKonyProviderId, engageGetUserResponse, headers, result);
		} catch (Exception ex) {
			MiscUtils.handleFailure(logger, result, ex);
		}
	}

	/**
	 * Adds the 'Authorization' header using the current value of the 'engageAccessToken' variable
	 */
	private static void addAccessTokenToHeaders(Map<String, String> headers) {
		// update header
		headers.put("Authorization", "Bearer " + engageAccessToken);
	}

	/**
	 * Creates the new user in Engage using the 'createUser' operation.  
	 */
	private static void createNewUser(String externalId, String username, String firstName, String lastName, 
			String engageKonyProviderId, Map<String, String> headers, Result result) throws Exception {
		logger.trace("Creating new Engage user");

		// url
		String createUserURL = Config.getValue(CONFIG_KEY_ENGAGE_URL) + "/api/users";

		// parameters
		Map<String, Object> createUserParams = new HashMap<String, Object>();
		createUserParams.put("username", username);
		createUserParams.put("firstName", firstName);
		createUserParams.put("lastName", lastName);
		createUserParams.put("roles", ENGAGE_CUSTOMER_USER_ROLES_LIST);
		Map<String, String> identity = new EngageIdentityMap(ENGAGE_KONY_PROVIDER_TYPE, engageKonyProviderId, externalId);
		createUserParams.put("identities", new ArrayList<Map<String, String>>(Arrays.asList(identity)));

		// invoke
		EngageResponse createUserResponse = invokeHttp(createUserURL, "POST", createUserParams, headers);
		logger.trace("Engage \"Create User\" Response = " + createUserResponse.toString());
		if (createUserResponse == null || createUserResponse.statusCode != 201) {
			MiscUtils.handleFailure(logger, result, 7777, "Failed to create user in Engage");
		} else {
			// the body of the response from the 'createUser' operation is the id of the user created
			String id = createUserResponse.bodyJson.getAsString();
			// Output params: the Engage user id, the roles as a JSON array string, and
			// created=true.
			result.addParam(new Param("engageUserId", id, "string"));
			result.addParam(new Param("engageRoles", ENGAGE_CUSTOMER_USER_ROLES_JSON.toString(), "string"));
			result.addParam(new Param("created", Boolean.toString(true), "string"));
			MiscUtils.handleSuccess(logger, result);
		}
	}

	/**
	 * Return the headers that would be used for all operations.  For now, this just
	 * contains the header value to indicate that JSON is passed
	 */
	private static Map<String, String> getBaseHeaders() {
		// A new map on each call, because tokenRefresh and addAccessTokenToHeaders add
		// Authorization to the map they are given.
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");
		return headers;
	}

	/**
	 * Calls the 'getUserByExternalId' operation in Engage
	 */
	private static EngageResponse getUserByExternalId(String externalId, String engageKonyProviderId,
			Map<String, String> headers) throws Exception {
		logger.trace("Fetching user from Engage using external ID " + externalId);
		// Both path segments are URL-encoded, so IDs containing '/' or spaces stay in their own
		// segment.
		String getUserURL = Config.getValue(CONFIG_KEY_ENGAGE_URL) + 
				"/api/users/external/" + URLEncoder.encode(engageKonyProviderId, "UTF-8") +
				"/" + URLEncoder.encode(externalId, "UTF-8");
		EngageResponse getUserResponse = invokeHttp(getUserURL, "GET", null, headers);
		logger.trace("Engage \"Get User By External ID\" Response = " + getUserResponse.toString());
		return getUserResponse;
	}

	/**
	 * Calls the 'getUserByUsername' operation in Engage
	 */
	private static EngageResponse getUserByUsername(String username, Map<String, String> headers) throws Exception {
		logger.trace("Fetching user from Engage using username " + username);
		String getUserURL = Config.getValue(CONFIG_KEY_ENGAGE_URL) + 
				"/api/users/by/username/" + URLEncoder.encode(username, "UTF-8");
		EngageResponse getUserResponse = invokeHttp(getUserURL, "GET", null, headers);
		logger.trace("Engage \"Get User By Username\" Response = " + getUserResponse.toString());
		return getUserResponse;
	}

	/**
	 * Helper method for getting input parameters
	 */
	private static String getInputParameter(Map<String, String> inputParams, String paramName, 
			boolean valueRequired, Result result) {
		String paramValue = null;
		if (inputParams != null) {
			paramValue = inputParams.get(paramName);
		}
		if (paramValue == null) {
			MiscUtils.handleFailure(logger, result, 7777,
					"Required parameter '" + paramName + "' was missing from the request");
			return null;
		} else if (valueRequired && paramValue.length() == 0) {
			MiscUtils.handleFailure(logger, result, 7777,
					"Required parameter '" + paramName + "' has not been assigned a value");
			return null;
		}
		return paramValue;
	}

	/**
	 * Helper method for invoking http requests to the Engage server (auth retry enabled)
	 */
	private static EngageResponse invokeHttp(String url, String httpMethod,
			Map<String, Object> inputParams, Map<String, String> headerParams) throws Exception {
		return invokeHttp(url, httpMethod, inputParams, headerParams, false);
	}

	/**
	 * Helper method for invoking http requests to the Engage server (auth retry enabled/disabled
	 * using the "authRetry" parameter)
	 */
	private static EngageResponse invokeHttp(String url, String httpMethod,
			Map<String, Object> inputParams, Map<String, String> headerParams, boolean authRetry) 
					throws Exception {
		// A new client on each call, closed in the finally below.
		CloseableHttpClient client = HttpClients.createDefault();
		CloseableHttpResponse response = null;
		JsonElement bodyJson = null;
		EngageResponse result = null;
		try {			
			HttpUriRequest finalRequest = null;
			if (httpMethod != null) {
				switch (httpMethod) {
				case "POST":
					HttpPost postRequest = new HttpPost(url);
					updateBody(postRequest, inputParams, headerParams);
					finalRequest = postRequest;
					break;
				case "GET":
					finalRequest = new HttpGet(url);
					break;
				case "PUT":
					HttpPut putRequest = new HttpPut(url);
					updateBody(putRequest, inputParams, headerParams);
					finalRequest = putRequest;
					break;
				}
			}
			if (finalRequest == null) {
				throw new RuntimeException("Unknown/unhandled HTTP method: " + httpMethod);
			} else {
				updateHeader(finalRequest, headerParams);
				// Read on each request, so a changed setting applies without a restart.
				final int timeout = Config.getIntValue(CONFIG_KEY_ENGAGE_REQUEST_TIMEOUT, 15);
				final HttpUriRequest requestToAbort = finalRequest;
				Timer timer = null;
				// The timeout is in seconds (default 15, so 15 * 1000 = 15000 ms), and zero or
				// less disables it. Aborting from the timer thread makes client.execute throw. The
				// timer covers only execute, not the body read in processResponse.
				if (timeout > 0) {
					// abort the request if it takes longer than the configured timeout (seconds)
					TimerTask task = new TimerTask() {
						@Override
						public void run() {
							requestToAbort.abort();
						}
					};
					// A daemon timer, so a pending abort never holds the JVM open.
					timer = new Timer(true);
					timer.schedule(task, timeout * 1000);
				}
				try {
					response = client.execute(finalRequest);
				} finally {
					// Cancelled in finally so a request that finished, or failed, is not aborted
					// later.
					if (timer != null) {
						timer.cancel();
					}
				}
				int statusCode = response.getStatusLine().getStatusCode();
				// The body is parsed as JSON whatever the status code. A body that is not JSON
				// throws out of invokeHttp.
				bodyJson = processResponse(response);
				result = new EngageResponse(statusCode, bodyJson);
				// A 403 is taken as an expired token. tokenRefresh writes the new Authorization
				// header into headerParams, so the retry sends it. authRetry=true on the retry
				// stops a second 403 from looping.
				if (result.statusCode == 403 && !authRetry) {
					// 403 (FORBIDDEN) is treated as an expired access token
					logger.trace("Got FORBIDDEN response, attempting to refresh Engage access token");
					if (tokenRefresh(headerParams, null)) {
						// token refresh worked, retry the original request
						return invokeHttp(url, httpMethod, inputParams, headerParams, true);
					}
				}
			}
		} finally {
			// The broad catch also absorbs the null response left when execute threw.
			try {
				response.close();
			} catch (Exception ex1) {
				// ignore
			}
			try {
				client.close();
			} catch (Exception ex2) {
				// ignore
			}
		}
		return result;
	}

	/**
	 * Processes the HttpResponse and returns the parsed JsonElement (null if there is no body)
	 */
	private static JsonElement processResponse(HttpResponse response) throws IOException {
		HttpEntity responseEntity = response.getEntity();
		JsonElement jsonElement = null;
		if (responseEntity != null) {
			InputStream responseStream = null;
			try {
				responseStream = responseEntity.getContent();
				JsonParser parser = new JsonParser();
				jsonElement = parser.parse(new InputStreamReader(responseStream, StandardCharsets.UTF_8));
			} finally {
				try {
					responseStream.close();
				} catch (IOException ex) {
					// ignore
				}
			}
		}
		return jsonElement;
	}

	/**
	 * Performs a Token Refresh against the Engage Server
	 */
	private static synchronized boolean tokenRefresh(Map<String, String> headers, Result result) 
			throws Exception {
		// A refresh is tried first, and login only when there is no refresh token or the refresh
		// yields no access token.
		if (engageRefreshToken != null) {
			// try a refresh with the current refresh token
			String engageRefreshTokenURL = Config.getValue(CONFIG_KEY_ENGAGE_URL) + 
					"/api/auth/refreshToken";
			Map<String, Object> refreshTokenParams = new HashMap<String, Object>();
			refreshTokenParams.put("clientAlias", "client-mob");
			refreshTokenParams.put("engageRefreshToken", engageRefreshToken);
			// authRetry=true so a 403 from the auth endpoint does not call tokenRefresh again.
			// Fresh base headers are used so the old bearer token is not sent.
			EngageResponse refreshTokenResponse = invokeHttp(engageRefreshTokenURL, 
					"POST", refreshTokenParams, getBaseHeaders(), true);
			logger.trace("Engage \"Refresh Token\" Response status = "
					+ (refreshTokenResponse != null ? refreshTokenResponse.statusCode : "none"));
			String accessToken = null;
			String refreshToken = null;
			if (refreshTokenResponse != null &&
					refreshTokenResponse.statusCode == 200 &&
					refreshTokenResponse.bodyJson != null &&
					refreshTokenResponse.bodyJson.isJsonObject()) {

				JsonObject bodyJsonObject = refreshTokenResponse.bodyJson.getAsJsonObject();
				accessToken = MiscUtils.getStringFromJsonObject(bodyJsonObject,
						"engageAccessToken", false);
				logger.trace("Engage Access Token " + (accessToken != null ? "received" : "missing"));
				refreshToken = MiscUtils.getStringFromJsonObject(bodyJsonObject,
						"engageRefreshToken", false);
				logger.trace("Engage Refresh Token " + (refreshToken != null ? "received" : "missing"));
				if (accessToken != null) {
					engageAccessToken = accessToken;
					// This may store null when the response omits a refresh token. The next
					// refresh then goes straight to login.
					engageRefreshToken = refreshToken;
					addAccessTokenToHeaders(headers);
					return true;
				}
			}
		}
		
		// either the refresh token doesn't exist or it failed, so now try a normal login
		// to get a new access and refresh token
		String engageLoginURL = Config.getValue(CONFIG_KEY_ENGAGE_URL) + 
				"/api/auth/login";
		Map<String, Object> loginParams = new HashMap<String, Object>();
		loginParams.put("username", Config.getValue(CONFIG_KEY_ENGAGE_ADMIN_USER));
		loginParams.put("password", Config.getValue(CONFIG_KEY_ENGAGE_ADMIN_PASSWORD));
		EngageResponse loginResponse = invokeHttp(engageLoginURL, 
				"POST", loginParams, getBaseHeaders(), true);
		logger.trace("Engage \"Login\" Response status = "
				+ (loginResponse != null ? loginResponse.statusCode : "none"));
		String accessToken = null;
		String refreshToken = null;
		if (loginResponse != null &&
				loginResponse.statusCode == 200 &&
				loginResponse.bodyJson != null &&
				loginResponse.bodyJson.isJsonObject()) {
			JsonObject bodyJsonObject = loginResponse.bodyJson.getAsJsonObject();
			accessToken = MiscUtils.getStringFromJsonObject(bodyJsonObject,
					"engageAccessToken", false);
			logger.trace("Engage Access Token " + (accessToken != null ? "received" : "missing"));
			refreshToken = MiscUtils.getStringFromJsonObject(bodyJsonObject,
					"engageRefreshToken", false);
			logger.trace("Engage Refresh Token " + (refreshToken != null ? "received" : "missing"));
		}
		if (accessToken == null) {
			MiscUtils.handleFailure(logger, result, 7777,
					"Failed to obtain access token from Engage");
			return false;
		}
		engageAccessToken = accessToken;
		engageRefreshToken = refreshToken;
		addAccessTokenToHeaders(headers);
		return true;
	}

	/**
	 * Checks for updates in the firstName, lastName, username, roles and external ID for the specified
	 * Engage user
	 */
	private static void updateExistingUser(String externalId, String username, String firstName, String lastName, 
			String engageKonyProviderId, EngageResponse engageGetUserResponse, Map<String, String> headers, 
			Result result) throws Exception {
		logger.trace("Checking existing Engage user for updates");
		// The body must be a JSON object with string id, username, firstName and lastName. A
		// missing field throws, and the caller's catch turns that into a failure result.
		JsonObject engageUserJson = engageGetUserResponse.bodyJson.getAsJsonObject();
		String existingId = engageUserJson.get("id").getAsString();
		String existingUserName = engageUserJson.get("username").getAsString();
		String existingFirstName = engageUserJson.get("firstName").getAsString();
		String existingLastName = engageUserJson.get("lastName").getAsString();
		JsonArray existingRoles = engageUserJson.getAsJsonArray("roles");
		JsonArray existingIdentities = engageUserJson.getAsJsonArray("identities");
		Map<String, Object> updateUserParams = new HashMap<String, Object>();

		// check for username change
		if (!username.equals(existingUserName)) {
			updateUserParams.put("username", username);
		}

		// check for first name change
		if (!firstName.equals(existingFirstName)) {
			updateUserParams.put("firstName", firstName);
		}

		// check for last name change
		if (!lastName.equals(existingLastName)) {
			updateUserParams.put("lastName", lastName);
		}

		// check roles
		boolean rolesChanged = false;
		List<String> roles;
		// Empty or missing roles are replaced by the customer roles. Otherwise existing roles keep
		// their order and missing customer roles are appended, e.g. ["ADMIN","CUSTOMER"] becomes
		// ["ADMIN","CUSTOMER","MOBILE_USER"].
		if (existingRoles == null || existingRoles.size() == 0) {
			// This points to the shared static list, which must not be modified afterwards.
			roles = ENGAGE_CUSTOMER_USER_ROLES_LIST; // overwrite empty/null roles with the customer roles
			rolesChanged = true;
		} else {
			roles = new ArrayList<String>();
			for (JsonElement role : existingRoles) {
				roles.add(role.getAsString());
			}
			for (String role : ENGAGE_CUSTOMER_USER_ROLES_LIST) {
				if (!roles.contains(role)) {
					roles.add(role); // append the missing customer role to the list
					rolesChanged = true;
				}
			}
		}
		if (rolesChanged) {
			updateUserParams.put("roles", roles);
		}

		// check identities for external id change
		List<Map<String, String>> identities = new ArrayList<Map<String, String>>();
		boolean identitiesChanged = false;
		boolean identityFound = false;
		if (existingIdentities != null) {
			for (int i=0; i<existingIdentities.size(); i++) {
				JsonObject existingIdentity = existingIdentities.get(i).getAsJsonObject();
				String type = existingIdentity.get("type").getAsString();
				String provider = existingIdentity.get("provider").getAsString();
				String id = existingIdentity.get("id").getAsString();
				// A matching identity with a different id is rewritten to externalId. Other
				// identities are copied so the list sent in the update still holds them.
				if (ENGAGE_KONY_PROVIDER_TYPE.equals(type) &&
						engageKonyProviderId.equals(provider)) {
					// found matching identity for our Kony id
					identityFound = true;
					if (externalId.equals(id)) {
						// no changes needed
						break;
					}
					identities.add(new EngageIdentityMap(type, provider, externalId));
					identitiesChanged = true;
				} else {
					// keep every other identity in the new identities list
					identities.add(new EngageIdentityMap(type, provider, id));
				}
			}
		}
		// With no identity for this provider type and ID, one is appended, which links a user
		// found only by username.
		if (!identityFound) {
			identities.add(new EngageIdentityMap(EngageUserProvisioning.ENGAGE_KONY_PROVIDER_TYPE,
					engageKonyProviderId, externalId));
			identitiesChanged = true;
		}
		if (identitiesChanged) {
			updateUserParams.put("identities", identities);
		}

		// update the Engage user (or don't if nothing changed)
		if (updateUserParams.size() > 0) {
			logger.trace("Changes detected, updating Engage user");
			String updateUserURL = Config.getValue(CONFIG_KEY_ENGAGE_URL) + 
					"/api/users/" + URLEncoder.encode(existingId, "UTF-8");
			EngageResponse updateUserResponse = invokeHttp(updateUserURL, 
					"PUT", updateUserParams, headers);
			logger.trace("Engage \"Update User\" Response = " + updateUserResponse.toString());
			if (updateUserResponse == null || updateUserResponse.statusCode != 200) {
				MiscUtils.handleFailure(logger, result, 7777, "Failed to update user in Engage");
				return;
			}
		} else {
			logger.trace("No changes detected, Engage user not updated");
		}

		// success
		result.addParam(new Param("engageUserId", existingId, "string"));
		result.addParam(new Param("engageRoles", MiscUtils.stringListToJsonArray(roles).toString(), "string"));
		result.addParam(new Param("created", Boolean.toString(false), "string"));
		MiscUtils.handleSuccess(logger, result);
	}

	/**
	 * Helper method for updating custom headers on the outgoing request
	 */
	private static void updateHeader(HttpRequest request, Map<String, String> headerParams) {
		if (headerParams != null) {
			for (Iterator<String> iter = headerParams.keySet().iterator(); iter.hasNext();) {
				String key = iter.next();
				String value = headerParams.get(key);
				request.addHeader(key, value);
			}
		}
	}

	/**
	 * Helper method for updating the body of an outgoing POST/PUT request.  If 'Content-Type' is "application/json"
	 * it will write the body as JSON, otherwise it will be sent as a url-encoded form message
	 */
	private static void updateBody(HttpEntityEnclosingRequest request,
			Map<String, Object> inputParams, Map<String, String> headerParams) throws UnsupportedEncodingException {
		if (inputParams != null) {
			HttpEntity entity;
			// Every caller here passes base headers with JSON Content-Type, so the form branch is
			// taken only by other header maps.
			if (headerParams != null && "application/json".equals(headerParams.get("Content-Type"))) {
				String inputParamsJson = new Gson().toJson(inputParams);
				entity = new StringEntity(inputParamsJson, ContentType.APPLICATION_JSON);
			} else {
				List<NameValuePair> inputParamList = new ArrayList<NameValuePair>();
				for (Iterator<String> iter = inputParams.keySet().iterator(); iter.hasNext();) {
					String key = iter.next();
					String value = inputParams.get(key).toString();
					inputParamList.add(new BasicNameValuePair(key, value));
				}
				entity = new UrlEncodedFormEntity(inputParamList, "UTF-8");
			}
			request.setEntity(entity);
		}
	}

	/**
	 * Wrapper around the bare essentials from the Engage server response
	 */
	private static class EngageResponse {

		/**
		 * bodyJson is null when the response has no entity.
		 */
		public int statusCode;
		public JsonElement bodyJson;

		public EngageResponse(int statusCode, JsonElement bodyJson) {
			this.statusCode = statusCode;
			this.bodyJson = bodyJson;
		}

		@Override
		public String toString() {
			return "statusCode:" + statusCode + " bodyJson:" + bodyJson;
		}
	}

	/**
	 * Map to represent an Engage user identity
	 */
	private static class EngageIdentityMap extends HashMap<String, String> {

		private static final long serialVersionUID = 1L;

		/**
		 * A plain map, so Gson writes it as a JSON object with type, provider and id.
		 */
		public EngageIdentityMap(String type, String provider, String id) {
			put("type", type);
			put("provider", provider);
			put("id", id);
		}
	}
}
