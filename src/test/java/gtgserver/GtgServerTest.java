// Tests of the stand-in for the app's back-end server: the wire format spoken with the tern classes
// over HTTP, as the app's RpcClient speaks it.
package gtgserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.norsato.tern.TernContext;
import com.norsato.tern.TernMapper;
import com.norsato.tern.TernObject;
import com.norsato.tern.TernRecord;
import com.norsato.tern.TernValue;
import com.norsato.tern.cache.StringUtil;
import com.norsato.tern.codec.TernDecoder;
import com.norsato.tern.codec.TernStruct;
import com.norsato.tern.io.TernPacker;
import com.norsato.tern.io.TernReader;
import com.norsato.tern.io.TernWriter;

public class GtgServerTest {
	static final String ID_CARD = "11010519491231002X";
	GtgServer server;
	int code;

	@Before
	public void start() throws IOException {
		server = new GtgServer(0, Paths.get("stubs/data")).start();
	}

	@After
	public void stop() {
		server.stop();
	}

	/** One RPC as the app sends it: a request struct {_id, _method, params...}, signed. */
	TernRecord call(String sign, String method, Object... params) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		TernPacker packer = new TernPacker(new TernContext());
		packer.begin(new TernWriter(body));
		packer.add(params, new TernMapper() {
			public Object read(TernRecord r) {
				return null;
			}

			public void write(Object o, TernRecord r) {
				r.setField("_id", TernValue.ofInt(7));
				r.setField("_method", TernValue.ofString(method));
				for (int i = 0; i < params.length; i += 2)
					r.setField((String) params[i], new TernValue(params[i + 1]));
			}

			public TernObject getColumns() {
				return null;
			}
		});
		packer.commit();
		HttpURLConnection c = (HttpURLConnection) new URL(server.getServiceUrl()).openConnection();
		c.setDoOutput(true);
		String key = Long.toHexString(System.currentTimeMillis()) + "-$client@vendor.example";
		c.setRequestProperty("Z-KEY", key);
		c.setRequestProperty("Z-ID", "device-1");
		c.setRequestProperty("Z-SIGN", sign != null ? sign
				: StringUtil.sign(StringUtil.encode("APP_KEY_PLACEHOLDER") + key + "/union/c.m;"));
		c.getOutputStream().write(body.toByteArray());
		code = c.getResponseCode();
		if (code != 200)
			return null;
		TernDecoder d = new TernDecoder(new TernContext());
		try (InputStream in = c.getInputStream()) {
			d.read(new TernReader(in));
		}
		TernRecord r = (TernRecord) d.decode(new TernMapper() {
			public Object read(TernRecord r) {
				return r;
			}

			public void write(Object o, TernRecord r) {
			}

			public TernObject getColumns() {
				return null;
			}
		});
		assertEquals(7, r.getField("id").getInt());
		return r;
	}

	static TernStruct struct(TernValue v) {
		return (TernStruct) v.getObject();
	}

	static Date tomorrow() {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, 1);
		return c.getTime();
	}

	@Test
	public void searchesCoachesByStationDestinationAndSlot() throws IOException {
		TernRecord r = call(null, "searchUniteCoach", "stations", "0013;0028", "dest", "深圳", "day", tomorrow(), "time", 2,
				"noPrice", 0);
		assertEquals(0, r.getField("status").getInt());
		Object[] list = (Object[]) r.getField("result").getObject();
		// 越秀东-深圳 07:00, 09:30 (Coach) and 市桥-深圳 08:30 (PanyuCoach), in departure order
		assertEquals(3, list.length);
		TernStruct first = struct((TernValue) list[0]), second = struct((TernValue) list[1]);
		assertEquals("Coach", first.getSchema().getName());
		assertEquals("PanyuCoach", second.getSchema().getName());
		assertEquals(6000, first.getField("fee").getInt());
		assertEquals(1, first.getField("buyable").getInt());
		assertEquals(45, first.getField("remainder").getInt());
		TernRecord prices = call(null, "getPrices", "ids", new String[] { "Coach96900:" + first.getField("id").getString(), "x" });
		Object[] p = (Object[]) prices.getField("result").getObject();
		assertEquals("CoachPrice", struct((TernValue) p[0]).getSchema().getName());
		assertEquals(6000, struct((TernValue) p[0]).getField("fee").getInt());
		assertEquals(-2, struct((TernValue) p[1]).getField("fee").getInt());
	}

	@Test
	public void ordersNeedACaptchaAndSeatsAndArePaidOnlyByConfirmation() throws IOException {
		String cid = "Coach96900:R11B-" + new java.text.SimpleDateFormat("yyyyMMdd").format(tomorrow()) + "-1210";
		TernStruct img = struct(call(null, "getVerify", "key", null).getField("result"));
		String key = img.getField("key").getString();
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(img.getField("image").getBytes(), 4));
		TernRecord bad = call(null, "addBusOrder", "cid", cid, "count", 1, "name", "张三", "idCard", ID_CARD, "mobile",
				"13800138000", "verifyNum", "x", "verifyKey", key);
		assertEquals(1, bad.getField("status").getInt());
		assertTrue(bad.getField("result").getString().contains("提交失败"));
		// one use: the right code no longer works for that key
		TernRecord reused = call(null, "addBusOrder", "cid", cid, "count", 1, "name", "张三", "idCard", ID_CARD, "mobile",
				"13800138000", "verifyNum", server.captchaCode(key), "verifyKey", key);
		assertEquals(1, reused.getField("status").getInt());

		key = struct(call(null, "getVerify", "key", key).getField("result")).getField("key").getString();
		TernRecord full = call(null, "addBusOrder", "cid", cid, "count", 3, "name", "张三", "idCard", ID_CARD, "mobile",
				"13800138000", "verifyNum", server.captchaCode(key), "verifyKey", key);
		assertTrue(full.getField("result").getString().contains("余票不足"));

		key = struct(call(null, "getVerify", "key", null).getField("result")).getField("key").getString();
		TernRecord ok = call(null, "addBusOrder", "cid", cid, "count", 2, "name", "张三", "idCard", ID_CARD, "mobile",
				"13800138000", "verifyNum", server.captchaCode(key), "verifyKey", key);
		assertEquals(0, ok.getField("status").getInt());
		TernStruct order = struct(ok.getField("result"));
		assertEquals("BusTicketOrder", order.getSchema().getName());
		assertEquals("待支付", order.getField("status").getString());
		assertEquals(7000, order.getField("amount").getInt());
		assertEquals(0, struct(order.getField("coach")).getField("remainder").getInt());
		String oid = "BusTicketOrder:" + order.getField("id").getString();

		TernStruct form = struct(call(null, "orderpay", "id", oid, "type", 109).getField("result"));
		assertEquals("PayForm", form.getSchema().getName());
		assertTrue(form.getField("test_url").getString().contains("/pay/test?pid="));
		assertEquals("待支付", struct(call(null, "notifyPay", "id", oid).getField("result")).getField("status").getString());
		assertTrue(server.confirmPayment(oid));
		TernStruct paid = struct(call(null, "get", "id", oid).getField("result"));
		assertEquals("交易完成", paid.getField("status").getString());
		Object[] valid = (Object[]) call(null, "searchOrder", "idCard", ID_CARD, "type", "valid").getField("result").getObject();
		assertEquals(1, valid.length);
	}

	@Test
	public void rejectsAWrongSignature() throws IOException {
		assertEquals(null, call("0000", "getExpressAreaMaps"));
		assertEquals(403, code);
	}
}
