/*
 * Tests run EngageUserProvisioning through its invoke method the way the host does, against an
 * in-process EngageServer bound to loopback on a port the OS picks. Each test gets a fresh server
 * from the @Before method, and the @After method stops it, so no users or tokens carry over
 * between tests. Each invoke builds the server properties and input params anew. Assertions read
 * the result's opstatus, errmsg, created and engageUserId params, and look in the server's users
 * map to see what was written.
 */
package com.wellato.dbp.engageintegration.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.konylabs.middleware.api.ServicesManager;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

import engage.EngageServer;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs ProvisionCustomer as the host does, against the Engage stand-in on a free loopback port
 */
public class EngageUserProvisioningTest {

	private static final String PROVIDER = "bank provider";
	/**
	 * The external identity a provisioned user should carry, with %s filled by the customerId; its
	 * provider matches the ENGAGE_KONY_PROVIDER_ID set in invoke.
	 */
	private static final String IDENTITY = "{\"type\":\"EXTERNAL\",\"provider\":\"" + PROVIDER + "\",\"id\":\"%s\"}";

	private EngageServer engage;
	private int port;
	/**
	 * Both fields are read on every invoke, so a test can change them between calls to break the
	 * login or move the base URL.
	 */
	private String adminPassword = "secret";
	private String engagePath = "";

	@Before
	public void startEngage() throws Exception {
		startEngage(3600);
	}

	@After
	public void stopEngage() {
		engage.stop();
	}

	private void startEngage(long accessTokenLifetimeSeconds) throws Exception {
		// Port 0 lets the OS choose a free port, and start returns the one actually bound, which
		// invoke puts into ENGAGE_URL.
		engage = new EngageServer(0, "admin", "secret", accessTokenLifetimeSeconds);
		port = engage.start();
	}

	private Result invoke(String operation, String... nameValues) throws Exception {
		Map<String, String> serverProperties = new HashMap<String, String>();
		serverProperties.put("ENGAGE_URL", "http://localhost:" + port + engagePath);
		serverProperties.put("ENGAGE_ADMIN_USER", "admin");
		serverProperties.put("ENGAGE_ADMIN_PASSWORD", adminPassword);
		serverProperties.put("ENGAGE_KONY_PROVIDER_ID", PROVIDER);
		Map<String, String> inputParams = new HashMap<String, String>();
		// nameValues alternate name and value, so ("username", "sam") gives {username=sam}; an odd
		// count throws ArrayIndexOutOfBoundsException on nameValues[i + 1].
		for (int i = 0; i < nameValues.length; i += 2) {
			inputParams.put(nameValues[i], nameValues[i + 1]);
		}
		// The input params go in as the second element of the array with the first left null, as
		// HostRunner passes them too.
		return (Result) new EngageUserProvisioning().invoke(operation, new Object[] {null, inputParams},
				new DataControllerRequest(new ServicesManager(serverProperties)), new DataControllerResponse());
	}

	private Result provision(String customerId, String username, String firstName, String lastName) throws Exception {
		return invoke("ProvisionCustomer", "customerId", customerId, "username", username,
				"firstName", firstName, "lastName", lastName);
	}

	private static String param(Result result, String name) {
		// Gives null for an absent param so that assertEquals reports the missing value instead of
		// throwing NullPointerException.
		return result.getParamByName(name) == null ? null : result.getParamByName(name).getValue();
	}

	private static JsonObject json(String text) {
		return JsonParser.parseString(text).getAsJsonObject();
	}

	@Test
	public void createsNewCustomer() throws Exception {
		Result result = provision("c-1", "jane.doe@example.com", "Jane", "Doe");

		assertEquals("0", param(result, "opstatus"));
		assertEquals("true", param(result, "created"));
		assertEquals("[\"CUSTOMER\",\"MOBILE_USER\"]", param(result, "engageRoles"));
		JsonObject user = engage.users.get(param(result, "engageUserId"));
		assertEquals("jane.doe@example.com", user.get("username").getAsString());
		assertEquals("[\"CUSTOMER\",\"MOBILE_USER\"]", user.get("roles").toString());
		assertEquals(json(String.format(IDENTITY, "c-1")), user.getAsJsonArray("identities").get(0));
	}

	@Test
	public void linksUserFoundByUsername() throws Exception {
		// The seeded user already has role TELLER and an identity from another provider, so the
		// checks show that the existing roles stay first with the new ones appended, and that the
		// new identity is added beside the old one (size 2).
		engage.users.put("u-2", json("{\"id\":\"u-2\",\"username\":\"sam\",\"firstName\":\"Sam\",\"lastName\":\"Lee\","
				+ "\"roles\":[\"TELLER\"],\"identities\":[{\"type\":\"SOCIAL\",\"provider\":\"other\",\"id\":\"s-9\"}]}"));

		Result result = provision("c-2", "sam", "Sam", "Lee");

		assertEquals("0", param(result, "opstatus"));
		assertEquals("false", param(result, "created"));
		assertEquals("u-2", param(result, "engageUserId"));
		JsonObject user = engage.users.get("u-2");
		assertEquals("[\"TELLER\",\"CUSTOMER\",\"MOBILE_USER\"]", user.get("roles").toString());
		assertEquals(2, user.getAsJsonArray("identities").size());
		assertTrue(user.getAsJsonArray("identities").contains(json(String.format(IDENTITY, "c-2"))));
	}

	@Test
	public void updatesNameOfLinkedUser() throws Exception {
		// The first call creates and links the user. The second finds that same user by its c-3
		// identity, so only one user exists and just firstName changes.
		provision("c-3", "jon", "Jon", "Smith");

		Result result = provision("c-3", "jon", "John", "Smith");

		assertEquals("0", param(result, "opstatus"));
		assertEquals("false", param(result, "created"));
		assertEquals(1, engage.users.size());
		assertEquals("John", engage.users.get(param(result, "engageUserId")).get("firstName").getAsString());
	}

	@Test
	public void refreshesExpiredAccessToken() throws Exception {
		engage.stop();
		// A 1-second access token lifetime lets the test reach expiry quickly.
		startEngage(1);
		assertEquals("0", param(provision("c-4", "ann", "Ann", "Ray"), "opstatus"));
		// 1500 ms is past the 1 s lifetime, so the access token from the first call has expired
		// when the second call runs.
		Thread.sleep(1500);
		engage.adminPassword = "changed"; // a new login would fail: only the refresh token gets a new access token

		Result result = provision("c-4", "ann", "Anna", "Ray");

		assertEquals("0", param(result, "opstatus"));
		assertEquals("Anna", engage.users.get(param(result, "engageUserId")).get("firstName").getAsString());
	}

	@Test
	public void failsOnWrongAdminPassword() throws Exception {
		// With this password the login is answered 401, so the service reports 7777, the code
		// MiscUtils sets for a caught exception, and no user is created.
		adminPassword = "wrong";

		Result result = provision("c-5", "bob", "Bob", "Stone");

		assertEquals("7777", param(result, "opstatus"));
		assertTrue(engage.users.isEmpty());

		engagePath = "/api/users"; // login and refresh there answer 403 (FORBIDDEN)
		assertEquals("7777", param(provision("c-5", "bob", "Bob", "Stone"), "opstatus"));
	}

	@Test
	public void rejectsBadInput() throws Exception {
		// username is left out entirely here, while the next call sends firstName as an empty
		// string; the two cases give different messages.
		Result missing = invoke("ProvisionCustomer", "customerId", "c-6", "firstName", "Eve", "lastName", "Moss");
		assertEquals("7777", param(missing, "opstatus"));
		assertEquals("Required parameter 'username' was missing from the request", param(missing, "errmsg"));

		Result empty = invoke("ProvisionCustomer", "customerId", "c-6", "username", "eve", "firstName", "", "lastName", "Moss");
		assertEquals("7777", param(empty, "opstatus"));
		assertEquals("Required parameter 'firstName' has not been assigned a value", param(empty, "errmsg"));

		// An operation name the service does not handle, sent with no params, still yields a 7777
		// result rather than an exception.
		Result unknown = invoke("DeleteCustomer");
		assertEquals("7777", param(unknown, "opstatus"));
		assertEquals("Unknown operation: 'DeleteCustomer'", param(unknown, "errmsg"));
		assertTrue(engage.users.isEmpty());
	}
}
