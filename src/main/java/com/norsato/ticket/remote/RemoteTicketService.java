/*
 * Implements the ticket service by sending each operation to the app's remote service as a named
 * call with Param arguments, then keeping the results in local persistence tables. Order
 * submissions other than addBookOrder, fetched orders that report needsSave, notified payments and
 * refreshed stations are marked dirty and flushed. Alarms, stations and completed orders are read
 * back by querying those tables with condition strings. The inner TableRegistry creates one table
 * per coach, order, station and alarm type, registers mappers by name, and is the context handed
 * to the orders, coaches, stations and alarms the mappers build. The mapper classes move entities
 * to and from named record fields, with two abstract bases holding the columns shared by all
 * orders and all coaches.
 */
package com.norsato.ticket.remote;

import com.norsato.AppManager;
import com.norsato.geo.GeoPoint;
import com.norsato.mobile.remote.Param;
import com.norsato.mobile.remote.Response;
import com.norsato.station.gtg.ui.TicketData;
import com.norsato.tern.PagedList;
import com.norsato.tern.PersistenceEvent;
import com.norsato.tern.TernContext;
import com.norsato.tern.TernEntry;
import com.norsato.tern.TernMapper;
import com.norsato.tern.TernObject;
import com.norsato.tern.TernRecord;
import com.norsato.tern.TernType;
import com.norsato.tern.TernValue;
import com.norsato.tern.UniteId;
import com.norsato.tern.cache.StringUtil;
import com.norsato.tern.ext.AbstractPagedList;
import com.norsato.tern.ext.JsonLists;
import com.norsato.tern.codec.TernStruct;
import com.norsato.ticket.AbstractCoach;
import com.norsato.ticket.AbstractOrder;
import com.norsato.ticket.BookCoach;
import com.norsato.ticket.BookStation;
import com.norsato.ticket.BookTicketOrder;
import com.norsato.ticket.BusTicketOrder;
import com.norsato.ticket.Coach96900;
import com.norsato.ticket.CoachPmp;
import com.norsato.ticket.OrderAlarm;
import com.norsato.ticket.PanyuCoach;
import com.norsato.ticket.PanyuTicketOrder;
import com.norsato.ticket.PayInfo;
import com.norsato.ticket.PmpBusTicketOrder;
import com.norsato.ticket.PmpPanyuCoach;
import com.norsato.ticket.PmpPanyuTicketOrder;
import com.norsato.ticket.TicketInfo;
import com.norsato.ticket.TicketRequest;
import com.norsato.ticket.TicketResult;
import com.norsato.ticket.TicketService;
import com.norsato.ticket.impl.TicketContext;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 远程的TicketService代理实现
 * 
 * 
 */
public final class RemoteTicketService implements TicketService {

	/**
	 * Sets _context before building the registry, because TableRegistry's field initializers and
	 * constructor read _context of this outer instance; swapping the two lines would make them see
	 * null.
	 */
	public RemoteTicketService(AppManager context) {
		_context = context;
		_registry = new TableRegistry();
	}

	/**
	 * Parses a JSON array of stations with the registered BookStation mapper and writes each one
	 * to the local table; marking it dirty first is what makes flush persist it. An empty array
	 * writes nothing.
	 */
	@Override
	public final void saveStations(String str) {
		for (BookStation b : (List<BookStation>) JsonLists.parse(str, _context
				.getMapperRegistry().getMapper(BookStation.class))) {
			b.markDirty();
			b.flush();
		}
	}

	/**
	 * Refreshes only stations that already exist locally: for each supported code the local copy
	 * is looked up, and a remote get is made only when its timestamp is at least one day old. A
	 * code with no local station is skipped, as is any code whose call fails or returns null, and
	 * the loop moves on to the next code.
	 */
	@Override
	public final void refreshStations() {
		String[] codes = AppManager.supportedCodes;
		for (String code : codes) {
			String id = UniteId.of(code, BookStation.class).getId();
			BookStation stationBook = (BookStation) _registry.stationTable
					.get(id);
			if (stationBook != null) {
				// 站点信息版本过期判断,为一天
				long millis = System.currentTimeMillis()
						- stationBook.getTimestamp().getTime();
				// 24 * 60 * 60 * 1000 is 86,400,000 ms, which fits in an int; a station saved 23
				// hours ago is kept, one saved 25 hours ago is fetched again.
				if (millis >= (24 * 60 * 60 * 1000)) {
					Response br = _context.getRemoteService().call("get",
							Param.of("id", id));
					// 服务器连接失败
					if (!br.isSuccess())
						continue;
					// A successful call can still carry no station, so null is checked before the
					// result is flushed over the local copy.
					stationBook = (BookStation) br.getResult();
					if (stationBook == null)
						continue;
					// 将远程站点信息写入本地
					stationBook.markDirty();
					stationBook.flush();
				}
			}
		}
	}

	/**
	 * Reads only the local table; refreshStations or saveStations must run first for it to hold
	 * current data.
	 */
	@Override
	public final List listStations() {
		return AbstractPagedList.toList(_registry.stationTable.queryAll(),
				Integer.MAX_VALUE);
	}

	/**
	 * Searches coaches across semicolon-separated station codes, falling back to a fixed default
	 * list when none are given. Returns null when the call fails, an empty immutable list when the
	 * server returns none, and otherwise the server's list with null entries removed and sorted by
	 * departure time. Unlike searchScanCoaches, callers must handle null here.
	 */
	@Override
	public final List searchCoaches(TicketInfo ti) {
		String stations = ti.stations;
		if (StringUtil.isEmpty(stations)) {
			// 未指定站点时使用默认的联盟站点
			stations = "0011;0013;0015;9991;0016;0028;0025;0022";
		}

		// time and noPrice are boxed, and noPrice travels as 1 or 0 rather than a boolean.
		Response response = _context.getRemoteService().call("searchUniteCoach",
				Param.of("stations", stations), Param.of("dest", ti.dest),
				Param.of("day", ti.day), Param.of("time", Integer.valueOf(ti.time)),
				Param.of("noPrice", Integer.valueOf(ti.noPrice ? 1 : 0)));
		if (response.isSuccess()) {

			List<AbstractCoach> coaches = (List<AbstractCoach>) response
					.getResult();
			// A null result becomes Collections.emptyList(), which is immutable and so skips the
			// sort below.
			if (coaches == null)
				coaches = Collections.emptyList();
			else {
				// indexOf(null) scans for a null without copying, so the filtered copy is made
				// only when there is something to drop; for example [A, null, B] becomes a new
				// list [A, B].
				if (-1 != coaches.indexOf(null)) {
					// 过虑空无效内容
					List<AbstractCoach> safety = new ArrayList<AbstractCoach>(
							coaches.size());
					for (AbstractCoach coach : coaches) {
						if (coach != null)
							safety.add(coach);
					}
					// The replacement ArrayList is then sorted in place; when no null was found
					// the server's own list is sorted in place instead, so that list has to be
					// modifiable.
					coaches = safety;
				}
				// 结果按发车时间排序
				Collections.sort(coaches, AbstractCoach.COMPARATOR_BY_TIME);
			}
			return coaches;
		}
		return null;
	}

	/**
	 * Searches coaches for a scanned ticket, mapping the TicketData getters onto the remote
	 * parameters and always sending noPrice as 1. It starts from an empty list, so a failed call
	 * returns empty rather than null; a successful result gets the same null filtering and
	 * departure-time sort as searchCoaches.
	 */
	@Override
	public final List searchScanCoaches(TicketData t) {
		Response response = _context.getRemoteService().call("searchScanCoach",
				Param.of("start", t.getLineName()),
				Param.of("dest", t.getSelectedStation()),
				Param.of("day", t.getDate()),
				Param.of("routeid", t.getCurrentEntry()),
				Param.of("noPrice", Integer.valueOf(1)),
				Param.of("carrierid", t.getOrigin()));

		List<AbstractCoach> coaches = Collections.emptyList();
		if (response.isSuccess()) {
			coaches = (List<AbstractCoach>) response.getResult();
			if (coaches == null)
				coaches = Collections.emptyList();
			else {
				if (-1 != coaches.indexOf(null)) {
					// 过虑空无效内容
					List<AbstractCoach> safety = new ArrayList<AbstractCoach>(
							coaches.size());
					for (AbstractCoach coach : coaches) {
						if (coach != null)
							safety.add(coach);
					}
					coaches = safety;
				}
				// 结果按发车时间排序
				Collections.sort(coaches, AbstractCoach.COMPARATOR_BY_TIME);
			}
		}

		return coaches;
	}

	/**
	 * Submits a booking order and reports only whether the call succeeded; no order is returned or
	 * saved locally, unlike the other add methods.
	 */
	@Override
	public final boolean addBookOrder(TicketRequest tr) {
		Response response = _context.getRemoteService().call("addBookOrder",
				Param.of("cid", tr.coachId), Param.of("count", Integer.valueOf(tr.count)),
				Param.of("name", tr.name), Param.of("idCard", tr.idCard),
				Param.of("mobile", tr.mobile), Param.of("verifyNum", tr.verifyNum),
				Param.of("verifyKey", tr.verifyKey));
		return response.isSuccess();
	}

	/**
	 * When ticket is true the request also carries getticketype 1 and the delivery area, street,
	 * address and memo; otherwise only the passenger and verification fields are sent. Success
	 * saves the returned order locally and wraps it, a failure whose result text contains the
	 * submit-failed marker yields a TicketResult with a null order, and any other failure returns
	 * null, so callers can tell a rejected order from a failed call.
	 */
	@Override
	public final TicketResult addBusOrder(TicketRequest tr, boolean ticket) {
		Response response;
		if (ticket) {
			response = _context.getRemoteService().call("addBusOrder",
					Param.of("cid", tr.coachId), Param.of("count", Integer.valueOf(tr.count)),
					Param.of("name", tr.name), Param.of("idCard", tr.idCard),
					Param.of("mobile", tr.mobile), Param.of("verifyNum", tr.verifyNum),
					Param.of("verifyKey", tr.verifyKey), Param.of("getticketype", Integer.valueOf(1)),
					Param.of("area", Integer.valueOf(tr.area)), Param.of("street", Integer.valueOf(tr.street)),
					Param.of("address", tr.address), Param.of("memo", tr.memo));
		} else {
			response = _context.getRemoteService().call("addBusOrder",
					Param.of("cid", tr.coachId), Param.of("count", Integer.valueOf(tr.count)),
					Param.of("name", tr.name), Param.of("idCard", tr.idCard),
					Param.of("mobile", tr.mobile), Param.of("verifyNum", tr.verifyNum),
					Param.of("verifyKey", tr.verifyKey));
		}
		if (response.isSuccess()) {
			// The result is cast directly and flushed, so the order is in the local table before
			// the caller sees it.
			BusTicketOrder bto = (BusTicketOrder) response.getResult();
			bto.markDirty();
			bto.flush();
			return new TicketResult(bto);
		} else if (StringUtil.toString(response.getResult()).indexOf("提交失败") != -1) {
			// 交易失败
			return new TicketResult(null);
        }

		 return null;
	}

	/**
	 * Same request and three-way outcome as the plain branch of addBusOrder, against the
	 * addPmpBusOrder remote method, with the result saved as a PmpBusTicketOrder.
	 */
	@Override
	public final TicketResult addPmpBusOrder(TicketRequest tr) {
		Response response = _context.getRemoteService().call("addPmpBusOrder",
				Param.of("cid", tr.coachId), Param.of("count", Integer.valueOf(tr.count)),
				Param.of("name", tr.name), Param.of("idCard", tr.idCard),
				Param.of("mobile", tr.mobile), Param.of("verifyNum", tr.verifyNum),
				Param.of("verifyKey", tr.verifyKey));
		if (response.isSuccess()) {
			PmpBusTicketOrder bto = (PmpBusTicketOrder) response.getResult();
			bto.markDirty();
			bto.flush();
			return new TicketResult(bto);
		} else if (StringUtil.toString(response.getResult()).indexOf("提交失败") != -1) {
			// 交易失败
			return new TicketResult(null);
        }

		 return null;
	}

	/**
	 * Calls the same addPmpBusOrder remote method as addPmpBusOrder, but sends the ticket count
	 * under fCount, as addPanyuOrder does, and casts the result to PmpPanyuTicketOrder; the three
	 * outcomes match addBusOrder.
	 */
	@Override
	public final TicketResult addPmpPanyuOrder(TicketRequest tr) {
		Response response = _context.getRemoteService().call("addPmpBusOrder",
				Param.of("cid", tr.coachId), Param.of("fCount", Integer.valueOf(tr.count)),
				Param.of("name", tr.name), Param.of("idCard", tr.idCard),
				Param.of("mobile", tr.mobile), Param.of("verifyNum", tr.verifyNum),
				Param.of("verifyKey", tr.verifyKey));
		if (response.isSuccess()) {
			PmpPanyuTicketOrder bto = (PmpPanyuTicketOrder) response.getResult();
			bto.markDirty();
			bto.flush();
			return new TicketResult(bto);
		} else if (StringUtil.toString(response.getResult()).indexOf("提交失败") != -1) {
			// 交易失败
			return new TicketResult(null);
        }

		 return null;
    }

    /**
     * Asks for an identity card's orders, with type invalid for history and valid otherwise.
     * Returns null when the call fails and an empty immutable list when the result is null;
     * otherwise each non-null order that reports needsSave is written locally and all non-null
     * orders are returned in server order, with no sort.
     */
    @Override
    public final List searchOrders(String idCard, boolean history) {
		Response response = _context.getRemoteService().call("searchOrder",
				Param.of("idCard", idCard),
				Param.of("type", history ? "invalid" : "valid"));
		List<AbstractOrder> orders;
		if (response.isSuccess()) {
			orders = (List<AbstractOrder>) response.getResult();
			if (orders == null)
				orders = Collections.emptyList();
			else {
				{ // every order is looked at, so completed ones are kept on the phone even without nulls
					// 过虑空无效内容
					List<AbstractOrder> safety = new ArrayList<AbstractOrder>(
							orders.size());
					for (AbstractOrder bp : orders) {
						if (bp != null) {
                            // 需要时保存到本地
                            if (bp.needsSave()) {
                                bp.markDirty();
                                bp.flush();
                            }

							safety.add(bp);
						}
					}
					orders = safety;
				}
			}
		} else {
			orders = null;
		}

		return orders;
	}

	/**
	 * Lists local alarms whose alarm time is still ahead of now, earliest first; the current time
	 * enters the condition as the quoted text produced by StringUtil.formatDate.
	 */
	@Override
	public final List getPendingAlarms() {

		String condition = "alarm_time > '"
				+ StringUtil
						.formatDate(new Date())
				+ "' ORDER BY alarm_time ASC";
		return AbstractPagedList.toList(_registry.alarmTable.query(condition), -1);
	}

	/**
	 * Builds an alarm two hours before departure and does not flush it here. If that time is
	 * before 07:00 the alarm moves to 16:00 on the previous day, and null is returned when that
	 * moment has already passed. For example, departure 10:30 gives 08:30; departure 08:45 gives
	 * 06:45, which is before 7, so 16:45 the day before. The alarm expires at departure.
	 */
	@Override
	public final OrderAlarm createAlarm(Date departTime, String msg) {
		Calendar c = Calendar.getInstance();
		c.setTime(departTime);
		// 默认提前2个小时提醒
		c.add(Calendar.HOUR_OF_DAY, -2);

		Date alarmTime;
		// The hour is checked after the subtraction, which already crosses midnight: a 01:00
		// departure gives 23:00 the previous evening, which passes this test and is used as is.
		if (c.get(Calendar.HOUR_OF_DAY) >= 7) {
			alarmTime = c.getTime();
		} else {
			// 提前一天16点提醒
			c.add(Calendar.DAY_OF_MONTH, -1);
			// Only the hour is set, so the minutes and seconds left by the subtraction carry over.
			c.set(Calendar.HOUR_OF_DAY, 16);
			// 不会预定已经过去的提醒
			if (c.getTimeInMillis() <= System.currentTimeMillis()) {
				return null;
			}
			alarmTime = c.getTime();
		}

		OrderAlarm oa = new OrderAlarm(_registry, null);
		oa.setAlarmTime(alarmTime);
		oa.setExpirationTime(departTime);
		oa.setMessage(msg);
		return oa;
	}

	/**
	 * Lists local alarms that are due: alarm time reached, not yet expired and still switched on.
	 * One formatted timestamp is used for both bounds so they compare against the same instant,
	 * and alarming is matched against '1', the value AlarmMapper writes for an active alarm.
	 */
	@Override
	public final List getDueAlarms() {
		String now = StringUtil.formatDate(new Date());
		String condition = "alarm_time <= '"
				+ now
				+ "' and expiration_time > '"
				+ now
				+ "' and alarming = '1'";
		return AbstractPagedList.toList(_registry.alarmTable.query(condition), -1);
	}

	/**
	 * Fetches one coach's price by its id and copies fee, buyable and original fee onto the coach.
	 * On a failed call or null result the coach gets fee -2 and is marked not buyable, with its
	 * original fee left unchanged; loadPrices uses the same -2 marker.
	 */
	@Override
	public final void updatePrice(AbstractCoach coach) {
		Response response = _context.getRemoteService().call("priceUpdate",
				Param.of("cid", coach.getUniteId().getId()));
		if (response.isSuccess()) {
			CoachPrice cp = (CoachPrice) response.getResult();
			if (cp != null) {
				coach.setFee(cp.fee);
				coach.setBuyable(cp.buyable);
				coach.setOriginalFee(cp.originalFee);
				return;
			}
		}
		coach.setFee(-2);
		coach.setBuyable(false);
	}

	/**
	 * Fetches prices for many coaches in one call, sending their ids in list order and matching
	 * the answer by position, so the server's list must have the same length and order. Any
	 * failure, null result or length mismatch marks every coach with fee -2 and not buyable; for
	 * example three coaches and two prices apply no price and all three get -2. A null or empty
	 * list makes no call.
	 */
	@Override
	public final void loadPrices(List list) {
		if (list == null || list.size() == 0)
			return;

		// size starts as the array length and is reset to list.size() for the copy loop; both are
		// equal here.
		String[] ids = new String[list.size()];
		int size = ids.length;
		for (int index = 0; index < size; index++) {
			AbstractCoach coach = (AbstractCoach) list.get(index);
			String id = coach.getUniteId().getId();
			ids[index] = id;
		}
		Response response = _context.getRemoteService().call("getPrices",
				Param.of("ids", ids));
		if (response.isSuccess()) {
			List prices = (List) response.getResult();
			if (prices != null && list.size() == prices.size()) {
				size = list.size();
				for (int index = 0; index < size; index++) {
					AbstractCoach coach = (AbstractCoach) list.get(index);
					// Entries are cast straight to CoachPrice, the type CoachPriceMapper reads.
					CoachPrice cp = (CoachPrice) prices.get(index);
					coach.setFee(cp.fee);
					coach.setBuyable(cp.buyable);
					coach.setOriginalFee(cp.originalFee);
				}
				return;
			}
		}
		for (Iterator it = list.iterator(); it.hasNext();) {
			AbstractCoach coach = (AbstractCoach) it.next();
			coach.setFee(-2);
			coach.setBuyable(false);
		}
	}

	/**
	 * Resolves route ids to names: null on a failed call, an empty list when the server returns
	 * nothing, and otherwise the server's list unchanged.
	 */
	@Override
	public final List getRouteNames(List routeIds) {
		List routeName = null;
		Response response = _context.getRemoteService().call("getRouteName",
				Param.of("routeids", routeIds));
		if (response.isSuccess()) {
			routeName = (List) response.getResult();
			if (routeName == null) {
                routeName = Collections.emptyList();
			}
		}
		return routeName;
	}

	/**
	 * Fetches one order by id with the generic get call and saves it locally when it reports
	 * needsSave. Returns null on a failed call; the result is used without a null check, so a
	 * successful call is expected to carry an order.
	 */
	@Override
	public final AbstractOrder getOrder(UniteId id) {
		Response response = _context.getRemoteService().call("get",
				Param.of("id", id.getId()));
		AbstractOrder order;
		if (response.isSuccess()) {
			order = (AbstractOrder) response.getResult();
			// 需要时保存到本地
			if (order.needsSave()) {
				order.markDirty();
				order.flush();
			}
		} else {
			order = null;
		}
		return order;
	}

	/**
	 * Requests payment details for an order with the given pay type and casts the result to
	 * PayInfo, the type PayFormMapper produces; null on failure.
	 */
	@Override
	public final PayInfo payOrder(AbstractOrder o, int pay) {
		Object ret = null;
		Response response = _context.getRemoteService().call("orderpay",
				Param.of("id", o.getUniteId().getId()), Param.of("type", Integer.valueOf(pay)));
		if (response.isSuccess()) {
			ret = (PayInfo) response.getResult();
		}
		return (PayInfo) ret;
	}

	/**
	 * Submits a Panyu order with the count sent as fCount; success saves the returned
	 * PanyuTicketOrder locally, and failures split into a null-order TicketResult or null as in
	 * addBusOrder.
	 */
	@Override
	public final TicketResult addPanyuOrder(TicketRequest tr) {
		Response response = _context.getRemoteService().call("addPanyuOrder",
				Param.of("cid", tr.coachId), Param.of("fCount", Integer.valueOf(tr.count)),
				Param.of("name", tr.name), Param.of("idCard", tr.idCard),
				Param.of("mobile", tr.mobile), Param.of("verifyNum", tr.verifyNum),
				Param.of("verifyKey", tr.verifyKey));
		if (response.isSuccess()) {
			PanyuTicketOrder bto = (PanyuTicketOrder) response.getResult();
			bto.markDirty();
			bto.flush();
			return new TicketResult(bto);
		} else if (StringUtil.toString(response.getResult()).indexOf("提交失败") != -1) {
			// 交易失败
			return new TicketResult(null);
        }

		 return null;
    }

    /**
     * Reports a payment to the server and saves the order it returns, without the needsSave check
     * that getOrder applies. Returns null on failure, and nothing is written locally then.
     */
    @Override
    public final AbstractOrder notifyPay(AbstractOrder b) {
        Response response = _context.getRemoteService().call("notifyPay",
                Param.of("id", b.getUniteId().getId()));
        if (response.isSuccess()) {
            AbstractOrder bo = (AbstractOrder) response.getResult();
            bo.markDirty();
            bo.flush();

			return bo;
		}

		return null;
	}

	/**
	 * Returns the server's name for a station id, or null on failure; the name is not stored
	 * locally.
	 */
	@Override
	public final String getStationName(String station) {
		Response response = _context.getRemoteService().call("getStationName",
				Param.of("stationid", station));
		if (response.isSuccess()) {
			return (String) response.getResult();
		}
		return null;
	}

	/**
	 * Returns the server's string for the route id from the getQRCode call, or null on failure.
	 */
	@Override
	public final String getQRCode(String routeId) {
		Response response = _context.getRemoteService().call("getQRCode",
				Param.of("content", routeId));
		if (response.isSuccess()) {
			return (String) response.getResult();
		}
		return null;
	}

	/**
	 * Gathers orders with the completed status from four local tables (Pmp bus, bus, Pmp Panyu and
	 * Panyu) and returns them in one list sorted by pay time; booking orders are not included. The
	 * 1=1 prefix lets the status test follow as a plain AND. With no matches the result is a fresh
	 * empty ArrayList, never null.
	 */
	@Override
	public final List getCompletedOrders() {
		List results = new ArrayList();
		PagedList pmpbts = _registry.getPersistence(PmpBusTicketOrder.class).query(
				"1=1  and status='交易完成'");
		// getCount is checked first so toList runs only on non-empty results.
		if (pmpbts.getCount() > 0) {
			results.addAll(AbstractPagedList.toList(pmpbts, Integer.MAX_VALUE));
		}
		PagedList bts = _registry.getPersistence(BusTicketOrder.class).query(
				"1=1  and status='交易完成'");
		if (bts.getCount() > 0) {
			results.addAll(AbstractPagedList.toList(bts, Integer.MAX_VALUE));
		}
		PagedList pmpptos = _registry.getPersistence(PmpPanyuTicketOrder.class).query(
				"1=1   and status='交易完成'");
		if (pmpptos.getCount() > 0) {
			results.addAll(AbstractPagedList.toList(pmpptos, Integer.MAX_VALUE));
		}
		PagedList ptps = _registry.getPersistence(PanyuTicketOrder.class).query(
				"1=1  and status='交易完成'");
		if (ptps.getCount() > 0) {
			results.addAll(AbstractPagedList.toList(ptps, Integer.MAX_VALUE));
		}

		// The list mixes order subtypes, so COMPARATOR_BY_PAY_TIME has to accept any
		// AbstractOrder.
		if (results.size() > 0) {
			Collections.sort(results, AbstractOrder.COMPARATOR_BY_PAY_TIME);
		}
		return results;
	}

	// 支付表单映射
	final class PayFormMapper implements TernMapper {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final Object read(TernRecord tr) {
			// Builds a PayInfo from the data, test_url and type fields; the mapper only reads,
			// since write throws, so PayInfo is never stored through it.
			String data = tr.getField("data").getString();
			String testUrl = tr.getField("test_url").getString();
			int type = tr.getField("type").getInt();
			return new PayInfo(data, testUrl, type);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final void write(Object entity, TernRecord tr) {
			throw new UnsupportedOperationException();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final TernObject getColumns() {
			// Declares the three fields under the name PayForm, the same name TableRegistry
			// registers this mapper with.
			return TernObject.of("PayForm", new TernEntry[] {
					TernEntry.of(TernType.INT, "type"),
					TernEntry.of(TernType.STRING, "data"),
					TernEntry.of(TernType.STRING, "test_url") });
		}
	}

	/**
	 * Binds the ticket entities to the app's persistence: its field initializers create one table
	 * per entity type with its mapper, and its constructor registers mappers by name in the shared
	 * mapper registry. Java runs field initializers before the constructor body, so the tables
	 * exist before the names are registered. It is also the TicketContext handed to each entity,
	 * letting it reach persistence and look up stations.
	 */
	final class TableRegistry implements TicketContext {
		TableRegistry() {

			// Each entity mapper is fetched from the registry by class and registered again under
			// a short name; PayForm and CoachPrice get new mappers here, and no table is created
			// for them below.
			TernContext context = _context.getMapperRegistry();
			context.register(context.getMapper(BookCoach.class), "BookCoach");
			context.register(context.getMapper(Coach96900.class), "Coach");
			context.register(context.getMapper(BookTicketOrder.class), "BookTicketOrder");
			context.register(context.getMapper(BusTicketOrder.class), "BusTicketOrder");
			context.register(context.getMapper(PmpBusTicketOrder.class), "PmpBusTicketOrder");
			context.register(context.getMapper(PmpPanyuTicketOrder.class), "PmpPanyuTicketOrder");
			context.register(context.getMapper(BookStation.class), "BookStation");
			context.register(context.getMapper(PanyuCoach.class), "PanyuCoach");
			context.register(context.getMapper(CoachPmp.class), "CoachPmp");
			context.register(context.getMapper(PmpPanyuCoach.class), "PmpPanyuCoach");
			context.register(context.getMapper(PanyuTicketOrder.class), "PanyuTicketOrder");
			context.register(new PayFormMapper(), "PayForm");
			context.register(new CoachPriceMapper(), "CoachPrice");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final PersistenceEvent getPersistence(Class type) {
			// Delegates to the app's persistence lookup by class; getCompletedOrders and
			// getStation go through it rather than the table fields.
			return _context.getPersistence(type);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final BookStation getStation(String id) {
			// A null or empty id returns null without a lookup.
			if (StringUtil.isEmpty(id))
				return null;
			return (BookStation) getPersistence(BookStation.class).get(id);
		}

		/**
		 * Of these tables only alarmTable and stationTable are read directly in this class; the
		 * rest are not referenced here.
		 */
		final PersistenceEvent busOrderTable = _context
				.createPersistence(BusTicketOrder.class, new BusOrderMapper());
		final PersistenceEvent pmpBusOrderTable = _context
				.createPersistence(PmpBusTicketOrder.class, new PmpBusOrderMapper());
		final PersistenceEvent alarmTable = _context
				.createPersistence(OrderAlarm.class, new AlarmMapper());
		final PersistenceEvent coachTable = _context
				.createPersistence(Coach96900.class, new Coach96900Mapper());
		final PersistenceEvent stationTable = _context
				.createPersistence(BookStation.class, new StationMapper());
		final PersistenceEvent panyuCoachTable = _context
				.createPersistence(PanyuCoach.class, new PanyuCoachMapper());
		final PersistenceEvent panyuOrderTable = _context
				.createPersistence(PanyuTicketOrder.class, new PanyuOrderMapper());
		final PersistenceEvent pmpPanyuOrderTable = _context
				.createPersistence(PmpPanyuTicketOrder.class, new PmpPanyuOrderMapper());
		final PersistenceEvent pmpCoachTable = _context
				.createPersistence(CoachPmp.class, new PmpCoachMapper());
		final PersistenceEvent pmpPanyuCoachTable = _context
				.createPersistence(PmpPanyuCoach.class, new PmpPanyuCoachMapper());
		final PersistenceEvent bookCoachTable = _context
				.createPersistence(BookCoach.class, new BookCoachMapper());
		final PersistenceEvent bookOrderTable = _context
				.createPersistence(BookTicketOrder.class, new BookOrderMapper());
	}

	final class CoachPriceMapper implements TernMapper {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final Object read(TernRecord tr) {
			// Reads fee, buyable and original_fee from a price reply; updatePrice and loadPrices
			// copy these three values onto a coach, and write leaves the record untouched.
			int fee = tr.getField("fee").getInt();
			int buyable = tr.getField("buyable").getInt();
			int originalFee = tr.getField("original_fee").getInt();
			return new CoachPrice(fee, buyable, originalFee);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final void write(Object entity, TernRecord tr) {
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final TernObject getColumns() {
			return TernObject.of(CoachPrice.class, new TernEntry[] {
					TernEntry.of(TernType.INT, "fee"),
					TernEntry.of(TernType.INT, "original_fee"),
					TernEntry.of(TernType.INT, "buyable") });
		}
	}

	final class AlarmMapper implements TernMapper {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final Object read(TernRecord tr) {
			// The stored id string is composed with OrderAlarm into the alarm's UniteId; write
			// stores getUniteId().getId() back in the same field.
			OrderAlarm oa = new OrderAlarm(_registry, UniteId.compose(tr.getField("id")
					.getString(), OrderAlarm.class));
			oa.setAlarmTime(tr.getField("alarm_time").getDate());
			oa.setExpirationTime(tr.getField("expiration_time").getDate());
			oa.setAlarming(tr.getField("alarming").getInt() == 1);
			oa.setMessage(tr.getField("message").getString());
			oa.setTimestamp(tr.getField("timestamp").getDate());
			return oa;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final void write(Object entity, TernRecord tr) {
			OrderAlarm oa = (OrderAlarm) entity;
			tr.setField("id", TernValue.ofString(oa.getUniteId().getId()));
			tr.setField("alarm_time", TernValue.ofDate(oa.getAlarmTime()));
			tr.setField("expiration_time", TernValue.ofDate(oa.getExpirationTime()));
			// alarming is stored as 1 or 0 and read back as true only for 1, which is also what
			// getDueAlarms matches.
			tr.setField("alarming", TernValue.ofInt(oa.isAlarming() ? 1 : 0));
			tr.setField("message", TernValue.ofString(oa.getMessage()));
			tr.setField("timestamp", TernValue.ofDate(oa.getTimestamp()));
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final TernObject getColumns() {
			return TernObject.of(OrderAlarm.class, new TernEntry[] {
					TernEntry.ID,
					TernEntry.of(TernType.DATE, "alarm_time"),
					TernEntry.of(TernType.DATE, "expiration_time"),
					TernEntry.of(TernType.INT, "alarming"),
                    TernEntry.of(TernType.STRING, "message"),
                    TernEntry.of(TernType.DATE, "timestamp") });
		}
	}

	/**
	 * Holds the record layout shared by every order type: write funnels into the overridable
	 * writeOrder, subclasses call readOrder from read and super.writeOrder from their override,
	 * then handle their own extra fields. Column lists come from orderColumns with the extras
	 * appended.
	 */
	abstract class OrderMapperBase implements TernMapper {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final void write(Object entity, TernRecord tr) {
			writeOrder((AbstractOrder) entity, tr);
		}

		public void writeOrder(AbstractOrder bo, TernRecord tr) {
			// Common fields use the same names readOrder reads, including the moblie spelling, so
			// a rename must change this method, readOrder and orderColumns together.
			tr
					.setField("id", TernValue.ofString(bo.getUniteId().getId()));
            tr.setField("order_number", TernValue.ofString(bo.getOrderNumber()));
            tr.setField("ticket_count",
					TernValue.ofInt(bo.getTicketCount()));
			tr
					.setField("real_name", TernValue.ofString(bo.getRealName()));
			tr.setField("id_card", TernValue.ofString(bo.getIdCard()));
			tr.setField("moblie", TernValue.ofString(bo.getMobile()));
			tr.setField("status", TernValue.ofString(bo.getStatus()));
            // The coach is stored by id only, so reading a locally written order takes the String
            // branch in readOrder and loads the coach with getRecord; the order must have a coach
            // when written.
            tr.setField("coach", TernValue.ofString(bo.getCoach().getUniteId().getId()));
			tr.setField("amount", TernValue.ofInt(bo.getAmount()));
			tr.setField("timestamp", TernValue.ofDate(bo.getTimestamp()));

			tr.setField("exp_addr", TernValue.ofString(bo.getExpressAddress()));
			tr.setField("exp_company", TernValue.ofString(bo.getExpressCompany()));
			tr.setField("exp_num", TernValue.ofString(bo.getExpressNumber()));
			// exp_fee is the only double field among the common columns and is boxed through
			// Double.valueOf.
			tr.setField("exp_fee", TernValue.ofDouble(Double.valueOf(bo.getExpressFee())));
			tr.setField("exp_link", TernValue.ofString(bo.getExpressLink()));
			tr.setField("qrcodeinfo", TernValue.ofString(bo.getQrCodeInfo()));
			tr.setField("create_time", TernValue.ofDate(bo.getCreateTime()));
            tr.setField("wx_p_tips", TernValue.ofString(bo.getWxPayTips()));
            tr.setField("yl_p_tips", TernValue.ofString(bo.getYlPayTips()));
		}

		/**
		 * type is the coach class used to decode an embedded coach; each order mapper passes its
		 * own, e.g. BusOrderMapper passes Coach96900. The id is not read here because each
		 * subclass hands it to the order's constructor.
		 */
		protected final void readOrder(AbstractOrder bo, TernRecord tr, Class type) {
            bo.setOrderNumber(tr.getField("order_number").getString());
            bo.setTicketCount(tr.getField("ticket_count").getInt());
            bo.setRealName(tr.getField("real_name").getString());
			bo.setIdCard(tr.getField("id_card").getString());
            bo.setMobile(tr.getField("moblie").getString());
            bo.setStatus(tr.getField("status").getString());
			// The coach field may hold an embedded struct, decoded with the mapper registered for
			// type, or an id string, resolved through getRecord; anything else leaves the order
			// without a coach.
			Object value = tr.getField("coach").getObject();
			AbstractCoach coach;
			if (value instanceof TernStruct) {
				coach = (AbstractCoach) _context.getMapperRegistry().getMapper(type)
						.read((TernStruct) value);
			} else if (value instanceof String) {
				coach = (AbstractCoach) _context.getRecord((String) value);
			} else
				coach = null;
			bo.setCoach(coach);
			bo.setAmount(tr.getField("amount").getInt());
			bo.setTimestamp(tr.getField("timestamp").getDate());

			// 附加远程属性。
			bo.setExpressAddress(tr.getField("exp_addr").getString());
			bo.setExpressCompany(tr.getField("exp_company").getString());
			bo.setExpressNumber(tr.getField("exp_num").getString());
            // exp_fee is set only when the field exists and holds a value, so a record without it
            // leaves the order's express fee as it was.
            if (tr.getField("exp_fee") != null && tr.getField("exp_fee").getObject() != null) {
				bo.setExpressFee(tr.getField("exp_fee").getDouble());
            }

            bo.setExpressLink(tr.getField("exp_link").getString());
			bo.setQrCodeInfo(tr.getField("qrcodeinfo").getString());
			bo.setCreateTime(tr.getField("create_time").getDate());
            bo.setWxPayTips(tr.getField("wx_p_tips").getString());
            bo.setYlPayTips(tr.getField("yl_p_tips").getString());
		}

        /**
         * Returns the 19 common order columns, id first and create_time last, followed by the
         * given extras in order; with no arguments it is just the common set, as BookOrderMapper
         * uses.
         */
        protected static TernEntry[] orderColumns(TernEntry... columns) {
			List<TernEntry> entries = new ArrayList<TernEntry>();
            entries.add(TernEntry.ID);
            entries.add(TernEntry.of(TernType.STRING, "order_number"));
            entries.add(TernEntry.of(TernType.STRING, "ticket_count"));
            entries.add(TernEntry.of(TernType.STRING, "real_name"));
            entries.add(TernEntry.of(TernType.STRING, "id_card"));
            entries.add(TernEntry.of(TernType.STRING, "moblie"));
            entries.add(TernEntry.of(TernType.STRING, "status"));
            entries.add(TernEntry.of(TernType.STRING, "coach"));
            entries.add(TernEntry.of(TernType.INT, "amount"));
            entries.add(TernEntry.of(TernType.DATE, "timestamp"));
            entries.add(TernEntry.of(TernType.STRING, "exp_addr"));
            entries.add(TernEntry.of(TernType.STRING, "exp_company"));

            entries.add(TernEntry.of(TernType.STRING, "exp_num"));
            entries.add(TernEntry.of(TernType.DOUBLE, "exp_fee"));
            entries.add(TernEntry.of(TernType.STRING, "exp_link"));
            entries.add(TernEntry.of(TernType.STRING, "qrcodeinfo"));
            entries.add(TernEntry.of(TernType.STRING, "yl_p_tips"));
            entries.add(TernEntry.of(TernType.STRING, "wx_p_tips"));
            entries.add(TernEntry.of(TernType.DATE, "create_time"));

			for (TernEntry entry : columns) {
				entries.add(entry);
			}
			return entries.toArray(new TernEntry[0]);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public TernObject getColumns() {
			return TernObject.of(BookStation.class, new TernEntry[] {
					TernEntry.ID,
					TernEntry.of(TernType.STRING, "depot"),
					TernEntry.of(TernType.STRING, "name"),
					TernEntry.of(TernType.STRING, "point"),
					TernEntry.of(TernType.STRING, "description"),
					TernEntry.of(TernType.STRING, "telephone"),
					TernEntry.of(TernType.STRING, "address"),
					TernEntry.of(TernType.INT, "start_time"),
					TernEntry.of(TernType.INT, "end_time"),
					TernEntry.of(TernType.STRING, "hot_citys"),
					TernEntry.of(TernType.DATE, "timestamp"),
                    TernEntry.of(TernType.STRING, "wx_p_tips"),
                    TernEntry.of(TernType.STRING, "yl_p_tips") });
		}
	}

	/**
	 * Shared record layout for coaches: write goes through the overridable writeCoach, whose
	 * overrides call super.writeCoach and add their own fields, while the static readCoach fills
	 * the common fields on a coach already built with its id.
	 */
	abstract class CoachMapperBase implements TernMapper {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final void write(Object entity, TernRecord tr) {
			writeCoach((AbstractCoach) entity, tr);
		}

		public void writeCoach(AbstractCoach coach, TernRecord tr) {
			tr
					.setField("id", TernValue.ofString(coach.getUniteId().getId()));
			tr.setField("name", TernValue.ofString(coach.getName()));
			tr.setField("start_station", TernValue.ofString(coach.getStartStation()));
			tr.setField("dest_station", TernValue.ofString(coach.getDestStation()));
			tr.setField("depot", TernValue.ofString(coach.getDepot()));
			tr.setField("fee", TernValue.ofInt(coach.getFee()));
			tr.setField("original_fee", TernValue.ofInt(coach.getOriginalFee()));
			tr.setField("fee_type", TernValue.ofString(coach.getFeeType()));
			tr.setField("car_type", TernValue.ofString(coach.getCarType()));
			tr.setField("depart_time", TernValue.ofDate(coach.getDepartTime()));

			tr.setField("baf", TernValue.ofInt(coach.getBaf()));
			tr.setField("number", TernValue.ofString(coach.getNumber()));
			// buyable is stored as 1 or 0, and readCoach treats only 1 as true.
			tr.setField("buyable",
					TernValue.ofInt(coach.isBuyable() ? 1 : 0));
			tr.setField("timestamp", TernValue.ofDate(coach.getTimestamp()));
			tr.setField("express_state", TernValue.ofInt(coach.getExpressState()));
			tr.setField("remark", TernValue.ofString(coach.getRemark()));
		}

		/**
		 * Fills every common field except the id; callers construct the coach with its composed id
		 * first, then call this and set their extra fields.
		 */
		public static void readCoach(AbstractCoach coach, TernRecord tr) {
            coach.setName(tr.getField("name").getString());
            coach.setStartStation(tr.getField("start_station").getString());
            coach.setDestStation(tr.getField("dest_station").getString());
            coach.setDepot(tr.getField("depot").getString());
            coach.setFee(tr.getField("fee").getInt());
            coach.setOriginalFee(tr.getField("original_fee").getInt());
            coach.setFeeType(tr.getField("fee_type").getString());
            coach.setCarType(tr.getField("car_type").getString());
            coach.setDepartTime(tr.getField("depart_time").getDate());
            coach.setBaf(tr.getField("baf").getInt());
            coach.setTimestamp(tr.getField("timestamp").getDate());
            coach.setNumber(tr.getField("number").getString());
			coach
					.setBuyable(tr.getField("buyable").getInt() == 1);
            coach.setExpressState(tr.getField("express_state").getInt());
            coach.setRemark(tr.getField("remark").getString());
        }

		/**
		 * Returns the 16 common coach columns followed by the extras; Coach96900Mapper adds
		 * remainder for 17, BookCoachMapper adds three for 19.
		 */
		public static TernEntry[] coachColumns(TernEntry... columns) {
			List<TernEntry> entries = new ArrayList<TernEntry>();
			entries.add(TernEntry.ID);
			entries
					.add(TernEntry.of(TernType.STRING, "name"));
			entries.add(TernEntry.of(TernType.STRING, "start_station"));
			entries.add(TernEntry.of(TernType.STRING, "dest_station"));
			entries.add(TernEntry.of(TernType.STRING, "depot"));
			entries.add(TernEntry.of(TernType.INT, "fee"));
			entries.add(TernEntry.of(TernType.INT, "original_fee"));
			entries.add(TernEntry.of(TernType.STRING, "fee_type"));
			entries.add(TernEntry.of(TernType.STRING, "car_type"));
			entries
					.add(TernEntry.of(TernType.DATE, "depart_time"));

			entries.add(TernEntry.of(TernType.INT, "baf"));
			entries.add(TernEntry.of(TernType.STRING, "number"));
			entries.add(TernEntry.of(TernType.INT, "buyable"));
			entries.add(TernEntry.of(TernType.DATE, "timestamp"));
			entries
					.add(TernEntry.of(TernType.INT, "express_state"));
			entries.add(TernEntry.of(TernType.STRING, "remark"));
			for (TernEntry entry : columns) {
				entries.add(entry);
			}
			return entries.toArray(new TernEntry[0]);
		}
	}

	/**
	 * 普通码快速购票订单映射
	 * 
	 * 
	 */
	final class BusOrderMapper extends OrderMapperBase {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final Object read(TernRecord tr) {
			// The stored id is composed with the class for the constructor, then the common fields
			// are read with Coach96900 as the embedded coach type, then the four extra fields.
			BusTicketOrder order = new BusTicketOrder(_registry,
					UniteId.compose(tr.getField("id").getString(),
							BusTicketOrder.class));
			readOrder(order, tr, Coach96900.class);
			order.setPayRemainTime(tr.getField("pay_remain_time").getInt());
            order.setPassword(tr.getField("password").getString());
            order.setPayTips(tr.getField("pay_tips").getString());
            order.setBarcode(tr.getField("barcode").getString());
			return order;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final void writeOrder(AbstractOrder entity, TernRecord tr) {
			BusTicketOrder bto = (BusTicketOrder) entity;
			super.writeOrder(bto, tr);
			tr.setField("pay_remain_time", TernValue.ofInt(bto.getPayRemainTime()));
            tr.setField("password", TernValue.ofString(bto.getPassword()));
            tr.setField("pay_tips", TernValue.ofString(bto.getPayTips()));
            tr.setField("barcode", TernValue.ofString(bto.getBarcode()));
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final TernObject getColumns() {
			// Common columns plus pay_remain_time, password, barcode and pay_tips, 23 in all, the
			// same four extras read and written above.
			return TernObject.of(BusTicketOrder.class, OrderMapperBase
					.orderColumns(new TernEntry[] {
							TernEntry.of(TernType.INT, "pay_remain_time"),
							TernEntry.of(TernType.STRING, "password"),
							TernEntry.of(TernType.STRING, "barcode"),
							TernEntry.of(TernType.STRING, "pay_tips") }));
		}
	}

	/**
	 * 普通码车间映射。
	 * 
	 *
	 */
	final class Coach96900Mapper extends CoachMapperBase {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final Object read(TernRecord tr) {
			// The coach is built with its composed id, then remainder and the common fields are
			// filled; writeCoach and getColumns use the same remainder name.
			Coach96900 c = new Coach96900(_registry, UniteId.compose(tr.getField("id")
					.getString(), Coach96900.class));
			c.setRemainder(tr.getField("remainder").getInt());
			readCoach(c, tr);
			return c;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final void writeCoach(AbstractCoach entity, TernRecord tr) {
			Coach96900 car = (Coach96900) entity;
			super.writeCoach(car, tr);
            tr.setField("remainder", TernValue.ofInt(car.getRemainder()));
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final TernObject getColumns() {

			return TernObject
					.of(Coach96900.class,
							CoachMapperBase.coachColumns(TernEntry.of(
									TernType.INT, "remainder")));
		}
	}

	/**
	 * 精准购票车次映射。
	 * 
	 *
	 */
	final class PmpCoachMapper extends CoachMapperBase {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final Object read(TernRecord tr) {
			// compose yields the id string that the CoachPmp constructor takes.
			String id = UniteId.compose(tr.getField("id").getString(),
					CoachPmp.class);
			CoachPmp c = new CoachPmp(_registry, id);
			c.setRemainder(tr.getField("remainder").getInt());
			readCoach(c, tr);
			return c;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final void writeCoach(AbstractCoach entity, TernRecord tr) {
			CoachPmp car = (CoachPmp) entity;
			super.writeCoach(car, tr);
            tr.setField("remainder", TernValue.ofInt(car.getRemainder()));
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final TernObject getColumns() {

			return TernObject
					.of(CoachPmp.class, CoachMapperBase.coachColumns(TernEntry
							.of(TernType.INT, "remainder")));
		}

	}

	/**
	 * 精确购票订单映射。
	 * 
	 * 
	 */
	final class PmpBusOrderMapper extends OrderMapperBase {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final Object read(TernRecord tr) {
			PmpBusTicketOrder pto = new PmpBusTicketOrder(_registry,
					UniteId.compose(tr.getField("id").getString(),
							PmpBusTicketOrder.class));
			readOrder(pto, tr, CoachPmp.class);
			pto.setPayRemainTime(tr.getField("pay_remain_time").getInt());
			// The password field feeds setTicketPassword here, where BusOrderMapper uses
			// setPassword for the same column name.
			pto.setTicketPassword(tr.getField("password").getString());
            pto.setPayTips(tr.getField("pay_tips").getString());
            pto.setBarcode(tr.getField("barcode").getString());
			return pto;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final void writeOrder(AbstractOrder entity, TernRecord tr) {
			PmpBusTicketOrder bto = (PmpBusTicketOrder) entity;
			super.writeOrder(bto, tr);
			tr.setField("pay_remain_time", TernValue.ofInt(bto.getPayRemainTime()));
            tr.setField("password", TernValue.ofString(bto.getTicketPassword()));
            tr.setField("pay_tips", TernValue.ofString(bto.getPayTips()));
            tr.setField("barcode", TernValue.ofString(bto.getBarcode()));
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final TernObject getColumns() {
			return TernObject.of(
					PmpBusTicketOrder.class,
					OrderMapperBase.orderColumns(TernEntry.of(TernType.INT,
							"pay_remain_time"), TernEntry.of(TernType.STRING,
							"order_password"), TernEntry.of(TernType.STRING,
							"barcode"), TernEntry.of(TernType.STRING,
							"password"), TernEntry.of(TernType.STRING,
							"pay_tips")));
		}
	}

	/**
	 * PanyuCoach 车次映射
	 */
	final class PanyuCoachMapper extends CoachMapperBase {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final Object read(TernRecord tr) {
			// Same layout as the other remainder-carrying coach mappers, built as a PanyuCoach.
			PanyuCoach c = new PanyuCoach(_registry, UniteId.compose(tr.getField("id")
					.getString(), PanyuCoach.class));
			c.setRemainder(tr.getField("remainder").getInt());
			readCoach(c, tr);
			return c;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final void writeCoach(AbstractCoach entity, TernRecord tr) {
			PanyuCoach car = (PanyuCoach) entity;
			super.writeCoach(car, tr);
            tr.setField("remainder", TernValue.ofInt(car.getRemainder()));
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final TernObject getColumns() {

			return TernObject
					.of(PanyuCoach.class, CoachMapperBase.coachColumns(TernEntry
							.of(TernType.INT, "remainder")));
		}
	}

	/**
	 * 预订班次映射: the booking coach with its pickup minutes.
	 */
	final class BookCoachMapper extends CoachMapperBase {

		@Override
		public final Object read(TernRecord tr) {
			// Reads remainder and the two minute fields before the common coach fields; writeCoach
			// and getColumns list the same three names, which have to stay in step.
			BookCoach c = new BookCoach(_registry, UniteId.compose(tr.getField("id").getString(), BookCoach.class));
			c.setRemainder(tr.getField("remainder").getInt());
			c.setAdvanceMinutes(tr.getField("advance_minutes").getInt());
			c.setTakeTicketMinutes(tr.getField("take_ticket_minutes").getInt());
			readCoach(c, tr);
			return c;
		}

		@Override
		public final void writeCoach(AbstractCoach entity, TernRecord tr) {
			BookCoach c = (BookCoach) entity;
			super.writeCoach(c, tr);
			tr.setField("remainder", TernValue.ofInt(c.getRemainder()));
			tr.setField("advance_minutes", TernValue.ofInt(c.getAdvanceMinutes()));
			tr.setField("take_ticket_minutes", TernValue.ofInt(c.getTakeTicketMinutes()));
		}

		@Override
		public final TernObject getColumns() {
			return TernObject.of(BookCoach.class, CoachMapperBase.coachColumns(TernEntry.of(TernType.INT, "remainder"),
					TernEntry.of(TernType.INT, "advance_minutes"), TernEntry.of(TernType.INT, "take_ticket_minutes")));
		}
	}

	/**
	 * 预订订单映射: the booking order, with the common order columns only.
	 */
	final class BookOrderMapper extends OrderMapperBase {

		@Override
		public final Object read(TernRecord tr) {
			// Has no extra fields, so it keeps the base writeOrder and reads only the common
			// fields, decoding an embedded coach as BookCoach.
			BookTicketOrder o = new BookTicketOrder(_registry,
					UniteId.compose(tr.getField("id").getString(), BookTicketOrder.class));
			readOrder(o, tr, BookCoach.class);
			return o;
		}

		@Override
		public final TernObject getColumns() {
			return TernObject.of(BookTicketOrder.class, OrderMapperBase.orderColumns());
		}
	}

	/**
	 * PanyuTicketOrder 订单映射
	 * 
	 * 
	 */
	final class PanyuOrderMapper extends OrderMapperBase {


		/**
		 * {@inheritDoc}
		 */
		@Override
		public final Object read(TernRecord tr) {
			PanyuTicketOrder pto = new PanyuTicketOrder(_registry,
					UniteId.compose(tr.getField("id").getString(),
							PanyuTicketOrder.class));
			// Reads the common fields with PanyuCoach as the embedded coach type, then
			// pay_remain_time, password into the ticket password, and pay_tips; unlike the bus
			// order mappers it has no barcode.
			readOrder(pto, tr, PanyuCoach.class);
			pto.setPayRemainTime(tr.getField("pay_remain_time").getInt());
			pto.setTicketPassword(tr.getField("password").getString());
            pto.setPayTips(tr.getField("pay_tips").getString());

			return pto;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final void writeOrder(AbstractOrder entity, TernRecord tr) {
			PanyuTicketOrder pto = (PanyuTicketOrder) entity;
			super.writeOrder(pto, tr);
			tr.setField("pay_remain_time", TernValue.ofInt(pto.getPayRemainTime()));
            tr.setField("password", TernValue.ofString(pto.getTicketPassword()));
            tr.setField("pay_tips", TernValue.ofString(pto.getPayTips()));
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final TernObject getColumns() {
			return TernObject.of(
					PanyuTicketOrder.class,
					OrderMapperBase.orderColumns(TernEntry.of(TernType.INT,
							"pay_remain_time"), TernEntry.of(TernType.STRING,
							"password"), TernEntry.of(TernType.STRING,
							"pay_tips")));
		}
	}


	/**
	 * PmpPanyuTicketOrder 精准购票订单映射。
	 * 
	 * 
	 */
	final class PmpPanyuOrderMapper extends OrderMapperBase {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final Object read(TernRecord tr) {
			PmpPanyuTicketOrder pto = new PmpPanyuTicketOrder(_registry,
					UniteId.compose(tr.getField("id").getString(),
							PmpPanyuTicketOrder.class));
			// Uses PmpPanyuCoach for an embedded coach; its three extra columns are the same as
			// PanyuOrderMapper's.
			readOrder(pto, tr, PmpPanyuCoach.class);
			pto.setPayRemainTime(tr.getField("pay_remain_time").getInt());
            pto.setPayTips(tr.getField("pay_tips").getString());
            pto.setTicketPassword(tr.getField("password").getString());
			return pto;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final void writeOrder(AbstractOrder entity, TernRecord tr) {
			PmpPanyuTicketOrder pto = (PmpPanyuTicketOrder) entity;
			super.writeOrder(pto, tr);
			tr.setField("pay_remain_time", TernValue.ofInt(pto.getPayRemainTime()));
            tr.setField("pay_tips", TernValue.ofString(pto.getPayTips()));
            tr.setField("password", TernValue.ofString(pto.getTicketPassword()));
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final TernObject getColumns() {
			return TernObject.of(
					PmpPanyuTicketOrder.class,
					OrderMapperBase.orderColumns(TernEntry.of(TernType.INT,
							"pay_remain_time"), TernEntry.of(TernType.STRING,
							"password"), TernEntry.of(TernType.STRING,
							"pay_tips")));
		}
	}

	/**
	 * PmpPanyuCoach 精准车次映射
	 */
	final class PmpPanyuCoachMapper extends CoachMapperBase {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final Object read(TernRecord tr) {
			String id = UniteId.compose(tr.getField("id").getString(),
					PmpPanyuCoach.class);
			// Built from the composed id string, then remainder and the common fields are filled
			// as in the other coach mappers.
			PmpPanyuCoach c = new PmpPanyuCoach(_registry, id);
			c.setRemainder(tr.getField("remainder").getInt());
			readCoach(c, tr);
			return c;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final void writeCoach(AbstractCoach entity, TernRecord tr) {
			PmpPanyuCoach car = (PmpPanyuCoach) entity;
			super.writeCoach(car, tr);
            tr.setField("remainder", TernValue.ofInt(car.getRemainder()));
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final TernObject getColumns() {

			return TernObject.of(PmpPanyuCoach.class,
					CoachMapperBase.coachColumns(TernEntry.of(TernType.INT,
							"remainder")));
		}
	}

	final class StationMapper implements TernMapper {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final Object read(TernRecord tr) {
			// The stored id string is passed to BookStation as is, without the UniteId.compose
			// step the coach, order and alarm mappers use.
			BookStation station = new BookStation(_registry,
					tr.getField("id").getString());
			station.setName(tr.getField("name").getString());
			// point is kept as text: write stores getPoint().toString() and read parses it back
			// with GeoPoint.parse, so the two formats must agree.
			station.setPoint(GeoPoint.parse(tr.getField("point").getString()));
			station.setDepot(tr.getField("depot").getString());
			station.setDescription(tr.getField("description").getString());
			station.setTelephone(tr.getField("telephone").getString());
			station.setAddress(tr.getField("address").getString());
			station.setStartTime(tr.getField("start_time").getInt());
			station.setEndTime(tr.getField("end_time").getInt());
			station.setHotCities(tr.getField("hot_citys").getString());
            station.setTimestamp(tr.getField("timestamp").getDate());
 
            return station;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final void write(Object entity, TernRecord tr) {
			BookStation station = (BookStation) entity;
			tr.setField("id", TernValue.ofString(station.getUniteId().getId()));
			tr.setField("depot", TernValue.ofString(station.getDepot()));
			tr.setField("name", TernValue.ofString(station.getName()));
			// A station needs a point before it is written, since toString is called on it.
			tr.setField("point", TernValue.ofString(station.getPoint().toString()));
			tr.setField("description", TernValue.ofString(station.getDescription()));
			tr.setField("telephone", TernValue.ofString(station.getTelephone()));
			tr.setField("address", TernValue.ofString(station.getAddress()));
			tr.setField("start_time", TernValue.ofInt(station.getStartTime()));
			tr.setField("end_time", TernValue.ofInt(station.getEndTime()));
			tr.setField("hot_citys", TernValue.ofString(station.getHotCities()));
			tr.setField("timestamp", TernValue.ofDate(station.getTimestamp()));
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final TernObject getColumns() {
			// Eleven columns, named as read and write use them, including the hot_citys spelling.
			return TernObject.of(BookStation.class, new TernEntry[] {
					TernEntry.ID,
					TernEntry.of(TernType.STRING, "depot"),
					TernEntry.of(TernType.STRING, "name"),
					TernEntry.of(TernType.STRING, "point"),
					TernEntry.of(TernType.STRING, "description"),
					TernEntry.of(TernType.STRING, "telephone"),
					TernEntry.of(TernType.STRING, "address"),
					TernEntry.of(TernType.INT, "start_time"),
					TernEntry.of(TernType.INT, "end_time"),
					TernEntry.of(TernType.STRING, "hot_citys"),
                    TernEntry.of(TernType.DATE, "timestamp") });

		}
	}

	/**
	 * The registry shared as context by every mapper and every entity they build; created once in
	 * the constructor.
	 */
	TableRegistry _registry;
	/**
	 * The app manager supplying remote calls, the mapper registry and persistence; TableRegistry
	 * reads it while it is being constructed.
	 */
	AppManager _context;
}
