package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import com.lorsatec.sdk.general.ServerAddress;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import p2plink.SimCamera;
import p2plink.SimNetwork;

/**
 * Stand-in for the outside servers the app's own clients talk to: the vendor's cloud web API
 * (JswOmgWebController), Google Drive and Dropbox (JswGoogleDriveModule, JswDropboxModule), the
 * push registration server (PushServerRegistration) and the firmware server (OTAManager). One JDK
 * HTTP server on loopback serves them all from its own state, at the address of the system property
 * farmcam.server (the setting that ServerAddress points the clients at). It starts with the simulated
 * cameras whose cloud it is (SimNetwork), if nothing serves that port yet. Sign-in is plain: any phone
 * may log in.
 */
public final class ServerStandIn implements HttpHandler {

	private static String served = null;
	private static ServerStandIn instance = null;

	/** Starts this server at the address of the system property farmcam.server, once, if it is set. */
	public static synchronized void start() {
		String server = ServerAddress.of("");
		if (server.isEmpty() || server.equals(served)) {
			return;
		}
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
					URI.create(server).getPort()), 0);
			http.createContext("/", instance = new ServerStandIn());
			// Started from a daemon thread, so its dispatcher is one too and ends with the app.
			Thread starter = new Thread(http::start);
			starter.setDaemon(true);
			starter.start();
			starter.join();
		} catch (BindException e) {
			// Already served, by this stand-in in another class loader or process.
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
		served = server;
	}

	/** For tests: each bound camera's drive folder as at the start again (its deleted files back, under new ids). */
	public static synchronized void restoreDrives() {
		if (instance != null) {
			synchronized (instance) {
				for (SimCamera cam : SimNetwork.get().cameras()) {
					if (instance.bindings.containsKey(cam.did)) {
						instance.bind(cam, instance.bindings.get(cam.did));
					}
				}
			}
		}
	}

	/** A file on a drive, in the folder of its camera's DID. */
	private static final class DriveFile {
		final String id;
		final String name;
		final byte[] data;

		DriveFile(String id, String name, byte[] data) {
			this.id = id;
			this.name = name;
			this.data = data;
		}
	}

	// vendor cloud: signed-in sessions, DID -> drive it is bound to
	private final Set<String> sessions = new HashSet<String>();
	private final Map<String, String> bindings = new HashMap<String, String>();
	// drives: refresh and access tokens -> drive name, DID -> files of its folder
	private final Map<String, String> refreshTokens = new HashMap<String, String>();
	private final Map<String, String> accessTokens = new HashMap<String, String>();
	private final Map<String, List<DriveFile>> folders = new HashMap<String, List<DriveFile>>();
	// push: push token -> phone id
	private final Map<String, String> clients = new HashMap<String, String>();
	// firmware: model -> newest version
	private final Map<String, String> firmware = new HashMap<String, String>();

	/**
	 * The simulated cameras' cloud: the Ov-series cameras are bound to Google Drive and the hubs to
	 * Dropbox, each with its events uploaded; the firmware server has a newer image for every model.
	 */
	private ServerStandIn() {
		refreshTokens.put("refresh-GoogleDrive", "GoogleDrive");
		refreshTokens.put("refresh-Dropbox", "Dropbox");
		for (SimCamera cam : SimNetwork.get().cameras()) {
			if (cam.isOv() || cam.isHub()) {
				bind(cam, cam.isOv() ? "GoogleDrive" : "Dropbox");
			}
			int version = (cam.fwVersion & 0xFFFF0000) + 0x10000;
			firmware.put(cam.model, (version >>> 24) + "." + (version >>> 16 & 0xFF) + ".0.0");
		}
	}

	/**
	 * Binds a camera to a drive and uploads its events there: a video, or a photo, named by the
	 * event's UTC time and the photo number.
	 */
	private void bind(SimCamera cam, String drive) {
		bindings.put(cam.did, drive);
		List<DriveFile> files = new ArrayList<DriveFile>();
		Calendar time = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		synchronized (cam) {
			for (SimCamera.Event event : cam.events) {
				time.setTimeInMillis(event.time);
				String name = String.format(Locale.US, "%1$tY_%1$tm_%1$td_%1$tH_%1$tM_%1$tS_1.%2$s", time,
						event.type == 0 ? "mp4" : "jpg");
				byte[] data = new byte[event.type == 0 ? event.seconds * 4096 : 2048];
				byte[] head = (cam.did + " " + name + "\n").getBytes(StandardCharsets.UTF_8);
				System.arraycopy(head, 0, data, 0, head.length);
				files.add(new DriveFile(UUID.randomUUID().toString(), name, data));
			}
		}
		folders.put(cam.did, files);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			exchange.getRequestBody().transferTo(body);
			String text = body.toString("UTF-8");
			Map<String, String> form = new HashMap<String, String>();
			parseForm(exchange.getRequestURI().getRawQuery(), form);
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			JSONObject json = type != null && type.startsWith("application/json") ? new JSONObject(text) : null;
			if (json == null) {
				parseForm(text, form);
			}
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			String drive = auth == null ? null : accessTokens.get(auth.replace("Bearer ", ""));
			synchronized (this) {
				answer(exchange, exchange.getRequestURI().getPath(), form, json, drive);
			}
		} catch (JSONException e) {
			reply(exchange, 400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void parseForm(String encoded, Map<String, String> form) {
		if (encoded == null || encoded.isEmpty()) {
			return;
		}
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}

	private static void json(HttpExchange exchange, int status, JSONObject object) throws IOException {
		reply(exchange, status, "application/json; charset=utf-8", object.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void text(HttpExchange exchange, int status, String text) throws IOException {
		reply(exchange, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private void answer(HttpExchange exchange, String path, Map<String, String> form, JSONObject json, String drive)
			throws IOException, JSONException {
		if (path.startsWith("/omg/")) {
			cloud(exchange, path, form);
		} else if (path.equals("/token") || path.equals("/oauth2/token")) {
			String tokenDrive = refreshTokens.get(form.get("refresh_token"));
			if (!"refresh_token".equals(form.get("grant_type")) || tokenDrive == null) {
				json(exchange, 400, new JSONObject().put("error", "invalid_grant"));
				return;
			}
			String access = UUID.randomUUID().toString();
			accessTokens.put(access, tokenDrive);
			json(exchange, 200, new JSONObject().put("access_token", access).put("token_type", "Bearer")
					.put("expires_in", 3600));
		} else if (path.startsWith("/drive/") || path.startsWith("/2/")) {
			if (drive == null) {
				json(exchange, 401, new JSONObject().put("error", "invalid_token"));
			} else if (path.startsWith("/drive/")) {
				googleDrive(exchange, path, form, drive);
			} else {
				dropbox(exchange, path, json == null ? new JSONObject(form.get("arg")) : json, drive);
			}
		} else if (path.equals("/reg_client") || path.equals("/reg_mapping")) {
			push(exchange, path, form);
		} else if (path.startsWith("/fw/")) {
			firmware(exchange, path, form);
		} else {
			text(exchange, 404, "no such page");
		}
	}

	/** The vendor cloud: login, a DID's binding and drive, editDid and the cloud-setting login page. */
	private void cloud(HttpExchange exchange, String path, Map<String, String> form) throws IOException, JSONException {
		String did = form.get("did");
		if (path.equals("/omg/login")) {
			String token = UUID.randomUUID().toString();
			sessions.add(token);
			json(exchange, 200, new JSONObject().put("result", 0).put("token", token));
		} else if (path.equals("/omg/advsetting")) {
			reply(exchange, 200, "text/html; charset=utf-8", ("<html><body><form method=\"post\" action=\"/omg/login\">"
					+ "Cloud settings of " + did + "<input name=\"user\"><input name=\"password\" type=\"password\">"
					+ "<input type=\"submit\"></form></body></html>").getBytes(StandardCharsets.UTF_8));
		} else if (!sessions.contains(form.get("token"))) {
			json(exchange, 401, new JSONObject().put("result", -1));
		} else if (path.equals("/omg/did/edit")) {
			json(exchange, 200, new JSONObject().put("result", 0));
		} else if (path.equals("/omg/did/status")) {
			String bound = bindings.get(did);
			json(exchange, 200, new JSONObject().put("did", did).put("isbind", bound == null ? -1 : 0)
					.put("bindingDrive", bound == null ? JSONObject.NULL : bound));
		} else if (path.equals("/omg/did/drive")) {
			String bound = bindings.get(did);
			json(exchange, 200, bound == null ? new JSONObject().put("bindingType", -2)
					: new JSONObject().put("bindingType", 0).put("bindingDrive", bound)
							.put("driveToken", "refresh-" + bound));
		} else {
			text(exchange, 404, "no such page");
		}
	}

	/** The DID whose folder the name or path names, when it is on this drive; else null. */
	private String folder(String name, String drive) {
		for (String did : folders.keySet()) {
			if (did.equalsIgnoreCase(name) && drive.equals(bindings.get(did))) {
				return did;
			}
		}
		return null;
	}

	/** The file with this id on this drive, removed from its folder when remove is set. */
	private DriveFile file(String id, String drive, boolean remove) {
		for (Map.Entry<String, List<DriveFile>> folder : folders.entrySet()) {
			for (DriveFile file : folder.getValue()) {
				if (file.id.equals(id) && drive.equals(bindings.get(folder.getKey()))) {
					if (remove) {
						folder.getValue().remove(file);
					}
					return file;
				}
			}
		}
		return null;
	}

	private static String mimeType(String name) {
		return name.endsWith(".mp4") ? "video/mp4" : "image/jpeg";
	}

	/** Google Drive v3: files.list with a name or parents query, files.get alt=media, files.delete. */
	private void googleDrive(HttpExchange exchange, String path, Map<String, String> form, String drive)
			throws IOException, JSONException {
		if (path.equals("/drive/v3/files")) {
			JSONArray list = new JSONArray();
			String q = form.containsKey("q") ? form.get("q") : "";
			Matcher name = Pattern.compile("name='([^']*)'").matcher(q);
			Matcher parent = Pattern.compile("'([^']*)' in parents").matcher(q);
			if (name.find() && folder(name.group(1), drive) != null) {
				String did = folder(name.group(1), drive);
				list.put(new JSONObject().put("id", "folder-" + did).put("name", did)
						.put("mimeType", "application/vnd.google-apps.folder"));
			} else if (parent.find() && parent.group(1).startsWith("folder-")) {
				String did = folder(parent.group(1).substring(7), drive);
				for (DriveFile file : did == null ? new ArrayList<DriveFile>() : folders.get(did)) {
					list.put(new JSONObject().put("id", file.id).put("name", file.name)
							.put("mimeType", mimeType(file.name)));
				}
			}
			json(exchange, 200, new JSONObject().put("files", list));
			return;
		}
		DriveFile file = file(path.substring("/drive/v3/files/".length()), drive,
				exchange.getRequestMethod().equals("DELETE"));
		if (file == null) {
			json(exchange, 404, new JSONObject().put("error", "notFound"));
		} else if (exchange.getRequestMethod().equals("DELETE")) {
			reply(exchange, 204, "text/plain", new byte[0]);
		} else {
			reply(exchange, 200, mimeType(file.name), file.data);
		}
	}

	/** Dropbox v2: get_metadata and list_folder of "/DID", download and delete_v2 by "id:…". */
	private void dropbox(HttpExchange exchange, String path, JSONObject arg, String drive)
			throws IOException, JSONException {
		String target = arg.optString("path");
		String did = folder(target.replaceFirst("^/", ""), drive);
		if (path.equals("/2/files/get_metadata") && did != null) {
			json(exchange, 200, new JSONObject().put(".tag", "folder").put("name", did)
					.put("id", "id:folder-" + did).put("path_lower", "/" + did.toLowerCase(Locale.US)));
		} else if (path.equals("/2/files/list_folder") && did != null) {
			JSONArray entries = new JSONArray();
			for (DriveFile file : folders.get(did)) {
				entries.put(new JSONObject().put(".tag", "file").put("name", file.name).put("id", "id:" + file.id)
						.put("path_lower", "/" + did.toLowerCase(Locale.US) + "/" + file.name).put("size", file.data.length));
			}
			json(exchange, 200, new JSONObject().put("entries", entries).put("has_more", false));
		} else if ((path.equals("/2/files/download") || path.equals("/2/files/delete_v2")) && target.startsWith("id:")) {
			DriveFile file = file(target.substring(3), drive, path.endsWith("delete_v2"));
			if (file == null) {
				json(exchange, 409, new JSONObject().put("error_summary", "path_lookup/not_found/"));
			} else if (path.endsWith("delete_v2")) {
				json(exchange, 200, new JSONObject().put("metadata", new JSONObject().put("name", file.name)));
			} else {
				reply(exchange, 200, "application/octet-stream", file.data);
			}
		} else {
			json(exchange, 409, new JSONObject().put("error_summary", "path/not_found/"));
		}
	}

	/** Push registration: a phone registers its push token, then maps it to its cameras' DIDs. */
	private void push(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
		String regid = form.get("regid");
		if (regid == null || regid.isEmpty()) {
			text(exchange, 400, "registration failed: no push token");
		} else if (path.equals("/reg_client")) {
			clients.put(regid, form.get("uid_type") + ":" + form.get("uid"));
			text(exchange, 200, "client " + clients.get(regid) + " registration is OK");
		} else if (!clients.containsKey(regid)) {
			text(exchange, 400, "mapping failed: client not registered");
		} else {
			text(exchange, 200, "DIDs [" + form.get("dids") + "] mapping is OK");
		}
	}

	/** The firmware image of a model: a header line "model version", then the body. */
	private byte[] image(String model) {
		byte[] image = new byte[64 * 1024];
		byte[] header = (model + " " + firmware.get(model) + "\n").getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < image.length; i++) {
			image[i] = i < header.length ? header[i] : (byte) (i * 31);
		}
		return image;
	}

	/** The firmware server: the newest image of a model, its description and its bytes. */
	private void firmware(HttpExchange exchange, String path, Map<String, String> form) throws IOException, JSONException {
		String model = form.get("model");
		if (!firmware.containsKey(model)) {
			json(exchange, 404, new JSONObject().put("error", "no image for this model"));
		} else if (path.equals("/fw/latest")) {
			byte[] image = image(model);
			StringBuilder md5 = new StringBuilder();
			try {
				for (byte b : MessageDigest.getInstance("MD5").digest(image)) {
					md5.append(String.format("%02x", b));
				}
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalStateException(e);
			}
			json(exchange, 200, new JSONObject().put("model", model).put("version", firmware.get(model))
					.put("size", image.length).put("md5", md5).put("url", "/fw/image?model=" + model));
		} else {
			reply(exchange, 200, "application/octet-stream", image(model));
		}
	}
}
