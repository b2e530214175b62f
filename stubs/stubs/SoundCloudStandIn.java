/*
 * Stand-in for SoundCloud's API server (api.soundcloud.com), which can't be reached here.
 * HTTPS on 127.0.0.1:443; the hosts file beside it and the trust store that the build makes point
 * the real SoundCloud client at it. Every answer is computed from the request and the account
 * and playlists in stubs/soundcloud.json.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SoundCloudStandIn {
	public static final String BASE = "https://api.soundcloud.com";
	private static boolean started = false;
	private static JSONObject data;
	private static final Set<String> tokens = new HashSet<String>();
	private static final Pattern PLAYLISTS = Pattern.compile("/users/(\\d+)/playlists\\.json");
	private static final Pattern DOWNLOAD = Pattern.compile("/tracks/(\\d+)/download");
	private static final Pattern FILE = Pattern.compile("/files/(\\d+)\\.mp3");

	/** Starts the SoundCloud and web services stand-ins once; both need root for their ports. */
	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "soundcloud.json")), "UTF-8"));
		char[] password = System.getProperty("stubs.password").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream(System.getProperty("stubs.keystore")), password);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		try {
			HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server.createContext("/", SoundCloudStandIn::handle);
			server.start();
			WebServicesStandIn.start();
		} catch (BindException e) {
			// another class loader of this JVM already serves the same data
		}
		started = true;
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> params = params(ex.getRequestURI().getRawQuery());
			if ("POST".equals(ex.getRequestMethod())) {
				params.putAll(params(new String(readAll(ex.getRequestBody()), "UTF-8")));
			}
			String path = ex.getRequestURI().getPath();
			JSONObject account = data.getJSONObject("account");
			if (path.equals("/oauth2/token")) {
				token(ex, params, account);
				return;
			}
			Matcher file = FILE.matcher(path);
			if (file.matches()) {
				JSONObject track = track(file.group(1));
				reply(ex, track == null ? 404 : 200, "audio/mpeg", track == null ? new byte[0] : audio(track));
				return;
			}
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			String token = auth != null ? auth.replaceFirst("^OAuth ", "") : params.get("oauth_token");
			String clientId = params.get("client_id");
			if (!tokens.contains(token) || (clientId != null && !clientId.equals(account.getString("client_id")))) {
				json(ex, 401, "{\"error\":\"401 - Unauthorized\"}");
				return;
			}
			Matcher playlists = PLAYLISTS.matcher(path);
			Matcher download = DOWNLOAD.matcher(path);
			if (path.equals("/me") || path.equals("/me.json")) {
				json(ex, 200, new JSONObject().put("id", account.getInt("id")).put("username", account.getString("username")).toString());
			} else if (playlists.matches() && playlists.group(1).equals(account.getString("id"))) {
				json(ex, 200, playlists().toString());
			} else if (download.matches() && track(download.group(1)) != null) {
				ex.getResponseHeaders().set("Location", BASE + "/files/" + download.group(1) + ".mp3");
				reply(ex, 302, "text/plain", new byte[0]);
			} else {
				json(ex, 404, "{\"error\":\"404 - Not Found\"}");
			}
		} catch (Exception e) {
			e.printStackTrace();
			json(ex, 500, "{\"error\":\"" + e + "\"}");
		}
	}

	private static void token(HttpExchange ex, Map<String, String> params, JSONObject account) throws Exception {
		boolean valid = "password".equals(params.get("grant_type"))
				&& account.getString("client_id").equals(params.get("client_id"))
				&& account.getString("client_secret").equals(params.get("client_secret"))
				&& account.getString("username").equals(params.get("username"))
				&& account.getString("password").equals(params.get("password"));
		if (!valid) {
			json(ex, 401, "{\"error\":\"invalid_grant\"}");
			return;
		}
		String token = UUID.randomUUID().toString();
		synchronized (tokens) {
			tokens.add(token);
		}
		// Although expires_in says 3600, a token stays in the set until the JVM ends. The refresh
		// token is never accepted, since only the password grant is handled.
		json(ex, 200, new JSONObject().put("access_token", token).put("scope", "*")
				.put("expires_in", 3600).put("refresh_token", UUID.randomUUID().toString()).toString());
	}

	/** The account's playlists with their tracks, in the fields that the app reads. */
	private static JSONArray playlists() throws Exception {
		JSONArray lists = data.getJSONArray("playlists");
		JSONArray result = new JSONArray();
		for (int i = 0; i < lists.length(); i++) {
			JSONObject list = lists.getJSONObject(i);
			JSONArray tracks = new JSONArray();
			for (int j = 0; j < list.getJSONArray("tracks").length(); j++) {
				JSONObject track = new JSONObject(list.getJSONArray("tracks").getJSONObject(j).toString());
				String url = BASE + "/tracks/" + track.getInt("id");
				tracks.put(track.put("stream_url", url + "/stream").put("download_url", url + "/download"));
			}
			String uri = BASE + "/playlists/" + list.getInt("id") + "?secret_token=" + list.getString("secret_token");
			result.put(new JSONObject().put("id", list.getInt("id")).put("title", list.getString("title"))
					.put("track_count", tracks.length()).put("secret_uri", uri).put("tracks", tracks));
		}
		return result;
	}

	static JSONObject track(String id) throws Exception {
		JSONArray lists = data.getJSONArray("playlists");
		for (int i = 0; i < lists.length(); i++) {
			JSONArray tracks = lists.getJSONObject(i).getJSONArray("tracks");
			for (int j = 0; j < tracks.length(); j++) {
				if (tracks.getJSONObject(j).getString("id").equals(id)) {
					return tracks.getJSONObject(j);
				}
			}
		}
		return null;
	}

	/** Silent MPEG audio frames, one for each second of the track, so each track's file differs. */
	private static byte[] audio(JSONObject track) throws Exception {
		byte[] frame = new byte[417];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB;
		frame[2] = (byte) 0x90;
		frame[3] = (byte) 0xC4;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < track.getInt("duration") / 1000; i++) {
			out.write(frame);
		}
		return out.toByteArray();
	}

	static Map<String, String> params(String query) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		return params;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	static void json(HttpExchange ex, int status, String body) throws IOException {
		reply(ex, status, "application/json", body.getBytes("UTF-8"));
	}

	static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
