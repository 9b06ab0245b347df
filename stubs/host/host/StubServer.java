// Stand-in for the recognition, statistics, version and download servers the app talks to.
// It listens on port 80 of the address stubs/hosts gives the app's .example hosts (127.0.0.1). Data files
// come from stubs/data (or the folder named by -Dstubs.data).
package host;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer {

	private static final String UPLOAD_KEY = "<ENCRYPTION_KEY>"; // as Utils.uploadJsonData
	private static final String RECOG_KEY = "KEY_PLACEHOLDER_"; // as RecogRequest
	private static final String SALT = "SALT_PLACEHOLDER"; // veri_str = MD5(source + SALT + time)
	/** url_code of the search page: CameraActivity uploads Integer.parseInt(url_code + "3"). */
	private static final String SEARCH_SITE = "1";

	/** One statistics upload: the command of its decrypted 16-byte header and the JSON that followed it. */
	public static final class Upload {
		public final int command;
		public final JSONObject json;

		Upload(int command, JSONObject json) {
			this.command = command;
			this.json = json;
		}
	}

	private static HttpServer server;
	private static ExecutorService pool;
	private static final List<Upload> UPLOADS = new ArrayList<>();
	private static final Map<String, AtomicInteger> COUNTS = new ConcurrentHashMap<>();
	private static volatile String[] announced; // {version, android_build}; null: data file

	private StubServer() {
	}

	/** Starts the server once (later calls do nothing until stop()). */
	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		System.setProperty("java.awt.headless", "true");
		HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("recog.example"), 80), 0);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		s.setExecutor(pool);
		s.createContext("/", StubServer::handle);
		s.start();
		server = s;
	}

	public static synchronized void stop() {
		if (server == null) {
			return;
		}
		server.stop(0);
		pool.shutdownNow();
		server = null;
	}

	/** Statistics uploads received so far, oldest first (a copy). */
	public static List<Upload> uploads() {
		synchronized (UPLOADS) {
			return new ArrayList<>(UPLOADS);
		}
	}

	/**
	 * Waits until at least {@code count} uploads have arrived; false on timeout. Counts 10 ms waits
	 * rather than reading the clock, which Robolectric's sandbox replaces with its paused clock.
	 */
	public static boolean awaitUploads(int count, long timeoutMillis) throws InterruptedException {
		synchronized (UPLOADS) {
			for (long waited = 0; UPLOADS.size() < count; waited += 10) {
				if (waited >= timeoutMillis) {
					return false;
				}
				UPLOADS.wait(10);
			}
			return true;
		}
	}

	/** Requests received for a path such as "/barcode" or "/cloud_sf_dr". */
	public static int requestCount(String path) {
		AtomicInteger n = COUNTS.get(path);
		return n == null ? 0 : n.get();
	}

	/** Forgets uploads and request counts and goes back to the data file's version. */
	public static void reset() {
		synchronized (UPLOADS) {
			UPLOADS.clear();
		}
		COUNTS.clear();
		announced = null;
	}

	/** The version pages announce these (the app shows version + "." + androidBuild). */
	public static void setAnnouncedVersion(String version, String androidBuild) {
		announced = new String[] { version, androidBuild };
	}

	// ---- dispatch ----

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase().replaceAll(":\\d+$", "");
			String path = ex.getRequestURI().getPath();
			String method = ex.getRequestMethod();
			COUNTS.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
			byte[] body = ex.getRequestBody().readAllBytes();
			String route = method + " " + host + path;
			// the update page and the versioned download are matched by host and file kind
			boolean get = method.equals("GET");
			if (get && (host.equals("version.example") && path.equals("/version.html") || host.equals("updates.example") && path.endsWith(".html"))) {
				route = "version page";
			} else if (get && (host.equals("download.example") && path.equals("/latest.apk") || host.equals("files.example") && path.endsWith(".apk"))) {
				route = "apk";
			}
			switch (route) {
			case "version page":
				send(ex, 200, "application/json; charset=UTF-8", versionJson().getBytes(StandardCharsets.UTF_8));
				break;
			case "apk":
				send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(data("latest.apk")));
				break;
			case "POST upload.example/cloud_sf_dr":
				send(ex, upload(body) ? 200 : 400, "text/plain", new byte[0]);
				break;
			case "POST recog.example/barcode":
				json(ex, barcode(body));
				break;
			case "POST recog.example/search":
				json(ex, picture(body));
				break;
			default:
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void json(HttpExchange ex, JSONObject reply) throws IOException {
		if (reply == null) {
			send(ex, 400, "text/plain", "bad request".getBytes(StandardCharsets.UTF_8));
		} else {
			send(ex, 200, "application/json; charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			ex.getResponseBody().write(body);
		}
	}

	// ---- version pages ----

	private static String versionJson() throws Exception {
		String[] v = announced;
		JSONObject file = new JSONObject(read("version.json"));
		return new JSONObject()
				.put("version", v != null ? v[0] : file.getString("version"))
				.put("android_build", v != null ? v[1] : file.getString("android_build")).toString();
	}

	// ---- statistics: 0x01, int account, 16 bytes MD5 of an account tag, AES(header + JSON) ----

	private static boolean upload(byte[] body) throws Exception {
		if (body.length < 21 + 16 || body[0] != 0x01) {
			return false;
		}
		byte[] plain = decrypt(UPLOAD_KEY, Arrays.copyOfRange(body, 21, body.length));
		if (plain == null || plain.length < 16) {
			return false;
		}
		// header: int version, short command, short flags, int sequence, int length of the JSON
		ByteBuffer p = ByteBuffer.wrap(plain);
		int command = p.getShort(4) & 0xffff;
		int length = p.getInt(12);
		if (length < 0 || length > plain.length - 16) {
			return false;
		}
		JSONObject json = new JSONObject(new String(plain, 16, length, StandardCharsets.UTF_8));
		synchronized (UPLOADS) {
			UPLOADS.add(new Upload(command, json));
			UPLOADS.notifyAll();
		}
		return true;
	}

	// ---- barcode lookup: AES("v=..&source=..&time=..&veri_str=..&barcode=<code>" + 16 zeros) ----

	private static JSONObject barcode(byte[] body) throws Exception {
		byte[] plain = decrypt(RECOG_KEY, body);
		if (plain == null) {
			return null;
		}
		int end = plain.length;
		while (end > 0 && plain[end - 1] == 0) {
			end--;
		}
		Map<String, String> f = form(new String(plain, 0, end, StandardCharsets.UTF_8), "barcode");
		if (f == null) {
			return null;
		}
		String code = f.get("barcode");
		JSONObject item = catalogue().optJSONObject(code);
		if (item == null) {
			return new JSONObject().put("ret", -1).put("url", searchUrl(code)).put("url_code", SEARCH_SITE);
		}
		JSONObject result = new JSONObject().put("type", item.getString("type")).put("name", item.getString("name"))
				.put("snapshot", Base64.getEncoder().encodeToString(Files.readAllBytes(data(item.getString("cover")))))
				.put("detail", item.getJSONArray("detail")).put("operations", item.getJSONArray("operations"));
		return new JSONObject().put("ret", 0).put("result", result);
	}

	// ---- picture: AES("v=..&source=..&time=..&veri_str=..&pic_info=<N>\0" + N bytes JPEG + 16 zeros) ----

	private static JSONObject picture(byte[] body) throws Exception {
		byte[] plain = decrypt(RECOG_KEY, body);
		if (plain == null) {
			return null;
		}
		int nul = 0;
		while (nul < plain.length && plain[nul] != 0) {
			nul++;
		}
		if (nul == plain.length) {
			return null;
		}
		Map<String, String> f = form(new String(plain, 0, nul, StandardCharsets.UTF_8), "pic_info");
		if (f == null || !f.get("pic_info").matches("\\d{1,9}")) {
			return null;
		}
		int n = Integer.parseInt(f.get("pic_info"));
		if (nul + 1 + n > plain.length) {
			return null;
		}
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(plain, nul + 1, n));
		if (img == null) {
			return null;
		}

		int w = img.getWidth(), h = img.getHeight();
		int[] argb = img.getRGB(0, 0, w, h, null, 0, w);
		RGBLuminanceSource source = new RGBLuminanceSource(w, h, argb);
		Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		Result[] found;
		try {
			found = new GenericMultipleBarcodeReader(new MultiFormatReader())
					.decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)), hints);
		} catch (NotFoundException e) {
			found = new Result[0];
		}
		JSONObject catalogue = catalogue();
		List<int[]> boxes = new ArrayList<>();
		List<JSONObject> results = new ArrayList<>();
		for (Result r : found) {
			if (r.getResultPoints() == null || r.getResultPoints().length < 2) {
				continue;
			}
			int[] box = box(r, argb, w, h);
			String text = r.getText();
			JSONObject item = catalogue.optJSONObject(text);
			JSONObject o = new JSONObject();
			if (item != null) {
				o.put("type", item.getString("type")).put("name", item.getString("name"))
						.put("detail", item.getJSONArray("detail")).put("operations", item.getJSONArray("operations"));
			} else if (is2D(r.getBarcodeFormat())) {
				JSONArray ops = new JSONArray();
				if (text.matches("(?i)https?://\\S+")) {
					ops.put(new JSONObject().put("op_type", "link").put("op_func", "链接")
							.put("op_name", "打开网址").put("op_info", text));
				}
				o.put("type", "2dcode").put("name", "二维码")
						.put("detail", new JSONArray().put(Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8))))
						.put("operations", ops);
			} else {
				o.put("type", "1dcode").put("name", "条形码").put("detail", new JSONArray().put(text))
						.put("operations", new JSONArray().put(new JSONObject().put("op_type", "link")
								.put("op_func", "搜索").put("op_name", "搜索该条码").put("op_info", searchUrl(text))));
			}
			o.put("position", box[0] + "," + box[1] + "," + box[2] + "," + box[3]);
			o.put("snapshot", Base64.getEncoder().encodeToString(crop(img, box)));
			boxes.add(box);
			results.add(o);
		}
		if (results.isEmpty()) {
			return new JSONObject().put("ret", 1);
		}
		// top to bottom, then left to right
		Integer[] order = new Integer[results.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		Arrays.sort(order, Comparator.<Integer>comparingInt(i -> boxes.get(i)[1]).thenComparingInt(i -> boxes.get(i)[0]));
		JSONArray list = new JSONArray();
		for (int i = 0; i < order.length; i++) {
			list.put(results.get(order[i]));
		}
		return new JSONObject().put("ret", 0).put("result_1", new JSONObject().put("ret", 0).put("results", list));
	}

	private static boolean is2D(BarcodeFormat f) {
		return f == BarcodeFormat.QR_CODE || f == BarcodeFormat.DATA_MATRIX || f == BarcodeFormat.AZTEC
				|| f == BarcodeFormat.PDF_417 || f == BarcodeFormat.MAXICODE;
	}

	/**
	 * Bounding box x1,y1,x2,y2 of a code, with a margin, clamped to the picture. A 1D code's points
	 * lie on its scan line, so the bars are followed sideways from that line while they still match.
	 */
	private static int[] box(Result r, int[] argb, int w, int h) {
		ResultPoint[] pts = r.getResultPoints();
		List<float[]> corners = new ArrayList<>();
		for (ResultPoint p : pts) {
			corners.add(new float[] { p.getX(), p.getY() });
		}
		if (!is2D(r.getBarcodeFormat())) {
			ResultPoint a = pts[0], b = pts[pts.length - 1];
			float dx = b.getX() - a.getX(), dy = b.getY() - a.getY(), len = (float) Math.hypot(dx, dy);
			if (len >= 1) {
				float nx = -dy / len, ny = dx / len; // unit normal to the scan line
				int samples = Math.max(2, (int) len);
				boolean[] line = bars(argb, w, h, a, dx, dy, 0, 0, samples, false);
				int up = line == null ? 0 : extent(argb, w, h, a, dx, dy, nx, ny, samples, line);
				int down = line == null ? 0 : extent(argb, w, h, a, dx, dy, -nx, -ny, samples, line);
				corners.add(new float[] { a.getX() + nx * up, a.getY() + ny * up });
				corners.add(new float[] { b.getX() + nx * up, b.getY() + ny * up });
				corners.add(new float[] { a.getX() - nx * down, a.getY() - ny * down });
				corners.add(new float[] { b.getX() - nx * down, b.getY() - ny * down });
			}
		}
		float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -1, maxY = -1;
		for (float[] c : corners) {
			minX = Math.min(minX, c[0]);
			maxX = Math.max(maxX, c[0]);
			minY = Math.min(minY, c[1]);
			maxY = Math.max(maxY, c[1]);
		}
		float span = Math.max(maxX - minX, maxY - minY);
		// QR points are finder-pattern centres, a few modules inside the symbol's edge
		int margin = (int) Math.max(4, span * (is2D(r.getBarcodeFormat()) ? 0.25f : 0.05f));
		return new int[] { clamp((int) minX - margin, w - 1), clamp((int) minY - margin, h - 1),
				clamp((int) Math.ceil(maxX) + margin, w - 1), clamp((int) Math.ceil(maxY) + margin, h - 1) };
	}

	/** How far (pixels) along the normal the bar pattern of the scan line continues. */
	private static int extent(int[] argb, int w, int h, ResultPoint a, float dx, float dy, float nx, float ny,
			int samples, boolean[] line) {
		int k = 0;
		while (k < Math.max(w, h)) {
			boolean[] row = bars(argb, w, h, a, dx, dy, nx * (k + 1), ny * (k + 1), samples, true);
			if (row == null) {
				break;
			}
			int diff = 0;
			for (int i = 0; i < samples; i++) {
				if (row[i] != line[i]) {
					diff++;
				}
			}
			if (diff > samples / 8) {
				break;
			}
			k++;
		}
		return k;
	}

	/**
	 * Dark/light samples along the scan line shifted by (ox, oy); null when it leaves the picture
	 * or, away from the scan line (offset rows), when the row is flat.
	 */
	private static boolean[] bars(int[] argb, int w, int h, ResultPoint a, float dx, float dy, float ox, float oy,
			int samples, boolean offset) {
		int[] lum = new int[samples];
		int min = 255, max = 0;
		for (int i = 0; i < samples; i++) {
			int x = Math.round(a.getX() + dx * i / (samples - 1) + ox), y = Math.round(a.getY() + dy * i / (samples - 1) + oy);
			if (x < 0 || y < 0 || x >= w || y >= h) {
				return null;
			}
			int c = argb[y * w + x];
			lum[i] = (((c >> 16) & 0xff) * 299 + ((c >> 8) & 0xff) * 587 + (c & 0xff) * 114) / 1000;
			min = Math.min(min, lum[i]);
			max = Math.max(max, lum[i]);
		}
		// flat: no bars here
		if (offset && max - min < 32) {
			return null;
		}
		boolean[] dark = new boolean[samples];
		for (int i = 0; i < samples; i++) {
			dark[i] = lum[i] < (min + max) / 2;
		}
		return dark;
	}

	private static int clamp(int v, int max) {
		return Math.max(0, Math.min(max, v));
	}

	private static byte[] crop(BufferedImage img, int[] b) throws IOException {
		int cw = Math.max(1, b[2] - b[0] + 1), ch = Math.max(1, b[3] - b[1] + 1);
		BufferedImage out = new BufferedImage(cw, ch, BufferedImage.TYPE_INT_RGB);
		out.getGraphics().drawImage(img.getSubimage(b[0], b[1], cw, ch), 0, 0, null);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(out, "jpg", bytes);
		return bytes.toByteArray();
	}

	// ---- search host ----

	private static String searchUrl(String code) throws Exception {
		return "http://search.example/s?key=" + URLEncoder.encode(code, "UTF-8");
	}

	// ---- helpers ----

	/**
	 * Reads the app's unescaped form "v=..&source=..&time=..&veri_str=..&<last>=..". Returns null
	 * when a field is missing or veri_str is not MD5(source + salt + time), as the app computes it.
	 */
	private static Map<String, String> form(String text, String last) throws Exception {
		String[] names = { "v", "source", "time", "veri_str" };
		Map<String, String> f = new LinkedHashMap<>();
		int at = 0;
		for (String name : names) {
			if (!text.startsWith(name + "=", at)) {
				return null;
			}
			int amp = text.indexOf('&', at);
			if (amp < 0) {
				return null;
			}
			f.put(name, text.substring(at + name.length() + 1, amp));
			at = amp + 1;
		}
		if (!text.startsWith(last + "=", at)) {
			return null;
		}
		f.put(last, text.substring(at + last.length() + 1)); // the last value may hold '&'
		for (String v : f.values()) {
			if (v.isEmpty()) {
				return null;
			}
		}
		byte[] sig = md5((f.get("source") + SALT + f.get("time")).getBytes(StandardCharsets.ISO_8859_1));
		StringBuilder hex = new StringBuilder();
		for (byte b : sig) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString().equals(f.get("veri_str")) ? f : null;
	}

	private static byte[] decrypt(String key, byte[] data) {
		try {
			Cipher c = Cipher.getInstance("AES");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
			return c.doFinal(data);
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] md5(byte[] data) throws Exception {
		return MessageDigest.getInstance("MD5").digest(data);
	}

	private static JSONObject catalogue() throws Exception {
		return new JSONObject(read("catalogue.json"));
	}

	private static String read(String name) throws IOException {
		return new String(Files.readAllBytes(data(name)), StandardCharsets.UTF_8);
	}

	private static Path data(String name) {
		return Paths.get(System.getProperty("stubs.data", "stubs/data")).resolve(name);
	}
}
