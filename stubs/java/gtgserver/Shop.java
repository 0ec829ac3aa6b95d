// Stand-in for the app's back-end server: the ticket office itself. Every RPC is answered from
// the data files in stubs/data and the in-memory state kept here (seats, captchas, orders,
// payments, feedback, messages). Methods return a reply value or throw Fail (status != 0).
package gtgserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

import com.norsato.tern.UniteId;
import com.norsato.tern.cache.StringUtil;

final class Shop {
	// a booking has no payment step: it is complete once made (the app keeps 交易完成 orders on the phone)
	static final String PENDING = "待支付", PAID = "交易完成", EXPIRED = "已过期", BOOKED = "交易完成";
	static final Pattern COACH_ID = Pattern.compile("([A-Za-z0-9]+)-(\\d{8})-(\\d{4})");
	static final Pattern ORDER_ID = Pattern.compile("GO\\d{6}");

	/** A business failure: its text goes back to the app as the result, with status 1. */
	static final class Fail extends RuntimeException {
		Fail(String text) {
			super(text);
		}
	}

	static final class Coach {
		final Map<String, Object> route;
		final Date depart;
		final String id;

		Coach(Map<String, Object> route, Date depart) {
			this.route = route;
			this.depart = depart;
			this.id = route.get("id") + "-" + new SimpleDateFormat("yyyyMMdd-HHmm").format(depart);
		}

		String str(String k) {
			return StringUtil.asString(route.get(k));
		}

		int num(String k) {
			Object v = route.get(k);
			return v == null ? 0 : ((Number) v).intValue();
		}
	}

	static final class Order {
		String id, type, status, name, idCard, mobile, expAddr, expCompany, expNum, password, barcode, qrcodeinfo;
		Coach coach;
		int count, amount, expFee;
		int[] seats;
		Date createTime, deadline, timestamp;
	}

	static final class Message {
		String id, author, content, reply, station, zid, log;
		Date createTime, replyTime;
	}

	final Path dataDir;
	final List<Map<String, Object>> stations, routes, lines;
	final Map<String, Object> scan, version, express, promos;
	final List<Map<String, Object>> spreads = new ArrayList<>();
	final List<Message> messages = new ArrayList<>();
	final String districts;
	final Map<String, BitSet> sold = new HashMap<>();
	final Map<String, String> captchas = new HashMap<>();
	final Map<String, Order> orders = new LinkedHashMap<>();
	final Map<String, String> payments = new HashMap<>();
	final List<String[]> feedback = new ArrayList<>();
	final Map<String, Integer> stats = new HashMap<>();
	final SecureRandom random = new SecureRandom();
	String baseUrl = "http://127.0.0.1:1480";
	long payWindowMillis = 10 * 60 * 1000L;
	long pollHoldMillis = 60 * 1000L;
	int seq;

	@SuppressWarnings("unchecked")
	Shop(Path dataDir) throws IOException {
		this.dataDir = dataDir;
		stations = (List<Map<String, Object>>) Json.parse(read("stations.json"));
		routes = (List<Map<String, Object>>) Json.parse(read("routes.json"));
		lines = (List<Map<String, Object>>) Json.parse(read("lines.json"));
		scan = (Map<String, Object>) Json.parse(read("scan.json"));
		version = (Map<String, Object>) Json.parse(read("version.json"));
		express = (Map<String, Object>) Json.parse(read("express.json"));
		promos = (Map<String, Object>) Json.parse(read("promos.json"));
		districts = read("districts.json").trim();
		Map<String, Object> news = (Map<String, Object>) Json.parse(read("news.json"));
		spreads.addAll((List<Map<String, Object>>) news.get("spreads"));
		for (Map<String, Object> m : (List<Map<String, Object>>) news.get("messages")) {
			Message msg = new Message();
			msg.id = (String) m.get("id");
			msg.zid = (String) m.get("device");
			msg.station = (String) m.get("station");
			msg.content = (String) m.get("content");
			msg.reply = (String) m.get("reply");
			msg.createTime = StringUtil.parseDate((String) m.get("create_time"));
			msg.replyTime = StringUtil.parseDate((String) m.get("reply_time"));
			msg.author = Wire.authorOf(msg.zid);
			messages.add(msg);
		}
	}

	String read(String name) throws IOException {
		return new String(Files.readAllBytes(dataDir.resolve(name)), StandardCharsets.UTF_8);
	}

	byte[] apk() throws IOException {
		return Files.readAllBytes(dataDir.resolve("gtg.apk"));
	}

	synchronized String nextId(String prefix) {
		return prefix + String.format("%06d", ++seq);
	}

	// ---- stations and coaches ----

	Map<String, Object> station(String anyId) {
		String code = UniteId.toKey(anyId);
		for (Map<String, Object> s : stations)
			if (code.equals(s.get("depot")) || code.equals(s.get("id")))
				return s;
		return null;
	}

	Rec stationRec(Map<String, Object> s) {
		return new Rec("BookStation").s("id", (String) s.get("id")).s("depot", (String) s.get("depot"))
				.s("name", (String) s.get("name")).s("point", (String) s.get("point"))
				.s("description", (String) s.get("description")).s("telephone", (String) s.get("telephone"))
				.s("address", (String) s.get("address")).i("start_time", ((Number) s.get("start_time")).intValue())
				.i("end_time", ((Number) s.get("end_time")).intValue()).s("hot_citys", (String) s.get("hot_citys"))
				.d("timestamp", StringUtil.parseDate((String) s.get("timestamp")));
	}

	static Date dayStart(Date d) {
		Calendar c = Calendar.getInstance();
		c.setTime(d == null ? new Date() : d);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	@SuppressWarnings("unchecked")
	List<Coach> coachesOf(Map<String, Object> route, Date day) {
		List<Coach> list = new ArrayList<>();
		for (String t : (List<String>) route.get("times")) {
			Calendar c = Calendar.getInstance();
			c.setTime(dayStart(day));
			c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(t.substring(0, 2)));
			c.set(Calendar.MINUTE, Integer.parseInt(t.substring(3, 5)));
			list.add(new Coach(route, c.getTime()));
		}
		return list;
	}

	/** The coach named by any id form that contains route-yyyyMMdd-HHmm, or null. */
	Coach coach(String anyId) {
		Matcher m = COACH_ID.matcher(StringUtil.toString(anyId));
		while (m.find())
			for (Map<String, Object> r : routes)
				if (r.get("id").equals(m.group(1)))
					try {
						Coach c = new Coach(r, new SimpleDateFormat("yyyyMMddHHmm").parse(m.group(2) + m.group(3)));
						if (((List<?>) r.get("times")).contains(m.group(3).substring(0, 2) + ":" + m.group(3).substring(2)))
							return c;
					} catch (java.text.ParseException e) {
						return null;
					}
		return null;
	}

	synchronized int remainder(Coach c) {
		BitSet b = sold.get(c.id);
		return c.num("seats") - (b == null ? 0 : b.cardinality());
	}

	/** Departs after the stop-sale window, within the presale days, and has seats left. */
	boolean buyable(Coach c) {
		long now = System.currentTimeMillis();
		if (c.depart.getTime() - c.num("stop_minutes") * 60000L <= now)
			return false;
		Calendar last = Calendar.getInstance();
		last.setTime(dayStart(new Date(now)));
		last.add(Calendar.DAY_OF_MONTH, c.num("presale_days") + 1);
		return c.depart.before(last.getTime()) && remainder(c) > 0;
	}

	Rec coachRec(Coach c, boolean noPrice) {
		Map<String, Object> st = station(c.str("station"));
		return new Rec(c.str("kind")).s("id", c.id).s("name", c.str("name"))
				.s("start_station", st == null ? null : (String) st.get("name")).s("dest_station", c.str("dest"))
				// a booking coach's row shows its fare at once (the app polls no price for it)
				.s("depot", c.str("station")).i("fee", noPrice && !"BookCoach".equals(c.str("kind")) ? -1 : c.num("fee"))
				.i("original_fee", c.num("original_fee")).s("fee_type", c.str("fee_type"))
				.s("car_type", c.str("car_type")).d("depart_time", c.depart).i("baf", c.num("baf"))
				.s("number", c.str("id") + c.id.substring(c.id.length() - 4))
				.i("buyable", buyable(c) ? 1 : 0).d("timestamp", new Date()).i("express_state", c.num("express"))
				.s("remark", c.str("remark")).i("remainder", remainder(c)).bookMinutes(c.route);
	}

	Rec price(Coach c) {
		return c == null ? new Rec("CoachPrice").i("fee", -2).i("original_fee", -2).i("buyable", 0)
				: new Rec("CoachPrice").i("fee", c.num("fee")).i("original_fee", c.num("original_fee"))
						.i("buyable", buyable(c) ? 1 : 0);
	}

	static boolean inSlot(Date d, int slot) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		int h = c.get(Calendar.HOUR_OF_DAY);
		int[] from = { 0, 0, 6, 12, 14, 18 }, to = { 24, 6, 12, 14, 18, 24 };
		return slot < 0 || slot > 5 || (h >= from[slot] && h < to[slot]);
	}

	List<Rec> sorted(List<Coach> list, boolean noPrice) {
		list.sort((a, b) -> a.depart.compareTo(b.depart));
		List<Rec> out = new ArrayList<>();
		for (Coach c : list)
			out.add(coachRec(c, noPrice));
		return out;
	}

	List<Rec> searchUniteCoach(Map<String, Object> p) {
		String dest = StringUtil.normalize(str(p, "dest"));
		List<Coach> found = new ArrayList<>();
		for (String code : StringUtil.toString(str(p, "stations")).split(";"))
			for (Map<String, Object> r : routes)
				if (code.equals(r.get("station")) && r.get("carrier") == null
						&& (dest.isEmpty() || ((String) r.get("dest")).contains(dest) || ((String) r.get("name")).contains(dest)))
					for (Coach c : coachesOf(r, date(p, "day")))
						if (inSlot(c.depart, num(p, "time")))
							found.add(c);
		return sorted(found, num(p, "noPrice") == 1);
	}

	List<Rec> searchScanCoach(Map<String, Object> p) {
		String carrier = StringUtil.normalize(str(p, "carrierid")), routeid = StringUtil.normalize(str(p, "routeid"));
		String start = StringUtil.normalize(str(p, "start")), dest = StringUtil.normalize(str(p, "dest"));
		List<Coach> found = new ArrayList<>();
		for (Map<String, Object> r : routes) {
			if (r.get("carrier") == null || !(carrier.isEmpty() || carrier.equals(r.get("carrier"))))
				continue;
			boolean match = routeid.isEmpty() ? start.equals(r.get("line")) && ((String) r.get("dest")).contains(dest)
					: routeid.equals(r.get("routeid")) || routeid.equals(r.get("stationid"));
			if (match)
				found.addAll(coachesOf(r, date(p, "day")));
		}
		return sorted(found, num(p, "noPrice") == 1);
	}

	List<Rec> getPrices(Map<String, Object> p) {
		List<Rec> out = new ArrayList<>();
		for (String id : strings(p.get("ids")))
			out.add(price(coach(id)));
		return out;
	}

	Rec priceUpdate(Map<String, Object> p) {
		Coach c = coach(str(p, "cid"));
		if (c == null)
			throw new Fail("无此班次");
		return price(c);
	}

	// ---- captcha ----

	private static final String[] DIGITS = { "1110111", "0010010", "1011101", "1011011", "0111010", "1101011",
			"1101111", "1010010", "1111111", "1111011" };

	Rec getVerify(Map<String, Object> p) throws IOException {
		String code = String.format("%04d", random.nextInt(10000));
		String key = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
		synchronized (this) {
			String old = str(p, "key");
			if (old != null)
				captchas.remove(old);
			captchas.put(key, code);
		}
		BufferedImage img = new BufferedImage(88, 32, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 88, 32);
		for (int i = 0; i < 4; i++) {
			// seven segments: top, upper-left, upper-right, middle, lower-left, lower-right, bottom
			String seg = DIGITS[code.charAt(i) - '0'];
			int x = 8 + i * 20, y = 4 + random.nextInt(3);
			g.setColor(new Color(random.nextInt(120), random.nextInt(120), 120 + random.nextInt(100)));
			int[][] r = { { 2, 0, 10, 3 }, { 0, 2, 3, 10 }, { 11, 2, 3, 10 }, { 2, 11, 10, 3 }, { 0, 13, 3, 10 },
					{ 11, 13, 3, 10 }, { 2, 22, 10, 3 } };
			for (int s = 0; s < 7; s++)
				if (seg.charAt(s) == '1')
					g.fillRect(x + r[s][0], y + r[s][1], r[s][2], r[s][3]);
		}
		g.setColor(Color.LIGHT_GRAY);
		for (int i = 0; i < 5; i++)
			g.drawLine(random.nextInt(88), random.nextInt(32), random.nextInt(88), random.nextInt(32));
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return new Rec("VerifyImage").s("key", key).b("image", out.toByteArray());
	}

	/** The code behind a captcha key, for a test's own use (it reads what the image shows). */
	synchronized String captchaCode(String key) {
		return captchas.get(key);
	}

	// ---- orders ----

	static boolean validIdCard(String id) {
		String v = StringUtil.toString(id).toUpperCase();
		if (!v.matches("\\d{15}|\\d{17}[\\dX]"))
			return false;
		int pc = Integer.parseInt(v.substring(0, 2));
		if (!((pc >= 11 && pc <= 15) || (pc >= 21 && pc <= 23) || (pc >= 31 && pc <= 37) || (pc >= 41 && pc <= 46)
				|| (pc >= 50 && pc <= 54) || (pc >= 61 && pc <= 65) || pc == 71 || pc == 81 || pc == 82 || pc == 91))
			return false;
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
		f.setLenient(false);
		try {
			f.parse(v.length() == 15 ? "19" + v.substring(6, 12) : v.substring(6, 14));
		} catch (java.text.ParseException e) {
			return false;
		}
		if (v.length() == 15)
			return true;
		int[] w = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
		int sum = 0;
		for (int i = 0; i < 17; i++)
			sum += (v.charAt(i) - '0') * w[i];
		return "10X98765432".charAt(sum % 11) == v.charAt(17);
	}

	/** Checks captcha, passenger, coach kind, sale window and seats; reserves the seats. */
	synchronized Order newOrder(Map<String, Object> p, String... kinds) {
		sweep();
		String key = str(p, "verifyKey"), code = key == null ? null : captchas.remove(key);
		if (code == null || !code.equals(StringUtil.normalize(str(p, "verifyNum"))))
			throw new Fail("验证码错误或已失效，请重新输入");
		int count = p.containsKey("fCount") ? num(p, "fCount") : num(p, "count");
		if (count < 1 || count > 5)
			throw new Fail("购票数量应为1至5张");
		if (StringUtil.isBlank(str(p, "name")))
			throw new Fail("请填写乘车人姓名");
		if (!validIdCard(str(p, "idCard")))
			throw new Fail("身份证号码无效");
		if (!StringUtil.normalize(str(p, "mobile")).matches("1\\d{10}"))
			throw new Fail("手机号码无效");
		Coach c = coach(str(p, "cid"));
		if (c == null)
			throw new Fail("提交失败：无此班次");
		if (kinds.length > 0 && !java.util.Arrays.asList(kinds).contains(c.str("kind")))
			throw new Fail("提交失败：该班次不能以此方式购票");
		if (!buyable(c) && remainder(c) > 0)
			throw new Fail("提交失败：该班次暂停购买，或不在预售期内");
		if (remainder(c) < count)
			throw new Fail("提交失败：余票不足");
		BitSet b = sold.computeIfAbsent(c.id, k -> new BitSet());
		Order o = new Order();
		o.seats = new int[count];
		for (int i = 0; i < count; i++) {
			int s = b.nextClearBit(1);
			b.set(s);
			o.seats[i] = s;
		}
		o.id = nextId("GO");
		o.coach = c;
		o.count = count;
		o.name = str(p, "name").trim();
		o.idCard = str(p, "idCard").trim().toUpperCase();
		o.mobile = str(p, "mobile").trim();
		o.amount = c.num("fee") * count;
		o.createTime = o.timestamp = new Date();
		o.deadline = new Date(o.createTime.getTime() + payWindowMillis);
		o.status = PENDING;
		orders.put(o.id, o);
		return o;
	}

	String addBookOrder(Map<String, Object> p) {
		Order o = newOrder(p, "BookCoach");
		o.type = "BookTicketOrder";
		o.status = BOOKED;
		return o.id;
	}

	@SuppressWarnings("unchecked")
	Rec addBusOrder(Map<String, Object> p) {
		synchronized (this) {
			Order o = newOrder(p, "Coach");
			o.type = "BusTicketOrder";
			if (num(p, "getticketype") == 1) {
				if (o.coach.num("express") != 1) {
					release(o);
					orders.remove(o.id);
					throw new Fail("提交失败：该班次不支持快递送票");
				}
				String area = "", street = "";
				for (Map<String, Object> d : (List<Map<String, Object>>) Json.parse(districts))
					if (((Number) d.get("code")).intValue() == num(p, "area")) {
						area = (String) d.get("name");
						for (Map<String, Object> s : (List<Map<String, Object>>) d.get("streets"))
							if (((Number) s.get("code")).intValue() == num(p, "street"))
								street = (String) s.get("name");
					}
				o.expAddr = area + street + StringUtil.normalize(str(p, "address"));
				o.expCompany = (String) express.get("company");
				o.expFee = ((Number) express.get("fee")).intValue();
				o.amount += o.expFee;
			}
			return orderRec(o);
		}
	}

	Rec addPmpBusOrder(Map<String, Object> p) {
		synchronized (this) {
			Order o = newOrder(p, "CoachPmp", "PmpPanyuCoach");
			o.type = "CoachPmp".equals(o.coach.str("kind")) ? "PmpBusTicketOrder" : "PmpPanyuTicketOrder";
			return orderRec(o);
		}
	}

	Rec addPanyuOrder(Map<String, Object> p) {
		synchronized (this) {
			Order o = newOrder(p, "PanyuCoach");
			o.type = "PanyuTicketOrder";
			return orderRec(o);
		}
	}

	void release(Order o) {
		BitSet b = sold.get(o.coach.id);
		for (int s : o.seats)
			b.clear(s);
	}

	/** Pending orders past their deadline expire and give their seats back. */
	synchronized void sweep() {
		long now = System.currentTimeMillis();
		for (Order o : orders.values())
			if (PENDING.equals(o.status) && o.deadline.getTime() <= now) {
				o.status = EXPIRED;
				o.timestamp = new Date(now);
				release(o);
			}
	}

	synchronized Rec orderRec(Order o) {
		long left = PENDING.equals(o.status) ? Math.max(0, o.deadline.getTime() - System.currentTimeMillis()) : 0;
		Rec r = new Rec(o.type).s("id", o.id).s("order_number", new SimpleDateFormat("yyyyMMdd").format(o.createTime) + o.id.substring(2))
				.i("ticket_count", o.count).s("real_name", o.name).s("id_card", o.idCard).s("moblie", o.mobile)
				.s("status", o.status).r("coach", coachRec(o.coach, false)).i("amount", o.amount)
				.d("timestamp", o.timestamp).s("exp_addr", o.expAddr).s("exp_company", o.expCompany)
				.s("exp_num", o.expNum).f("exp_fee", o.expAddr == null ? null : o.expFee / 100.0)
				.s("exp_link", null)
				.s("qrcodeinfo", o.qrcodeinfo).d("create_time", o.createTime).s("wx_p_tips", promo("wx_p_tips"))
				.s("yl_p_tips", promo("yl_p_tips")).i("pay_remain_time", (int) left).s("password", o.password)
				.s("pay_tips", PENDING.equals(o.status) ? "请在" + window(o) + "内完成支付，逾期订单将自动取消" : null);
		if (o.type.equals("BusTicketOrder") || o.type.equals("PmpBusTicketOrder"))
			r.s("barcode", o.barcode);
		return r;
	}

	/** A pay way's promotion (promos.json) as the JSON text the app parses, or null. */
	String promo(String way) {
		return promos.get(way) == null ? null : Json.write(promos.get(way));
	}

	/** The order's payment window in words: whole minutes, else seconds. */
	static String window(Order o) {
		long s = (o.deadline.getTime() - o.createTime.getTime()) / 1000;
		return s % 60 == 0 ? s / 60 + "分钟" : s + "秒";
	}

	List<Rec> searchOrder(Map<String, Object> p) {
		synchronized (this) {
			sweep();
			String id = StringUtil.normalize(str(p, "idCard")).toUpperCase();
			boolean valid = !"invalid".equals(str(p, "type"));
			List<Rec> out = new ArrayList<>();
			for (Order o : orders.values())
				if (id.equals(o.idCard)) {
					boolean live = PENDING.equals(o.status)
							|| ((PAID.equals(o.status) || BOOKED.equals(o.status)) && o.coach.depart.after(new Date()));
					if (live == valid)
						out.add(orderRec(o));
				}
			return out;
		}
	}

	synchronized Order order(String anyId) {
		sweep();
		Matcher m = ORDER_ID.matcher(StringUtil.toString(anyId));
		Order o = m.find() ? orders.get(m.group()) : null;
		if (o == null || o.type.equals("BookTicketOrder"))
			throw new Fail("无此订单");
		return o;
	}

	Rec get(Map<String, Object> p) {
		String id = StringUtil.toString(str(p, "id"));
		if (!ORDER_ID.matcher(id).find())
			for (Map<String, Object> s : stations)
				if (id.contains((String) s.get("depot")))
					return stationRec(s);
		return orderRec(order(id));
	}

	Rec orderpay(Map<String, Object> p) {
		synchronized (this) {
			Order o = order(str(p, "id"));
			int type = num(p, "type");
			if (!PENDING.equals(o.status))
				throw new Fail(EXPIRED.equals(o.status) ? "订单已过期，请重新下单" : "订单状态为" + o.status + "，无需支付");
			if (type != 109 && type != 94)
				throw new Fail("不支持的支付方式");
			String pid = nextId("PAY");
			payments.put(pid, o.id);
			String data;
			if (type == 94) {
				String nonce = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
				String ts = String.valueOf(System.currentTimeMillis() / 1000);
				String base = "appid=WX_APP_ID_PLACEHOLDER&noncestr=" + nonce + "&package=Sign=WXPay&partnerid=1480000001&prepayid="
						+ pid + "&timestamp=" + ts;
				data = "{\"appid\":\"WX_APP_ID_PLACEHOLDER\",\"partnerid\":\"1480000001\",\"prepayid\":\"" + pid
						+ "\",\"noncestr\":\"" + nonce + "\",\"timestamp\":\"" + ts + "\",\"package\":\"Sign=WXPay\",\"sign\":\""
						+ StringUtil.sign(base).toUpperCase() + "\"}";
			} else
				data = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + pid.substring(3);
			return new Rec("PayForm").i("type", type).s("data", data).s("test_url", baseUrl + "/pay/test?pid=" + pid);
		}
	}

	/** Marks a pending, unexpired order paid and issues its tickets. Only a test calls this. */
	synchronized boolean confirmPayment(String orderId) {
		Order o;
		try {
			o = order(orderId);
		} catch (Fail e) {
			return false;
		}
		if (!PENDING.equals(o.status))
			return false;
		o.status = PAID;
		o.timestamp = new Date();
		o.password = String.format("%06d", random.nextInt(1000000));
		o.barcode = o.id.substring(2) + o.password;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < o.count; i++) {
			String ticket = o.id.substring(2) + (i + 1);
			if (sb.length() > 0)
				sb.append(',');
			sb.append(StringUtil.sign(ticket + o.password).substring(0, 16)).append('|').append(ticket).append('|')
					.append(o.seats[i]).append('|').append(o.coach.str("station").substring(2)).append('|');
			if (o.type.equals("PmpBusTicketOrder"))
				sb.append(o.seats[i] % 4 + 1).append('|');
			sb.append(o.password);
		}
		o.qrcodeinfo = o.type.startsWith("Pmp") ? sb.toString() : null;
		if (o.expAddr != null)
			o.expNum = "SF" + o.barcode;
		notifyAll();
		return true;
	}

	synchronized String payOrderOf(String pid) {
		return payments.get(pid);
	}

	// ---- scan codes ----

	@SuppressWarnings("unchecked")
	String getQRCode(Map<String, Object> p) {
		String v = (String) ((Map<String, Object>) scan.get("codes")).get(StringUtil.normalize(str(p, "content")));
		if (v == null)
			throw new Fail("无法识别的二维码");
		return v;
	}

	@SuppressWarnings("unchecked")
	List<String> getRouteName(Map<String, Object> p) {
		Map<String, Object> names = (Map<String, Object>) scan.get("routes");
		List<String> out = new ArrayList<>();
		for (String id : strings(p.get("routeids")))
			out.add(names.containsKey(id) ? (String) names.get(id) : id);
		return out;
	}

	@SuppressWarnings("unchecked")
	String getStationName(Map<String, Object> p) {
		String v = (String) ((Map<String, Object>) scan.get("stations")).get(StringUtil.normalize(str(p, "stationid")));
		if (v == null)
			throw new Fail("无此上车点");
		return v;
	}

	// ---- system ----

	String getNewVersion(Map<String, Object> p) throws IOException {
		String latest = (String) version.get("version");
		if (compareVersions(StringUtil.toString(str(p, "version")), latest) >= 0)
			return latest;
		return baseUrl + "/download/gtg.apk?version=" + latest + "&content="
				+ URLEncoder.encode((String) version.get("content"), "UTF-8");
	}

	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long u = i < x.length ? StringUtil.toIntOrDefault(x[i], 0) : 0, v = i < y.length ? StringUtil.toIntOrDefault(y[i], 0) : 0;
			if (u != v)
				return u < v ? -1 : 1;
		}
		return 0;
	}

	synchronized Object stat(String name) {
		stats.merge(name, 1, Integer::sum);
		return null;
	}

	/** The gzipped crash log sent as "log" with feedback and station messages, or null. */
	static String crashLog(Map<String, Object> p) {
		if (!(p.get("log") instanceof byte[]))
			return null;
		try (InputStream in = new GZIPInputStream(new ByteArrayInputStream((byte[]) p.get("log")))) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new Fail("日志格式错误");
		}
	}

	Object feedback(Map<String, Object> p) {
		if (StringUtil.isBlank(str(p, "content")))
			throw new Fail("请填写反馈内容");
		String log = crashLog(p);
		synchronized (this) {
			feedback.add(new String[] { str(p, "email"), str(p, "content"), log });
		}
		return null;
	}

	Rec messageRec(Message m) {
		Map<String, Object> st = station(StringUtil.toString(m.station));
		return new Rec("StationMessage").s("id", m.id).s("author", m.author).s("content", m.content)
				.s("reply", m.reply).d("create_time", m.createTime).d("reply_time", m.replyTime).i("readed", 0)
				.s("station_depot", st == null ? m.station : (String) st.get("depot")).d("timestamp", new Date());
	}

	Rec spreadRec(Map<String, Object> s) {
		Map<String, Object> st = station((String) s.get("station"));
		return new Rec("StationSpread").s("id", (String) s.get("id")).s("subject", (String) s.get("subject"))
				.s("content", (String) s.get("content")).d("release_time", StringUtil.parseDate((String) s.get("release_time")))
				.i("readed", 0).s("station_name", st == null ? null : (String) st.get("name")).i("invisible", 0)
				.d("timestamp", new Date());
	}

	Rec addMessage(Map<String, Object> p, String zid) {
		if (StringUtil.isBlank(str(p, "content")))
			throw new Fail("请填写留言内容");
		Map<String, Object> st = station(StringUtil.toString(str(p, "station")));
		if (st == null)
			throw new Fail("无此车站");
		String log = crashLog(p);
		synchronized (this) {
			Message m = new Message();
			m.id = nextId("MSG");
			m.zid = zid;
			m.author = Wire.authorOf(zid);
			m.station = (String) st.get("depot");
			m.content = str(p, "content").trim();
			m.log = log;
			m.createTime = m.replyTime = new Date();
			messages.add(m);
			notifyAll();
			return messageRec(m);
		}
	}

	/** A station's answer to a message (the station staff's side); wakes long polls. */
	synchronized boolean replyMessage(String id, String reply) {
		for (Message m : messages)
			if (m.id.equals(id)) {
				m.reply = reply;
				m.replyTime = new Date();
				notifyAll();
				return true;
			}
		return false;
	}

	/** Publishes a station spread now (the station staff's side); wakes long polls. */
	synchronized void publishSpread(String station, String subject, String content) {
		Map<String, Object> s = new LinkedHashMap<>();
		s.put("id", nextId("N"));
		s.put("station", station);
		s.put("subject", subject);
		s.put("content", content);
		s.put("release_time", StringUtil.formatDate(new Date()));
		spreads.add(s);
		notifyAll();
	}

	synchronized List<Rec> getOtherReplys(Map<String, Object> p, String zid) {
		List<String> codes = java.util.Arrays.asList(StringUtil.toString(str(p, "stations")).split(";"));
		Date last = date(p, "last");
		List<Rec> out = new ArrayList<>();
		for (Message m : messages)
			if (zid.equals(m.zid) && codes.contains(m.station) && newer(m.replyTime, last))
				out.add(messageRec(m));
		return out;
	}

	/** Dates travel with whole seconds, so they are compared that way. */
	static boolean newer(Date d, Date last) {
		return last == null || d.getTime() / 1000 > last.getTime() / 1000;
	}

	private List<Rec> news(Date last, String zid) {
		Date now = new Date();
		List<Rec> out = new ArrayList<>();
		for (Map<String, Object> s : spreads) {
			Date d = StringUtil.parseDate((String) s.get("release_time"));
			if (newer(d, last) && !d.after(now))
				out.add(spreadRec(s));
		}
		// replies to this device's messages only
		for (Message m : messages)
			if (m.reply != null && m.zid.equals(zid) && newer(m.replyTime, last))
				out.add(messageRec(m));
		return out;
	}

	/** Holds until spreads or messages newer than last exist, or pollHoldMillis passes. */
	synchronized List<Rec> poll(Map<String, Object> p, String zid) throws InterruptedException {
		long end = System.currentTimeMillis() + pollHoldMillis;
		List<Rec> out;
		while ((out = news(date(p, "last"), zid)).isEmpty() && System.currentTimeMillis() < end)
			wait(Math.max(1, end - System.currentTimeMillis()));
		return out;
	}

	// ---- route plans ----

	@SuppressWarnings("unchecked")
	List<String> stops() {
		List<String> all = new ArrayList<>();
		for (Map<String, Object> l : lines)
			for (String s : (List<String>) l.get("stops"))
				if (!all.contains(s))
					all.add(s);
		return all;
	}

	List<String> resolve(String place) {
		String t = StringUtil.normalize(place);
		t = t.substring(t.lastIndexOf(' ') + 1);
		List<String> hits = new ArrayList<>();
		for (String s : stops()) {
			if (s.equals(t))
				return java.util.Collections.singletonList(s);
			if (!t.isEmpty() && (s.contains(t) || t.contains(s)))
				hits.add(s);
		}
		return hits;
	}

	@SuppressWarnings("unchecked")
	Rec zuoche(Map<String, Object> p) {
		List<Object> args = new ArrayList<>();
		if (p.containsKey("start") || p.containsKey("dest")) {
			args.add(p.get("start"));
			args.add(p.get("dest"));
		} else
			for (Map.Entry<String, Object> e : p.entrySet())
				if (!e.getKey().startsWith("_"))
					args.add(e.getValue());
		String from = args.size() > 0 ? StringUtil.asString(args.get(0)) : null;
		String to = args.size() > 1 ? StringUtil.asString(args.get(1)) : null;
		List<String> a = resolve(from), b = resolve(to);
		Rec r = new Rec("PlanSet");
		if (a.size() != 1 || b.size() != 1) {
			return r.s("start", a.size() == 1 ? a.get(0) : StringUtil.normalize(from))
					.s("dest", b.size() == 1 ? b.get(0) : StringUtil.normalize(to)).s("plans", "[]")
					// both sides' candidates, so the app can ask for the ambiguous one; none when a side has no match
					.a("starts", a.isEmpty() || b.isEmpty() ? null : a).a("dests", a.isEmpty() || b.isEmpty() ? null : b)
					.i("obscured", a.size() > 1 || b.size() > 1 ? 1 : 0);
		}
		String s = a.get(0), d = b.get(0);
		StringBuilder plans = new StringBuilder();
		for (Map<String, Object> l1 : lines) {
			List<String> st1 = (List<String>) l1.get("stops");
			if (!st1.contains(s))
				continue;
			if (st1.contains(d))
				plan(plans, "<C>" + l1.get("name") + "</C>", hops(l1, s, d), ((Number) l1.get("fare")).intValue());
			else
				for (Map<String, Object> l2 : lines) {
					List<String> st2 = (List<String>) l2.get("stops");
					if (l2 == l1 || !st2.contains(d))
						continue;
					for (String x : st1)
						if (st2.contains(x) && !x.equals(s)) {
							plan(plans, "<C>" + l1.get("name") + "</C>到" + x + "转乘<C>" + l2.get("name") + "</C>",
									hops(l1, s, x) + hops(l2, x, d) + 5,
									((Number) l1.get("fare")).intValue() + ((Number) l2.get("fare")).intValue());
							break;
						}
				}
		}
		return r.s("start", s).s("dest", d).s("plans", "[" + plans + "]").a("starts", null).a("dests", null)
				.i("obscured", 0);
	}

	@SuppressWarnings("unchecked")
	static int hops(Map<String, Object> line, String a, String b) {
		List<String> st = (List<String>) line.get("stops");
		return Math.abs(st.indexOf(a) - st.indexOf(b)) * ((Number) line.get("minutes")).intValue();
	}

	static void plan(StringBuilder sb, String caption, int minutes, int fare) {
		if (sb.length() > 0)
			sb.append(',');
		sb.append("{\"caption\":\"").append(caption.replace("\"", "\\\"")).append("\",\"time\":").append(minutes)
				.append(",\"fare\":").append(fare).append('}');
	}

	// ---- parameter helpers ----

	static String str(Map<String, Object> p, String k) {
		return StringUtil.asString(p.get(k));
	}

	static int num(Map<String, Object> p, String k) {
		Object v = p.get(k);
		return v instanceof Number ? ((Number) v).intValue() : StringUtil.toIntOrDefault(StringUtil.asString(v), 0);
	}

	static Date date(Map<String, Object> p, String k) {
		Object v = p.get(k);
		return v instanceof Date ? (Date) v : StringUtil.parseDate(StringUtil.asString(v));
	}

	static List<String> strings(Object v) {
		List<String> out = new ArrayList<>();
		if (v instanceof Object[])
			for (Object o : (Object[]) v)
				out.add(StringUtil.asString(o));
		else if (v instanceof List)
			for (Object o : (List<?>) v)
				out.add(StringUtil.asString(o));
		else if (v != null)
			for (String s : v.toString().split("[;,]"))
				out.add(s);
		return out;
	}
}
