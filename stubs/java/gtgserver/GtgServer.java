// Stand-in for the app's back-end server (the real one can't be had). One process on 127.0.0.1:
// the tern RPC service and its long poll at /union/c.m; (Z-SIGN checked), the update download
// /download/gtg.apk (with Range), the test payment page /pay/test and the express page /express.
// Start: mvn -q compile exec:java -Dexec.mainClass=gtgserver.GtgServer
//        (args: [port] [data dir], defaults 1480 and stubs/data)
package gtgserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import com.norsato.tern.cache.StringUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class GtgServer {
	public static final String SERVICE_PATH = "/union/c.m;";
	/** The app key the client signs with (AppManager.appKey is StringUtil.encode of this). */
	static final String APP_KEY = StringUtil.encode("APP_KEY_PLACEHOLDER");

	final Shop shop;
	private final int wantedPort;
	private HttpServer http;

	public GtgServer(int port, Path dataDir) throws IOException {
		this.wantedPort = port;
		this.shop = new Shop(dataDir);
	}

	public static void main(String[] args) throws IOException {
		GtgServer s = new GtgServer(args.length > 0 ? Integer.parseInt(args[0]) : 1480,
				Paths.get(args.length > 1 ? args[1] : "stubs/data"));
		s.start();
		System.out.println("gtg server listening on " + s.shop.baseUrl + SERVICE_PATH);
	}

	public synchronized GtgServer start() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", wantedPort), 50);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "gtg-server");
			t.setDaemon(true);
			return t;
		}));
		http.createContext("/", this::handle);
		http.start();
		shop.baseUrl = "http://127.0.0.1:" + getPort();
		return this;
	}

	public synchronized void stop() {
		if (http != null) {
			synchronized (shop) {
				shop.notifyAll();
			}
			http.stop(0);
			http = null;
		}
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public String getServiceUrl() {
		return shop.baseUrl + SERVICE_PATH;
	}

	/** The long poll's hold time (default 60 s); a test may shorten it. */
	public void setPollHoldMillis(long ms) {
		shop.pollHoldMillis = ms;
	}

	/** The payment window of new orders (default 10 minutes); a test may shorten it. */
	public void setPayWindowMillis(long ms) {
		shop.payWindowMillis = ms;
	}

	/**
	 * The payment confirmation: marks a pending, unexpired order paid ("交易完成") and issues its
	 * tickets. Only a test's own in-process call reaches this; no HTTP path does.
	 */
	public boolean confirmPayment(String orderId) {
		return shop.confirmPayment(orderId);
	}

	/** The text a captcha image shows, for a test that cannot read the image. */
	public String captchaCode(String key) {
		return shop.captchaCode(key);
	}

	/** The station's reply to a message; wakes long polls. */
	public boolean replyMessage(String messageId, String reply) {
		return shop.replyMessage(messageId, reply);
	}

	/** Publishes a station spread now; wakes long polls. */
	public void publishSpread(String station, String subject, String content) {
		shop.publishSpread(station, subject, content);
	}

	/** Changes a route's fare (cents) from now on, as the station would; returns the old fare. */
	public int setFare(String routeId, int fee) {
		synchronized (shop) {
			for (java.util.Map<String, Object> r : shop.routes)
				if (routeId.equals(r.get("id")))
					return ((Number) r.put("fee", fee)).intValue();
		}
		throw new IllegalArgumentException(routeId);
	}

	private volatile int breakDownloadAt;

	/** The next APK download breaks off after that many bytes (a test's network fault). */
	public void breakNextDownloadAt(int bytes) {
		breakDownloadAt = bytes;
	}

	/** The messages a station has received, each as {content, crash log} (read-only, for a test). */
	public java.util.List<String[]> messagesTo(String station) {
		java.util.List<String[]> out = new java.util.ArrayList<>();
		synchronized (shop) {
			for (Shop.Message m : shop.messages)
				if (station.equals(m.station))
					out.add(new String[] { m.content, m.log });
		}
		return out;
	}

	/** The feedback received so far, each as {email, content, crash log} (read-only, for a test). */
	public java.util.List<String[]> feedbackReceived() {
		synchronized (shop) {
			return new java.util.ArrayList<>(shop.feedback);
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (SERVICE_PATH.equals(path) && "POST".equals(ex.getRequestMethod()))
				rpc(ex);
			else if ("/download/gtg.apk".equals(path))
				download(ex);
			else if ("/pay/test".equals(path))
				payPage(ex);
			else if ("/express".equals(path))
				send(ex, 200, "text/html; charset=utf-8", ((String) shop.express.get("page")).getBytes(StandardCharsets.UTF_8));
			else
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			// an IOException is mostly a client that has gone (e.g. read all it needed)
			if (e instanceof IOException)
				StringUtil.LOG.warn(e.toString());
			else
				StringUtil.LOG.error(e, e);
			if (ex.getResponseCode() < 0)
				send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private void rpc(HttpExchange ex) throws Exception {
		String key = ex.getRequestHeaders().getFirst("Z-KEY");
		String sign = ex.getRequestHeaders().getFirst("Z-SIGN");
		if (key == null || !StringUtil.sign(APP_KEY + key + SERVICE_PATH).equals(sign)) {
			send(ex, 403, "text/plain", "bad signature".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String zid = StringUtil.normalize(ex.getRequestHeaders().getFirst("Z-ID"));
		Map<String, Object> p = Wire.readRequest(ex.getRequestBody());
		int id = Shop.num(p, "_id");
		int status = 0;
		Object result;
		try {
			result = call(Shop.str(p, "_method"), p, zid);
		} catch (Shop.Fail f) {
			status = 1;
			result = f.getMessage();
		}
		byte[] body = Wire.writeResponse(id, status, result);
		String enc = ex.getRequestHeaders().getFirst("Accept-Encoding");
		if (enc != null && enc.contains("gzip")) {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(bo)) {
				gz.write(body);
			}
			body = bo.toByteArray();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		send(ex, 200, "x-omni/hex", body);
	}

	private Object call(String method, Map<String, Object> p, String zid) throws Exception {
		switch (StringUtil.toString(method)) {
		case "searchUniteCoach": return shop.searchUniteCoach(p);
		case "searchScanCoach": return shop.searchScanCoach(p);
		case "getPrices": return shop.getPrices(p);
		case "priceUpdate": return shop.priceUpdate(p);
		case "getVerify": return shop.getVerify(p);
		case "addBookOrder": return shop.addBookOrder(p);
		case "addBusOrder": return shop.addBusOrder(p);
		case "addPmpBusOrder": return shop.addPmpBusOrder(p);
		case "addPanyuOrder": return shop.addPanyuOrder(p);
		case "searchOrder": return shop.searchOrder(p);
		case "get": return shop.get(p);
		case "orderpay": return shop.orderpay(p);
		case "notifyPay": return shop.orderRec(shop.order(Shop.str(p, "id")));
		case "getQRCode": return shop.getQRCode(p);
		case "getRouteName": return shop.getRouteName(p);
		case "getStationName": return shop.getStationName(p);
		case "expressIntroUrl": return shop.baseUrl + "/express";
		case "getExpressAreaMaps": return shop.districts;
		case "getNewVersion": return shop.getNewVersion(p);
		case "statActvation":
		case "statUpdate": return shop.stat(method);
		case "feedback": return shop.feedback(p);
		case "addMessage": return shop.addMessage(p, zid);
		case "getOtherReplys": return shop.getOtherReplys(p, zid);
		case "poll": return shop.poll(p, zid);
		case "zuoche": return shop.zuoche(p);
		default: throw new Shop.Fail("未知的调用：" + method);
		}
	}

	private void download(HttpExchange ex) throws IOException {
		byte[] apk = shop.apk();
		String range = ex.getRequestHeaders().getFirst("Range");
		int from = 0;
		if (range != null && range.startsWith("bytes="))
			from = StringUtil.toIntOrDefault(range.substring(6, range.indexOf('-') < 0 ? range.length() : range.indexOf('-')), 0);
		if (from >= apk.length && from > 0) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + apk.length);
			send(ex, 416, "application/vnd.android.package-archive", new byte[0]);
			return;
		}
		if (from > 0)
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (apk.length - 1) + "/" + apk.length);
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		byte[] part = java.util.Arrays.copyOfRange(apk, from, apk.length);
		int cut = breakDownloadAt;
		breakDownloadAt = 0;
		if (cut > 0 && cut < part.length) {
			// the connection breaks after cut bytes of the announced length
			ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
			ex.sendResponseHeaders(from > 0 ? 206 : 200, part.length);
			ex.getResponseBody().write(part, 0, cut);
			ex.getResponseBody().flush();
			throw new IOException("download broken after " + cut + " bytes");
		}
		send(ex, from > 0 ? 206 : 200, "application/vnd.android.package-archive", part);
	}

	/** Shows the order and returns ?status=success|fail to the app; it marks nothing paid. */
	private void payPage(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null)
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0)
					q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
		String pid = StringUtil.toString(q.get("pid"));
		String orderId = shop.payOrderOf(pid);
		StringBuilder h = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>测试支付</title></head><body>");
		if (orderId == null)
			h.append("<p>无此支付单</p>");
		else {
			Rec o = shop.orderRec(shop.order(orderId));
			h.append("<h3>测试支付</h3><p>订单号：").append(o.get("order_number")).append("</p><p>金额：")
					.append(String.format("%.2f", ((Integer) o.get("amount")) / 100.0)).append("元</p><p>状态：")
					.append(o.get("status")).append("</p>");
			if (q.get("status") != null)
				h.append("<p>支付结果已返回应用：").append(q.get("status")).append("</p>");
			h.append("<p><a href=\"?pid=").append(pid).append("&status=success\">支付成功</a></p><p><a href=\"?pid=")
					.append(pid).append("&status=fail\">支付失败</a></p>");
		}
		send(ex, 200, "text/html; charset=utf-8", h.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
	}
}
