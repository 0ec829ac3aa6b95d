/*
 * Serves station data to the client: a district and street list parsed from JSON, plus messages,
 * spreads, version checks, feedback and verify images fetched from the remote service. Messages
 * and spreads received from the server are written to local storage, so later local queries
 * include them. The inner Schema creates one persistence handle per stored type through
 * AppManager, and each adapter maps one entity type to named columns and back. Two time cursors
 * carry state between calls: listMessages takes its "last" from the newest local reply_time, and
 * listRecentMessages keeps lastPollTime in memory and in the "longpoll" config record.
 */
package com.norsato.system.impl;

import com.norsato.AppManager;
import com.norsato.SysConfigRecord;
import com.norsato.mobile.remote.Param;
import com.norsato.mobile.remote.Response;
import com.norsato.station.gtg.ui.format.GtgUtil;
import com.norsato.system.District;
import com.norsato.system.InputHistory;
import com.norsato.system.Payload;
import com.norsato.system.StationMessage;
import com.norsato.system.StationSpread;
import com.norsato.system.Street;
import com.norsato.system.StationStore;
import com.norsato.system.persist.PersistenceSource;
import com.norsato.tern.TernType;
import com.norsato.tern.PersistenceEvent;
import com.norsato.tern.TernContext;
import com.norsato.tern.TernEntry;
import com.norsato.tern.TernMapper;
import com.norsato.tern.TernObject;
import com.norsato.tern.TernRecord;
import com.norsato.tern.TernValue;
import com.norsato.tern.UniteId;
import com.norsato.tern.cache.StringUtil;
import com.norsato.tern.ext.AbstractPagedList;
import com.norsato.tern.ext.JsonLists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 站点服务实现。
 */
public final class StationService implements StationStore {
	/**
	 * Reached both directly and by the inner classes through the enclosing instance, for config,
	 * remote calls, mapper lookup and persistence.
	 */
	AppManager app;
	/**
	 * Passed to the constructor of every entity built here, both in the adapters and in
	 * saveInputHistory.
	 */
	Schema schema;
	/**
	 * Raw list of District objects. refreshDistricts replaces the whole reference and never
	 * mutates it, so copies already handed out by listDistricts keep their old contents.
	 */
	List districts;
	
	public StationService(AppManager app) {
		this.app = app;
		// app must already be assigned here, because Schema's field initializers and constructor
		// read it through the enclosing instance.
		schema = new Schema();
		String ds = null;
		// A stored "districts" record wins. Without one, the built-in JSON is used and
		// "districts_update" is set to the epoch. No "districts" record is written, so the first
		// refreshDistricts call still finds it missing and fetches from the server.
		SysConfigRecord scr = app.loadSysConfig("districts");
		if (scr != null) ds = scr.value; else {
			// 内置一份
			ds = "[{\"name\":\"越秀区\",\"code\":1,\"streets\":[{\"name\":\"洪桥街道\",\"code\":1,\"tips\":\"\"},{\"name\":\"广卫街道\",\"code\":2,\"tips\":\"\"},{\"name\":\"北京街道\",\"code\":3,\"tips\":\"\"},{\"name\":\"六榕街道\",\"code\":4,\"tips\":\"\"},{\"name\":\"流花街道\",\"code\":5,\"tips\":\"\"},{\"name\":\"东风街道\",\"code\":6,\"tips\":\"\"},{\"name\":\"光塔街道\",\"code\":7,\"tips\":\"\"},{\"name\":\"诗书街道\",\"code\":8,\"tips\":\"\"},{\"name\":\"大新街道\",\"code\":9,\"tips\":\"\"},{\"name\":\"人民街道\",\"code\":10,\"tips\":\"\"},{\"name\":\"东湖街道\",\"code\":11,\"tips\":\"\"},{\"name\":\"农林街道\",\"code\":12,\"tips\":\"\"},{\"name\":\"大东街道\",\"code\":13,\"tips\":\"\"},{\"name\":\"大塘街道\",\"code\":14,\"tips\":\"\"},{\"name\":\"珠光街道\",\"code\":15,\"tips\":\"\"},{\"name\":\"白云街道\",\"code\":16,\"tips\":\"\"},{\"name\":\"建设街道\",\"code\":17,\"tips\":\"\"},{\"name\":\"华乐街道\",\"code\":18,\"tips\":\"\"},{\"name\":\"梅花村街道\",\"code\":19,\"tips\":\"\"},{\"name\":\"黄花岗街道\",\"code\":20,\"tips\":\"\"},{\"name\":\"矿泉街道\",\"code\":21,\"tips\":\"\"},{\"name\":\"登峰街道\",\"code\":22,\"tips\":\"\"}]},{\"name\":\"海珠区\",\"code\":2,\"streets\":[{\"name\":\"赤岗街道\",\"code\":81,\"tips\":\"\"},{\"name\":\"新港街道\",\"code\":82,\"tips\":\"\"},{\"name\":\"滨江街道\",\"code\":83,\"tips\":\"\"},{\"name\":\"素社街道\",\"code\":84,\"tips\":\"\"},{\"name\":\"海幢街道\",\"code\":85,\"tips\":\"\"},{\"name\":\"凤阳街道\",\"code\":86,\"tips\":\"\"},{\"name\":\"龙凤街道\",\"code\":87,\"tips\":\"\"},{\"name\":\"沙园街道\",\"code\":88,\"tips\":\"\"},{\"name\":\"瑞宝街道\",\"code\":89,\"tips\":\"\"},{\"name\":\"江海街道\",\"code\":90,\"tips\":\"\"},{\"name\":\"南华西街道\",\"code\":91,\"tips\":\"\"},{\"name\":\"南石头街道\",\"code\":92,\"tips\":\"\"},{\"name\":\"江南中街道\",\"code\":93,\"tips\":\"\"},{\"name\":\"昌岗街道\",\"code\":94,\"tips\":\"\"},{\"name\":\"南洲街道\",\"code\":95,\"tips\":\"\"},{\"name\":\"琶洲街道\",\"code\":96,\"tips\":\"\"},{\"name\":\"官洲街道\",\"code\":97,\"tips\":\"\"},{\"name\":\"华洲街道\",\"code\":98,\"tips\":\"\"}]},{\"name\":\"荔湾区\",\"code\":3,\"streets\":[{\"name\":\"沙面街道\",\"code\":257,\"tips\":\"\"},{\"name\":\"岭南街道\",\"code\":258,\"tips\":\"\"},{\"name\":\"华林街道\",\"code\":259,\"tips\":\"\"},{\"name\":\"多宝街道\",\"code\":260,\"tips\":\"\"},{\"name\":\"昌华街道\",\"code\":261,\"tips\":\"\"},{\"name\":\"逢源街道\",\"code\":262,\"tips\":\"\"},{\"name\":\"龙津街道\",\"code\":263,\"tips\":\"\"},{\"name\":\"金花街道\",\"code\":264,\"tips\":\"\"},{\"name\":\"彩虹街道\",\"code\":265,\"tips\":\"\"},{\"name\":\"南源街道\",\"code\":266,\"tips\":\"\"},{\"name\":\"西村街道\",\"code\":267,\"tips\":\"\"},{\"name\":\"站前街道\",\"code\":268,\"tips\":\"\"},{\"name\":\"桥中街道\",\"code\":269,\"tips\":\"\"},{\"name\":\"白鹤洞街道\",\"code\":270,\"tips\":\"\"},{\"name\":\"冲口街道\",\"code\":271,\"tips\":\"\"},{\"name\":\"花地街道\",\"code\":272,\"tips\":\"\"},{\"name\":\"石围塘街道\",\"code\":273,\"tips\":\"\"},{\"name\":\"茶滘街道\",\"code\":274,\"tips\":\"\"},{\"name\":\"东漖街道\",\"code\":275,\"tips\":\"\"},{\"name\":\"海龙街道\",\"code\":276,\"tips\":\"\"},{\"name\":\"东沙街道\",\"code\":277,\"tips\":\"\"},{\"name\":\"中南街道\",\"code\":278,\"tips\":\"\"}]},{\"name\":\"天河区\",\"code\":4,\"streets\":[{\"name\":\"五山街道\",\"code\":337,\"tips\":\"\"},{\"name\":\"员村街道\",\"code\":338,\"tips\":\"\"},{\"name\":\"车陂街道\",\"code\":339,\"tips\":\"\"},{\"name\":\"沙河街道\",\"code\":340,\"tips\":\"\"},{\"name\":\"石牌街道\",\"code\":341,\"tips\":\"\"},{\"name\":\"兴华街道\",\"code\":342,\"tips\":\"\"},{\"name\":\"沙东街道\",\"code\":343,\"tips\":\"\"},{\"name\":\"林和街道\",\"code\":344,\"tips\":\"\"},{\"name\":\"棠下街道\",\"code\":345,\"tips\":\"\"},{\"name\":\"猎德街道\",\"code\":346,\"tips\":\"\"},{\"name\":\"冼村街道\",\"code\":347,\"tips\":\"\"},{\"name\":\"天园街道\",\"code\":348,\"tips\":\"\"},{\"name\":\"天河南街道\",\"code\":349,\"tips\":\"\"},{\"name\":\"元岗街道\",\"code\":350,\"tips\":\"\"},{\"name\":\"黄村街道\",\"code\":351,\"tips\":\"\"},{\"name\":\"龙洞街道\",\"code\":352,\"tips\":\"\"},{\"name\":\"长兴街道\",\"code\":353,\"tips\":\"\"},{\"name\":\"凤凰街道\",\"code\":354,\"tips\":\"\"},{\"name\":\"前进街道\",\"code\":355,\"tips\":\"\"},{\"name\":\"珠吉街道\",\"code\":356,\"tips\":\"\"},{\"name\":\"新塘街道\",\"code\":357,\"tips\":\"\"}]},{\"name\":\"白云区\",\"code\":5,\"streets\":[{\"name\":\"松洲街道\",\"code\":513,\"tips\":\"\"},{\"name\":\"景泰街道\",\"code\":514,\"tips\":\"\"},{\"name\":\"同德街道\",\"code\":515,\"tips\":\"\"},{\"name\":\"黄石街道\",\"code\":516,\"tips\":\"\"},{\"name\":\"棠景街道\",\"code\":517,\"tips\":\"\"},{\"name\":\"新市街道\",\"code\":518,\"tips\":\"\"},{\"name\":\"三元里街道\",\"code\":519,\"tips\":\"\"},{\"name\":\"同和街道\",\"code\":520,\"tips\":\"\"},{\"name\":\"京溪街道\",\"code\":521,\"tips\":\"\"},{\"name\":\"永平街道\",\"code\":522,\"tips\":\"\"},{\"name\":\"均禾街道\",\"code\":523,\"tips\":\"\"},{\"name\":\"金沙街道\",\"code\":524,\"tips\":\"\"},{\"name\":\"石井街道\",\"code\":525,\"tips\":\"\"},{\"name\":\"嘉禾街道\",\"code\":526,\"tips\":\"\"},{\"name\":\"人和镇\",\"code\":527,\"tips\":\"\"},{\"name\":\"太和镇\",\"code\":528,\"tips\":\"\"},{\"name\":\"江高镇\",\"code\":529,\"tips\":\"\"},{\"name\":\"钟落潭镇\",\"code\":530,\"tips\":\"\"}]},{\"name\":\"黄埔区\",\"code\":6,\"streets\":[{\"name\":\"黄埔街道\",\"code\":593,\"tips\":\"\"},{\"name\":\"红山街道\",\"code\":594,\"tips\":\"\"},{\"name\":\"鱼珠街道\",\"code\":595,\"tips\":\"\"},{\"name\":\"大沙街道\",\"code\":596,\"tips\":\"\"},{\"name\":\"文冲街道\",\"code\":597,\"tips\":\"\"},{\"name\":\"穗东街道\",\"code\":598,\"tips\":\"\"},{\"name\":\"南岗街道\",\"code\":599,\"tips\":\"\"},{\"name\":\"荔联街道\",\"code\":600,\"tips\":\"\"},{\"name\":\"长洲街道\",\"code\":601,\"tips\":\"\"}]},{\"name\":\"萝岗区\",\"code\":7,\"streets\":[{\"name\":\"萝岗街道\",\"code\":769,\"tips\":\"\"},{\"name\":\"夏港街道\",\"code\":770,\"tips\":\"\"},{\"name\":\"东区街道\",\"code\":771,\"tips\":\"\"},{\"name\":\"联和街道\",\"code\":772,\"tips\":\"\"},{\"name\":\"永和街道\",\"code\":773,\"tips\":\"\"},{\"name\":\"九龙镇\",\"code\":774,\"tips\":\"\"}]},{\"name\":\"番禺区\",\"code\":8,\"streets\":[{\"name\":\"市桥街道\",\"code\":849,\"tips\":\"\"},{\"name\":\"沙头街道\",\"code\":850,\"tips\":\"\"},{\"name\":\"东环街道\",\"code\":851,\"tips\":\"\"},{\"name\":\"桥南街道\",\"code\":852,\"tips\":\"\"},{\"name\":\"小谷围街道\",\"code\":853,\"tips\":\"\"},{\"name\":\"大石街道\",\"code\":854,\"tips\":\"\"},{\"name\":\"洛浦街道\",\"code\":855,\"tips\":\"\"},{\"name\":\"沙湾街道\",\"code\":856,\"tips\":\"\"},{\"name\":\"钟村街道\",\"code\":857,\"tips\":\"\"},{\"name\":\"石壁街道\",\"code\":858,\"tips\":\"\"},{\"name\":\"大龙街道\",\"code\":859,\"tips\":\"\"},{\"name\":\"南村镇\",\"code\":860,\"tips\":\"\"},{\"name\":\"新造镇\",\"code\":861,\"tips\":\"\"},{\"name\":\"化龙镇\",\"code\":862,\"tips\":\"\"},{\"name\":\"石楼镇\",\"code\":863,\"tips\":\"\"},{\"name\":\"东涌镇\",\"code\":864,\"tips\":\"\"},{\"name\":\"大岗镇\",\"code\":865,\"tips\":\"\"},{\"name\":\"榄核镇\",\"code\":866,\"tips\":\"\"},{\"name\":\"石碁镇\",\"code\":867,\"tips\":\"\"}]},{\"name\":\"花都区\",\"code\":9,\"streets\":[{\"name\":\"新华街道\",\"code\":1025,\"tips\":\"\"},{\"name\":\"花山镇\",\"code\":1026,\"tips\":\"\"},{\"name\":\"炭步镇\",\"code\":1027,\"tips\":\"\"},{\"name\":\"赤坭镇\",\"code\":1028,\"tips\":\"\"},{\"name\":\"狮岭镇\",\"code\":1029,\"tips\":\"\"},{\"name\":\"花东镇\",\"code\":1030,\"tips\":\"\"},{\"name\":\"雅瑶镇\",\"code\":1031,\"tips\":\"\"}]},{\"name\":\"南沙区\",\"code\":10,\"streets\":[{\"name\":\"南沙街道\",\"code\":1281,\"tips\":\"\"},{\"name\":\"黄阁镇\",\"code\":1282,\"tips\":\"\"},{\"name\":\"万顷沙镇\",\"code\":1283,\"tips\":\"\"},{\"name\":\"横沥镇\",\"code\":1284,\"tips\":\"\"}]}]";
			// 内置数据的更新时间记为最早时间
			app.saveSysConfig("districts_update", StringUtil.formatDate(new Date(0)));
		}
		// The District mapper reads name and code and parses the nested "streets" array with the
		// Street mapper, so this one parse builds the whole district and street tree.
		TernMapper dm = app.getMapperRegistry().getMapper(District.class);
		districts = JsonLists.parse(ds, dm);
	}
	
	/**
	 * Returns a fresh ArrayList, so callers can add or remove entries without touching the shared
	 * districts field.
	 */
	@Override
	public final List listDistricts() {
		return new ArrayList(districts);
	}
	
	/**
	 * Returns the remote result cast to String. There is no isSuccess check here, unlike the other
	 * remote calls in this class.
	 */
	@Override
	public final String getExpressIntroUrl() {
		Response rs = app.getRemoteService().call("expressIntroUrl");
		return (String) rs.getResult();
	}

	/**
	 * "1=1" matches every stored message. Ordering by reply_time descending puts the newest reply
	 * at index 0, which listMessages reads as its cursor.
	 */
	@Override
	public final List listLocalMessages() {
		return AbstractPagedList.toList(schema.messageMapping.query("1=1 "
				+ " ORDER BY reply_time DESC"),
				-1);
	}
	
	@Override
	public final List listMessages() {
		// An empty local store leaves d null, so the server is asked without a "last" time.
		List locals = listLocalMessages();
		Date d = null;
		if (locals.size() > 0) {
			StationMessage last = (StationMessage) locals.get(0); // 已经排序了
			d = last.getEndTime();
		}
		// The station codes are a fixed string sent with every request. "last" is the newest local
		// end time, sent so the server can limit what it returns to messages after that time.
		Response rsp = app.getRemoteService().call("getOtherReplys",
				Param.of("stations", "0011;0013;0015;9991;0016;0028;0025;0022"), 
				Param.of("last", d));
		// On failure, or when the result is null, only the local list is returned and nothing is
		// written.
		if (rsp.isSuccess() && rsp.getResult() != null) {
		 // 插入本地
			List list = (List) rsp.getResult();
			for (int i = 0; i < list.size(); i++) {
				StationMessage sm = (StationMessage) list.get(i);
				// Each received message is stamped and written locally, so the next
				// listLocalMessages call includes it and advances "last".
				sm.updateTimestamp();
				sm.flush();
			}
			// Sized for both lists. The remote messages come first, then the local ones, which are
			// already in newest-first order.
			List cached = new ArrayList(list.size() + locals.size());
			cached.addAll(list);
			cached.addAll(locals);
			return cached;
		} else return locals;
	}
	
	/**
	 * Cursor for listRecentMessages. It is null after construction, so the first call falls back
	 * to the "longpoll" config record. A missing or empty record leaves the cursor null.
	 */
	private Date lastPollTime;
	
	@Override
	public final List listRecentMessages() {
		Date d = lastPollTime;
		if (d == null) {
			SysConfigRecord scr = app.loadSysConfig("longpoll");
			if (scr != null && !StringUtil.isEmpty(scr.value)) d = StringUtil.parseDate(scr.value);
		}
		// Long-poll request from the cursor time. Each returned item is stored locally, and the
		// latest item time becomes the new cursor.
		Response rsp = app.getRemoteService().poll(Param.of("last", d));
		if (rsp.isSuccess() && rsp.getResult() != null) {
			List list = (List) rsp.getResult();
			Date ret = null;
			Date last = null;
			// A spread contributes its expire time and a message its end time. For example, a
			// spread expiring at 12:00 and a message ending at 12:30 leave last at 12:30.
			for (Object o : list) {
				if (o instanceof StationSpread) {
					StationSpread s = (StationSpread) o;
					s.updateTimestamp();
					s.flush();
					ret = s.getExpireTime();
				} else if (o instanceof StationMessage) {
					StationMessage s = (StationMessage) o;
					s.updateTimestamp();
					s.flush();
					ret = s.getEndTime();
				}
				// Items whose time is null are skipped, so they never move the cursor.
				if (ret == null) continue;
				if (last == null || ret.after(last)) last = ret;
			}
			// 记录最新的时间，下次从该时间起拉取
			if (last != null) {
				lastPollTime = last;
				app.saveSysConfig("longpoll", StringUtil.formatDate(last));
			}
			// Returns every item the server sent, including any that are neither spreads nor
			// messages, because those are not filtered out. On failure the method returns null,
			// not an empty list.
			return list;
		} else return null;
	}
	
	/**
	 * Sends the running version and returns the result through StringUtil.asString. A failed call
	 * returns null.
	 */
	@Override
	public final String getNewVersion() {
		Param param = Param.of("version", app.getVersion());
		Response rsp = app.getRemoteService().call("getNewVersion", param);
		if (rsp.isSuccess()) {
			return StringUtil.asString(rsp.getResult()); 
		} else return null;
	}
	
	/**
	 * Only spreads stored with invisible=0 (hidden false) are listed. They are ordered by
	 * release_time, which is the column StationSpreadAdapter fills from the expire time.
	 */
	@Override
	public final List listSpreads() {
		return AbstractPagedList.toList(schema.spreadMapping.query("invisible=0 "
				+ " ORDER BY release_time DESC"),
				-1);
	}
	
	@Override
	public final void saveInputHistory(String value, int type) {
		// A new InputHistory is created on each call, with no check for an existing entry holding
		// the same value and type.
		InputHistory obj = new InputHistory(schema, value, type);
		// A fresh timestamp puts this entry first in listInputHistories's timestamp DESC order.
		obj.updateTimestamp();
		obj.flush();
	}
	
	/**
	 * Filters by the int type and orders newest first. The second argument here is 5, where the
	 * spread and message list queries pass -1.
	 */
	@Override
	public final List listInputHistories(int type) {
		return AbstractPagedList.toList(schema.historyMapping.query("[type] == " + type 
				+ " ORDER BY timestamp DESC"), 5);
	}
	
	/**
	 * With no "activation_version" record, an activation event is sent. If the stored version
	 * differs from the current one, an update event is sent with the new version. An equal version
	 * sends nothing. The current version is then saved on every path, so a repeat call with the
	 * same version stays silent.
	 */
	@Override
	public final void reportActivation() {
		SysConfigRecord scr = app.loadSysConfig("activation_version");
		String ver = app.getVersion();
		if (scr == null) app.getRemoteService().send("statActvation");
		else if (!scr.value.equals(ver)) {
			app.getRemoteService().send("statUpdate", Param.of("version", ver));
		}
		app.saveSysConfig("activation_version", ver);
	}
	
	/**
	 * The Schema constructor registers VerifyImageAdapter under "VerifyImage", which builds
	 * Payload objects, the type this result is cast to. A failed call returns null.
	 */
	@Override
	public final Payload getVerify(String key) {
		Response rsp = app.getRemoteService().call("getVerify", Param.of("key", key));
		return rsp.isSuccess() ? (Payload) rsp.getResult() : null;
	}
	
	@Override
	public final void refreshDistricts() {
		// 地区数据最多每天从服务器刷新一次
		SysConfigRecord ds = app.loadSysConfig("districts");
		// 3600000 * 24 is 86,400,000 ms, one day, and still fits in an int. For example, a record
		// last updated at 10:00 allows a refresh from 10:00 the next day. A missing record always
		// allows one.
		if (ds == null || ds.lastUpdate.getTime() + 3600000 * 24 <= System.currentTimeMillis()) {
			Response rsp = app.getRemoteService().call("getExpressAreaMaps");
			if (rsp.isSuccess() && rsp.result != null) {
				String data = (String) rsp.getResult();
				// A null or empty reply keeps both the stored config and the in-memory list
				// unchanged.
				if (!StringUtil.isEmpty(data)) {
					app.saveSysConfig("districts", data);
					// The new list is only re-parsed after the data has been saved, so memory and
					// config hold the same JSON.
					districts = JsonLists.parse(data, app.getMapperRegistry().getMapper(District.class));
				}
			}
		}
	}
	
	/**
	 * The gzipped log is sent with the email and content, and the content gets a fixed client
	 * label line in front.
	 */
	@Override
	public final boolean sendFeedback(String email, String content) {
		byte[] log = GtgUtil.readLogGzip();
		Response rsp = app.getRemoteService().call("feedback", Param.of("email", email), 
				Param.of("content", "广交e票android客户端\n" + content), Param.of("log", log));
		// On failure the log file stays, so the next feedback or message resends it. It is deleted
		// only after a successful call that actually read a log.
		if (!rsp.isSuccess()) return false;
		if (log != null) GtgUtil.deleteLog(); 
		return true;
	}
	
	/**
	 * Sends the message with the pending log. On success the returned message is stamped and
	 * stored, so listLocalMessages and the listMessages cursor include it. Returns null on
	 * failure.
	 */
	@Override
	public final StationMessage addMessage(String msg, String station) {
		byte[] log = GtgUtil.readLogGzip();
		Response rsp = app.getRemoteService().call("addMessage", 
				Param.of("station", station), Param.of("content", msg),
				Param.of("log", log));
		if (rsp.isSuccess()) {
			if (log != null) GtgUtil.deleteLog(); 
			StationMessage msgbox = (StationMessage) rsp.getResult();
			msgbox.updateTimestamp();
			msgbox.flush();
			return msgbox;
		} else return null;
	}
	
	/**
	 * The message title is parsed as a UniteId, and its key is compared with this device's id.
	 * StationMessageAdapter keeps the title in the "author" column.
	 */
	@Override
	public final boolean isOwnMessage(StationMessage message) {
		String id = UniteId.parse(message.getTitle()).getKey();
		return id.equals(app.getDeviceId());
	}

	/**
	 * 站点模式。支持站点主要数据的查询
	 */
	final class Schema implements PersistenceSource {
		/**
		 * One persistence handle per stored type, each created through AppManager with its
		 * adapter. Java runs these initializers before the constructor body, so all five exist
		 * before the mapper lookups below.
		 */
		final PersistenceEvent spreadMapping = app.createPersistence(StationSpread.class, new StationSpreadAdapter());
		final PersistenceEvent messageMapping = app.createPersistence(StationMessage.class, new StationMessageAdapter());
		final PersistenceEvent historyMapping = app.createPersistence(InputHistory.class, new InputHistoryAdapter());
		final PersistenceEvent districtMapping = app.createPersistence(District.class, new DistrictAdapter());
		final PersistenceEvent streetMapping = app.createPersistence(Street.class, new StreetAdapter());

		/**
		 * Delegates to AppManager by type instead of returning the fields above.
		 */
		@Override
		public final PersistenceEvent getPersistence(Class type) {
			return app.getPersistence(type);
		}
		
		/**
		 * Looks up the mappers for the spread and message classes, registers them again under
		 * plain names, and registers a new VerifyImageAdapter under "VerifyImage".
		 */
		Schema() {
			TernContext context = app.getMapperRegistry();
			context.register(context.getMapper(StationSpread.class), "StationSpread");
			context.register(context.getMapper(StationMessage.class), "StationMessage");
			context.register(new VerifyImageAdapter(), "VerifyImage");
		}
	}
	
	/**
	 * 站点Spread存储解析器
	 */
	final class StationSpreadAdapter implements TernMapper {
	
		@Override
		public final Object read(TernRecord tq) {
			// The id column stores UniteId.getId() in write, and compose with the class rebuilds
			// the same id. Both sides must change together.
			StationSpread obj = new StationSpread(schema, UniteId.compose(tq.getField("id").getString(), StationSpread.class));
			obj.setSubject(tq.getField("subject").getString());
			obj.setContent(tq.getField("content").getString());
			// The release_time column holds the expire time, and readed holds the published flag.
			// write uses the same pairs in reverse.
			obj.setExpireTime(tq.getField("release_time").getDate());
			obj.setPublished(tq.getField("readed").getInt() == 1);
			obj.setTitle(tq.getField("station_name").getString());
			// Only 1 decodes as true, matching the 1/0 that write stores for both flags.
			obj.setHidden(tq.getField("invisible").getInt() == 1);
			obj.setTimestamp(tq.getField("timestamp").getDate());
			return obj;
		}

		@Override
		public final void write(Object entity, TernRecord tq) {
			StationSpread obj = (StationSpread) entity;
			// The id column stores UniteId.getId(), and read rebuilds the id with UniteId.compose
			// and the entity class.
			tq.setField("id", TernValue.ofString(obj.getUniteId().getId()));
			tq.setField("subject", TernValue.ofString(obj.getSubject()));
			tq.setField("content", TernValue.ofString(obj.getContent()));
			tq.setField("release_time", TernValue.ofDate(obj.getExpireTime()));
			tq.setField("readed", TernValue.ofInt(obj.isPublished() ? 1 : 0));
			tq.setField("station_name", TernValue.ofString(obj.getTitle()));
			tq.setField("invisible", TernValue.ofInt(obj.isHidden() ? 1 : 0));
			tq.setField("timestamp", TernValue.ofDate(obj.getTimestamp()));
		}
	
		/**
		 * Column names and types must match the names used by read, write and the "invisible=0"
		 * and release_time clauses in listSpreads.
		 */
		@Override
		public final TernObject getColumns() {
			return TernObject.of(StationSpread.class,
					TernEntry.ID,
					TernEntry.of(TernType.STRING, "subject"),
					TernEntry.of(TernType.STRING, "content"),
					TernEntry.of(TernType.DATE, "release_time"),
					TernEntry.of(TernType.INT, "readed"),
					TernEntry.of(TernType.STRING, "station_name"),
					TernEntry.of(TernType.INT, "invisible"),
					TernEntry.of(TernType.DATE, "timestamp"));
		}
	}

	/**
	 * 站点留言存储解析器
	 */
	final class StationMessageAdapter implements TernMapper {
	
		@Override
		public final Object read(TernRecord tq) {
			// Column names differ from property names (author holds the title, reply holds the
			// author). This mapping must stay the mirror image of write, or saved rows read back
			// into the wrong fields.
			StationMessage obj = new StationMessage(schema, UniteId.compose(tq.getField("id").getString(), StationMessage.class));
			obj.setTitle(tq.getField("author").getString());
			obj.setContent(tq.getField("content").getString());
			obj.setAuthor(tq.getField("reply").getString());
			obj.setStartTime(tq.getField("create_time").getDate());
			obj.setEndTime(tq.getField("reply_time").getDate());
			// Only 1 decodes as true, matching the 1/0 written by write.
			obj.setRead(tq.getField("readed").getInt() == 1);
			// The extra value is kept in the station_depot column.
			obj.setExtra(tq.getField("station_depot").getString());
			obj.setTimestamp(tq.getField("timestamp").getDate());
			return obj;
		}
	
		@Override
		public final void write(Object entity, TernRecord tq) {
			StationMessage obj = (StationMessage) entity;
			tq.setField("id", TernValue.ofString(obj.getUniteId().getId()));
			tq.setField("author", TernValue.ofString(obj.getTitle()));
			tq.setField("content", TernValue.ofString(obj.getContent()));
			tq.setField("reply", TernValue.ofString(obj.getAuthor()));
			tq.setField("create_time", TernValue.ofDate(obj.getStartTime()));
			// reply_time is the column listLocalMessages sorts on, and listMessages relies on
			// that order.
			tq.setField("reply_time", TernValue.ofDate(obj.getEndTime()));
			tq.setField("readed", TernValue.ofInt(obj.isRead() ? 1 : 0));
			tq.setField("station_depot", TernValue.ofString(obj.getExtra()));
			tq.setField("timestamp", TernValue.ofDate(obj.getTimestamp()));
		}
	
		/**
		 * Column order and names here must match read and write. reply_time must stay a DATE
		 * column for the descending sort in listLocalMessages.
		 */
		@Override
		public final TernObject getColumns() {
			return TernObject.of(StationMessage.class,
					TernEntry.ID,
					TernEntry.of(TernType.STRING, "author"),
					TernEntry.of(TernType.STRING, "content"),
					TernEntry.of(TernType.STRING, "reply"),
					TernEntry.of(TernType.DATE, "create_time"),
					TernEntry.of(TernType.DATE, "reply_time"),
					TernEntry.of(TernType.INT, "readed"),
					TernEntry.of(TernType.STRING, "station_depot"),
					TernEntry.of(TernType.DATE, "timestamp"));
		}
	}

	/**
	 * 输入字串历史解析器。
	 */
	final class InputHistoryAdapter implements TernMapper {

		@Override
		public final Object read(TernRecord tq) {
			// The id is rebuilt the same way as for spreads and messages: the stored getId()
			// string composed with the class.
			InputHistory history = new InputHistory(schema, UniteId.compose(
					tq.getField("id").getString(), InputHistory.class));
			history.setValue(tq.getField("value").getString());
			// The type stored here is the value that listInputHistories filters on with "[type]
			// ==".
			history.setType(tq.getField("type").getInt());
			history.setTimestamp(tq.getField("timestamp").getDate());
			return history;
		}

		@Override
		public final void write(final Object entity, final TernRecord tq) {
			InputHistory obj = (InputHistory) entity;
			tq.setField("id", TernValue.ofString(obj.getUniteId().getId()));
			tq.setField("value", TernValue.ofString(obj.getValue()));
			tq.setField("type", TernValue.ofInt(obj.getType()));
			tq.setField("timestamp", TernValue.ofDate(obj.getTimestamp()));
		}

		/**
		 * The timestamp column drives the newest-first order of listInputHistories, so it must
		 * keep the DATE type.
		 */
		@Override
		public final TernObject getColumns() {
			return TernObject.of(InputHistory.class,
					TernEntry.ID,
					TernEntry.of(TernType.STRING, "value"),
					TernEntry.of(TernType.INT, "type"),
					TernEntry.of(TernType.DATE, "timestamp"));
		}
	}
	
	/**
	 * 城区解析器。
	 */
	final class DistrictAdapter implements TernMapper {
		
		/**
		 * Builds a District from one JSON object. Each District gets the shared schema, the same
		 * as the stored entities.
		 */
		@Override
		public final Object read(TernRecord tq) {
			District obj = new District(schema);
			obj.setName(tq.getField("name").getString());
			obj.setCode(tq.getField("code").getInt());
			// The streets field is turned back into its JSON text with toString and parsed again
			// with the Street mapper, giving a list of Street objects.
			Object streets = tq.getField("streets");
			TernMapper sm = app.getMapperRegistry().getMapper(Street.class);
			obj.setStreets(JsonLists.parse(streets.toString(), sm));
			return obj;
		}
		
		/**
		 * Writes nothing. District objects only come from JSON parsing in this class.
		 */
		@Override
		public final void write(Object value, TernRecord record) {
			// 没有保存功能
		}
		
		@Override
		public final TernObject getColumns() {
			return TernObject.of(InputHistory.class, 
					TernEntry.of(TernType.STRING, "name"),
					TernEntry.of(TernType.INT, "code"),
					TernEntry.of(TernType.ARRAY, "streets"));
		}
	}
	
	/**
	 * 街道解析器。
	 */
	final class StreetAdapter implements TernMapper {
		
		/**
		 * The "tips" key of each street object becomes the landmark. In the built-in JSON every
		 * tips value is empty.
		 */
		@Override
		public final Object read(TernRecord tq) {
			Street obj = new Street(schema);
			obj.setName(tq.getField("name").getString());
			obj.setCode(tq.getField("code").getInt());
			obj.setLandmark(tq.getField("tips").getString());
			return obj;
		}
		
		/**
		 * Writes nothing, the same as DistrictAdapter.
		 */
		@Override
		public final void write(Object value, TernRecord record) {
			// 没有保存功能
		}
		
		/**
		 * These names match the keys of the street objects inside the district JSON: name, code
		 * and tips.
		 */
		@Override
		public final TernObject getColumns() {
			return TernObject.of(InputHistory.class, 
					TernEntry.of(TernType.STRING, "name"),
					TernEntry.of(TernType.INT, "code"),
					TernEntry.of(TernType.STRING, "tips"));
		}
	}
	
	/**
	 * 校验图片解析器。
	 */
	final class VerifyImageAdapter implements TernMapper {
		
		/**
		 * Builds a Payload from the string "key" field and the raw bytes of "image". The result is
		 * not stored locally by this adapter.
		 */
		@Override
		public final Object read(TernRecord tq) {
			String key = tq.getField("key").getString();
			byte[] data = tq.getField("image").getBytes();
			return new Payload(key, data);
		}
		
		/**
		 * Writes nothing, so a Payload is never stored through this mapper.
		 */
		@Override
		public final void write(Object value, TernRecord record) {
			// 不存这里
		}
		
		/**
		 * Declares the two fields read above, typed so that "image" yields bytes.
		 */
		@Override
		public final TernObject getColumns() {
			return TernObject.of(Payload.class, 
					TernEntry.of(TernType.STRING, "key"),
					TernEntry.of(TernType.BYTES, "image"));
		}
	}
}
