// Stand-in for the app's backend server at http://updates.example:8800/beibaoshi/ (it can't be had):
// the update files (appinfo/edition.txt, appinfo/app.apk), "footprint" (store / list / delete a user's
// tracks) and "getRank". It answers proxied requests (absolute-URI request lines), so the app's own URLs
// reach it when the JVM's http.proxyHost / http.proxyPort point at it. Needs org.json (android-all).
package com.pelvivo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackendServer implements HttpHandler {
	private final HttpServer server;
	/** edition.txt: the version code as a text file holds it, with its line end */
	public volatile String edition;
	private final byte[] apk;
	/** userId → stored footprints (title, points, startTime, endTime, distance) */
	public final Map<String, List<JSONObject>> footprints = new HashMap<String, List<JSONObject>>();
	/** userId → last distance sent to getRank */
	public final Map<String, Integer> distances = new HashMap<String, Integer>();

	/** port 0 takes a free loopback port. */
	public BackendServer(int port, int versionCode, byte[] apk) throws IOException {
		this.edition = versionCode + "\n";
		this.apk = apk;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/beibaoshi/", this);
	}

	public BackendServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring("/beibaoshi/".length());
		try {
			if (path.equals("appinfo/edition.txt")) {
				send(ex, 200, edition.getBytes("UTF-8"), "text/plain");
			} else if (path.equals("appinfo/app.apk")) {
				send(ex, 200, apk, "application/vnd.android.package-archive");
			} else if (path.equals("footprint") || path.equals("getRank")) {
				JSONObject req = new JSONObject(form(ex).get("requestString"));
				JSONObject res = path.equals("footprint") ? footprint(req) : rank(req);
				send(ex, 200, res.toString().getBytes("UTF-8"), "application/json; charset=utf-8");
			} else {
				send(ex, 404, new byte[0], "text/plain");
			}
		} catch (Exception e) {
			send(ex, 400, String.valueOf(e).getBytes("UTF-8"), "text/plain");
		}
	}

	private synchronized JSONObject footprint(JSONObject req) throws Exception {
		String user = String.valueOf(req.get("userId"));
		List<JSONObject> list = footprints.get(user);
		if (list == null) {
			footprints.put(user, list = new ArrayList<JSONObject>());
		}
		JSONObject res = new JSONObject().put("err", 1);
		int op = req.getInt("operationType");
		if (op == 1) {
			JSONArray a = req.getJSONArray("Footprints");
			for (int i = 0; i < a.length(); i++) {
				list.add(a.getJSONObject(i));
			}
		} else if (op == 2) {
			res.put("items", new JSONArray(list));
		} else if (op == 3) {
			JSONArray a = req.getJSONArray("Footprints");
			for (int i = 0; i < a.length(); i++) {
				long start = a.getJSONObject(i).getLong("startTime");
				for (int j = list.size() - 1; j >= 0; j--) {
					if (list.get(j).getLong("startTime") == start) {
						list.remove(j);
					}
				}
			}
		}
		return res;
	}

	/** rank1: the user's place by distance (1 = farthest); rank2: the share of users behind, "NN%". */
	private synchronized JSONObject rank(JSONObject req) throws Exception {
		int distance = req.getInt("Distance");
		distances.put(String.valueOf(req.get("userId")), distance);
		int ahead = 0, behind = 0;
		for (int d : distances.values()) {
			if (d > distance) ahead++;
			if (d < distance) behind++;
		}
		return new JSONObject().put("err", 1).put("rank1", ahead + 1)
				.put("rank2", behind * 100 / distances.size() + "%").put("TotalDistance", distance);
	}

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1; ) {
			out.write(buf, 0, n);
		}
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : out.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return map;
	}

	private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	/** java ... com.pelvivo.stubs.BackendServer PORT VERSION_CODE APK_FILE */
	public static void main(String[] args) throws IOException {
		BackendServer s = new BackendServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
				Files.readAllBytes(Paths.get(args[2]))).start();
		System.out.println("backend on 127.0.0.1:" + s.getPort() + " (use -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + s.getPort() + ")");
	}
}
