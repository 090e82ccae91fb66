// Stand-in for the Engage server: serves, on loopback, only the calls that EngageUserProvisioning makes,
// with its users and tokens held in memory.
package engage;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Usage: EngageServer port adminUser adminPassword [accessTokenLifetimeSeconds]
 */
public class EngageServer {

	/** users by id */
	public final Map<String, JsonObject> users = new ConcurrentHashMap<String, JsonObject>();
	public volatile String adminPassword;
	private final String adminUser;
	private final long accessTokenLifetimeMillis;
	/** expiry time of each access token issued */
	private final Map<String, Long> accessTokens = new ConcurrentHashMap<String, Long>();
	private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
	private final HttpServer server;

	public EngageServer(int port, String adminUser, String adminPassword, long accessTokenLifetimeSeconds)
			throws IOException {
		this.adminUser = adminUser;
		this.adminPassword = adminPassword;
		this.accessTokenLifetimeMillis = accessTokenLifetimeSeconds * 1000;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 3) {
			System.err.println("usage: EngageServer port adminUser adminPassword [accessTokenLifetimeSeconds]");
			System.exit(2);
		}
		long lifetime = args.length > 3 ? Long.parseLong(args[3]) : 3600;
		EngageServer engage = new EngageServer(Integer.parseInt(args[0]), args[1], args[2], lifetime);
		System.out.println("Engage stand-in listening on http://localhost:" + engage.start());
	}

	/** Starts serving and returns the port */
	public int start() {
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 404;
		JsonElement answer = null;
		try {
			String method = exchange.getRequestMethod();
			String rawPath = exchange.getRequestURI().getRawPath();
			String[] path = rawPath.split("/");
			for (int i = 0; i < path.length; i++) {
				path[i] = URLDecoder.decode(path[i], "UTF-8");
			}
			JsonObject body = "GET".equals(method) ? null
					: JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))
							.getAsJsonObject();
			if ("POST".equals(method) && "/api/auth/login".equals(rawPath)) {
				boolean admin = adminUser.equals(string(body, "username")) && adminPassword.equals(string(body, "password"));
				status = admin ? 200 : 401;
				answer = admin ? issueTokens() : null;
			} else if ("POST".equals(method) && "/api/auth/refreshToken".equals(rawPath)) {
				String refreshToken = string(body, "engageRefreshToken");
				boolean issued = refreshToken != null && refreshTokens.remove(refreshToken);
				status = issued ? 200 : 401;
				answer = issued ? issueTokens() : null;
			} else if (rawPath.equals("/api/users") || rawPath.startsWith("/api/users/")) {
				String authorization = exchange.getRequestHeaders().getFirst("Authorization");
				Long expiry = authorization == null ? null : accessTokens.get(authorization.replaceFirst("^Bearer ", ""));
				if (expiry == null || expiry < System.currentTimeMillis()) {
					status = 403;
				} else {
					answer = users(method, path, body);
					status = answer == null ? 404 : "POST".equals(method) ? 201 : 200;
				}
			}
		} catch (JsonParseException | IllegalStateException ex) {
			status = 400;
		}
		byte[] bytes = answer == null ? new byte[0] : new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Answers a call under /api/users, or null when it finds no user */
	private JsonElement users(String method, String[] path, JsonObject body) {
		if ("POST".equals(method) && path.length == 3) {
			String id = UUID.randomUUID().toString();
			JsonObject user = new JsonObject();
			user.addProperty("id", id);
			for (String member : new String[] {"username", "firstName", "lastName", "roles", "identities"}) {
				user.add(member, body.get(member));
			}
			users.put(id, user);
			System.out.println("created user " + user);
			return new JsonPrimitive(id);
		}
		if ("PUT".equals(method) && path.length == 4) {
			JsonObject user = users.get(path[3]);
			if (user != null) {
				for (Map.Entry<String, JsonElement> member : body.entrySet()) {
					user.add(member.getKey(), member.getValue());
				}
				System.out.println("updated user " + user);
			}
			return user == null ? null : new JsonObject();
		}
		if ("GET".equals(method) && path.length == 6 && "external".equals(path[3])) {
			for (JsonObject user : users.values()) {
				JsonArray identities = user.getAsJsonArray("identities");
				for (int i = 0; identities != null && i < identities.size(); i++) {
					JsonObject identity = identities.get(i).getAsJsonObject();
					if (path[4].equals(string(identity, "provider")) && path[5].equals(string(identity, "id"))) {
						return user;
					}
				}
			}
		}
		if ("GET".equals(method) && path.length == 6 && "by".equals(path[3]) && "username".equals(path[4])) {
			for (JsonObject user : users.values()) {
				if (path[5].equals(string(user, "username"))) {
					return user;
				}
			}
		}
		return null;
	}

	private JsonObject issueTokens() {
		String accessToken = UUID.randomUUID().toString();
		String refreshToken = UUID.randomUUID().toString();
		accessTokens.put(accessToken, System.currentTimeMillis() + accessTokenLifetimeMillis);
		refreshTokens.add(refreshToken);
		JsonObject tokens = new JsonObject();
		tokens.addProperty("engageAccessToken", accessToken);
		tokens.addProperty("engageRefreshToken", refreshToken);
		return tokens;
	}

	private static String string(JsonObject object, String name) {
		JsonElement member = object.get(name);
		return member == null || member.isJsonNull() ? null : member.getAsString();
	}
}
