/*
 * Tests the remote ticket service's local store for coaches, booking stations, the four order
 * kinds and order alarms. Each entity is built on the service's table registry, round-tripped
 * through its registered mapper, flushed, and read back through service queries and a row query.
 * The helpers compare fields one by one. The alarm test builds its dates relative to the current
 * day, so its expected times are computed the same way rather than fixed.
 */
package com.norsato.ticket.remote;

import static org.junit.Assert.*;

import com.norsato.GTGApplication;
import com.norsato.MapperRoundTrip;
import com.norsato.geo.GeoPoint;
import com.norsato.tern.TernContext;
import com.norsato.tern.cache.StringUtil;
import com.norsato.ticket.AbstractCoach;
import com.norsato.ticket.AbstractOrder;
import com.norsato.ticket.BookStation;
import com.norsato.ticket.BusTicketOrder;
import com.norsato.ticket.Coach96900;
import com.norsato.ticket.CoachPmp;
import com.norsato.ticket.OrderAlarm;
import com.norsato.ticket.PanyuCoach;
import com.norsato.ticket.PanyuTicketOrder;
import com.norsato.ticket.PmpBusTicketOrder;
import com.norsato.ticket.PmpPanyuCoach;
import com.norsato.ticket.PmpPanyuTicketOrder;
import com.norsato.ticket.TicketService;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteTicketServiceTest {
    RemoteTicketService service;
    /**
     * Every entity is constructed with this registry, and the test also looks stations up by code
     * through it.
     */
    RemoteTicketService.TableRegistry reg;
    TernContext ctx;
    /**
     * One fixed instant serves as both timestamp and create time, so stored values compare
     * exactly.
     */
    final Date created = StringUtil.parseDate("2026-05-01 10:15:00");

    @Before
    public void setUp() {
        GTGApplication app = (GTGApplication) RuntimeEnvironment.getApplication();
        service = (RemoteTicketService) app.getCore().getService(TicketService.class);
        reg = service._registry;
        ctx = app.getCore().getMapperRegistry();
    }

    private Object readRow(Class type, String where) {
        return MapperRoundTrip.readRow(ctx, type, where);
    }

    private Object wire(Object o, Class type) throws Exception {
        return MapperRoundTrip.wire(ctx, o, ctx.getMapper(type));
    }

    /**
     * Generic, so each coach subclass comes back as its own type. Only AbstractCoach fields are
     * filled, and the numbers differ from one another (fee 6000, original fee 6500), so a swapped
     * field fails.
     */
    private static <T extends AbstractCoach> T coach(T c) {
        c.setName("广州-深圳");
        c.setStartStation("广州");
        c.setDestStation("深圳");
        c.setDepot("0011");
        c.setFee(6000);
        c.setOriginalFee(6500);
        c.setFeeType("全价");
        c.setCarType("大型高一");
        c.setDepartTime(StringUtil.parseDate("2030-05-01 08:30:00"));
        c.setBaf(100);
        c.setNumber("K12");
        c.setBuyable(true);
        c.setTimestamp(StringUtil.parseDate("2026-05-01 10:15:00"));
        c.setExpressState(1);
        c.setRemainder(7);
        return c;
    }

    private static void assertCoach(AbstractCoach e, AbstractCoach a) {
        // The class is checked first, so a round trip that rebuilds the wrong subclass fails
        // before any field is compared.
        assertSame(e.getClass(), a.getClass());
        assertEquals(e.getUniteId().getId(), a.getUniteId().getId());
        assertEquals(e.getName(), a.getName());
        assertEquals(e.getStartStation(), a.getStartStation());
        assertEquals(e.getDestStation(), a.getDestStation());
        assertEquals(e.getDepot(), a.getDepot());
        assertEquals(e.getFee(), a.getFee());
        assertEquals(e.getOriginalFee(), a.getOriginalFee());
        assertEquals(e.getFeeType(), a.getFeeType());
        assertEquals(e.getCarType(), a.getCarType());
        assertEquals(e.getDepartTime(), a.getDepartTime());
        assertEquals(e.getBaf(), a.getBaf());
        assertEquals(e.getNumber(), a.getNumber());
        assertEquals(e.isBuyable(), a.isBuyable());
        assertEquals(e.getExpressState(), a.getExpressState());
        assertEquals(e.getRemainder(), a.getRemainder());
    }

    /**
     * Fills the coach and attaches it, and derives the order number from the local id so each
     * order's number is distinct. Fields specific to one kind are left to the caller.
     */
    private <T extends AbstractOrder> T order(T o, AbstractCoach c, String status) {
        o.setCoach(coach(c));
        o.setOrderNumber("N" + o.getUniteId().getLocalId());
        o.setTicketCount(2);
        o.setRealName("张三");
        o.setIdCard("440101199001011234");
        o.setMobile("13800000000");
        o.setStatus(status);
        o.setAmount(12000);
        o.setTimestamp(created);
        o.setExpressAddress("广州市");
        o.setExpressCompany("EMS");
        o.setExpressNumber("E1");
        o.setExpressFee(12.5);
        o.setExpressLink("http://127.0.0.1/e");
        o.setQrCodeInfo("qr|1|2|3|4|pw");
        o.setCreateTime(created);
        o.setWxPayTips("{}");
        o.setYlPayTips("[]");
        o.setPayRemainTime(600000);
        o.setPayTips("tips");
        return o;
    }

    /**
     * Covers only fields common to all order kinds, ending with the full coach; passwords and
     * barcodes are checked separately by the test.
     */
    private static void assertOrder(AbstractOrder e, AbstractOrder a) {
        assertSame(e.getClass(), a.getClass());
        assertEquals(e.getUniteId().getId(), a.getUniteId().getId());
        assertEquals(e.getOrderNumber(), a.getOrderNumber());
        assertEquals(e.getTicketCount(), a.getTicketCount());
        assertEquals(e.getRealName(), a.getRealName());
        assertEquals(e.getIdCard(), a.getIdCard());
        assertEquals(e.getMobile(), a.getMobile());
        assertEquals(e.getStatus(), a.getStatus());
        assertEquals(e.getAmount(), a.getAmount());
        assertEquals(e.getExpressAddress(), a.getExpressAddress());
        assertEquals(e.getExpressCompany(), a.getExpressCompany());
        assertEquals(e.getExpressNumber(), a.getExpressNumber());
        assertEquals(e.getExpressFee(), a.getExpressFee(), 0.001);
        assertEquals(e.getExpressLink(), a.getExpressLink());
        assertEquals(e.getQrCodeInfo(), a.getQrCodeInfo());
        assertEquals(e.getCreateTime(), a.getCreateTime());
        assertEquals(e.getWxPayTips(), a.getWxPayTips());
        assertEquals(e.getYlPayTips(), a.getYlPayTips());
        assertEquals(e.getPayRemainTime(), a.getPayRemainTime());
        assertEquals(e.getPayTips(), a.getPayTips());
        assertCoach(e.getCoach(), a.getCoach());
    }

    @Test
    public void coachAndStationAreSentAndStored() throws Exception {
        // Coach96900 is the only coach kind stored in this test, so the later 1=1 row query
        // returns c.
        Coach96900 c = coach(new Coach96900(reg, "c1"));
        assertCoach(c, (Coach96900) wire(c, Coach96900.class));
        c.flush();

        // The station's local id equals its depot code, which is what the lookup below by bare
        // code depends on.
        BookStation s = new BookStation(reg, "0011");
        s.setDepot("0011");
        s.setName("省汽车站");
        s.setPoint(GeoPoint.create(113.25, 23.15));
        s.setDescription("desc");
        s.setTelephone("020-1,020-2");
        s.setAddress("环市西路");
        s.setStartTime(360);
        s.setEndTime(1320);
        s.setHotCities("深圳,珠海");
        s.setTimestamp(created);
        // The wire copy is kept and checked in the loop below alongside the stored row, since
        // BookStation has no comparison helper.
        BookStation w = (BookStation) wire(s, BookStation.class);
        s.flush();
        // looked up by its bare code, as BookCoach does
        assertEquals(s.getUniteId().getId(), reg.getStation("0011").getUniteId().getId());
        assertEquals(1, service.listStations().size());

        assertCoach(c, (Coach96900) readRow(Coach96900.class, "1=1"));
        BookStation r = (BookStation) readRow(BookStation.class, "1=1");
        for (BookStation a : new BookStation[] {w, r}) {
            assertEquals(s.getUniteId().getId(), a.getUniteId().getId());
            assertEquals(s.getDepot(), a.getDepot());
            assertEquals(s.getName(), a.getName());
            // Points are compared through toString, so equality rests on the printed form of both
            // coordinates.
            assertEquals(s.getPoint().toString(), a.getPoint().toString());
            assertEquals(s.getTelephone(), a.getTelephone());
            assertEquals(s.getStartTime(), a.getStartTime());
            assertEquals(s.getEndTime(), a.getEndTime());
            assertEquals(s.getHotCities(), a.getHotCities());
            assertEquals(s.getTimestamp(), a.getTimestamp());
        }
    }

    @Test
    public void everyOrderKindIsSentAndStoredAndOnlyCompletedOnesAreListed() throws Exception {
        // Two orders carry the completed status and two the pending one, so the completed list
        // must hold exactly two.
        BusTicketOrder bus = order(new BusTicketOrder(reg, "o1"), new Coach96900(reg, "c1"), "交易完成");
        bus.setPassword("p1");
        bus.setBarcode("b1");
        PmpBusTicketOrder pmp = order(new PmpBusTicketOrder(reg, "o2"), new CoachPmp(reg, "c2"), "待支付");
        pmp.setTicketPassword("p2");
        pmp.setBarcode("b2");
        PanyuTicketOrder panyu = order(new PanyuTicketOrder(reg, "o3"), new PanyuCoach(reg, "c3"), "交易完成");
        panyu.setTicketPassword("p3");
        PmpPanyuTicketOrder pmpPanyu = order(new PmpPanyuTicketOrder(reg, "o4"), new PmpPanyuCoach(reg, "c4"), "待支付");
        pmpPanyu.setTicketPassword("p4");
        AbstractOrder[] orders = {bus, pmp, panyu, pmpPanyu};

        for (AbstractOrder o : orders) {
            // the coach travels as its id, so it must be stored first
            o.getCoach().flush();
            // The wire check runs after the coach is stored and before the order itself is
            // flushed.
            assertOrder(o, (AbstractOrder) wire(o, o.getClass()));
            o.flush();
        }
        // Kind-specific fields get their own round trips because assertOrder compares only common
        // fields.
        assertEquals("p1", ((BusTicketOrder) wire(bus, BusTicketOrder.class)).getPassword());
        assertEquals("b2", ((PmpBusTicketOrder) wire(pmp, PmpBusTicketOrder.class)).getBarcode());

        List done = service.getCompletedOrders();
        assertEquals(2, done.size());
        for (Object o : done) {
            assertEquals("交易完成", ((AbstractOrder) o).getStatus());
        }
        // After flushing, the two flags are expected to split by status: the completed order still
        // reports needsSave and no refresh, and the pending one the reverse.
        assertTrue(bus.needsSave() && !bus.needRefresh());
        assertTrue(!pmp.needsSave() && pmp.needRefresh());

        for (AbstractOrder o : orders) {
            // readRow works per class, so a status filter finds the one order of each kind. The
            // status text is quoted into the condition.
            AbstractOrder r = (AbstractOrder) readRow(o.getClass(), "status='" + o.getStatus() + "'");
            assertOrder(o, r);
        }
        // 1=1 still finds a single row, because only one order of each kind was stored.
        assertEquals("p3", ((PanyuTicketOrder) readRow(PanyuTicketOrder.class, "1=1")).getTicketPassword());
        assertEquals("p4", ((PmpPanyuTicketOrder) readRow(PmpPanyuTicketOrder.class, "1=1")).getTicketPassword());
    }

    /**
     * Builds a time some days from today at the given hour and minute, with seconds and
     * milliseconds zeroed so it equals times the service derives. For example, at(3, 8, 30) is
     * three days ahead at 08:30, and a negative day count gives a past day.
     */
    private static Date at(int daysFromNow, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, daysFromNow);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    @Test
    public void alarmsAreSetBeforeDepartureAndStoredAndDueOnlyWhileOn() throws Exception {
        // two hours before, unless that falls before 07:00: then 16:xx the day before
        OrderAlarm morning = service.createAlarm(at(3, 8, 30), "morning");
        // Worked case: 08:30 minus two hours is 06:30, which is before 07:00, so the alarm moves
        // to 16:30 the day before; the expiration stays at departure.
        assertEquals(at(2, 16, 30), morning.getAlarmTime());
        assertEquals(at(3, 8, 30), morning.getExpirationTime());
        OrderAlarm noon = service.createAlarm(at(3, 12, 0), "noon");
        // 12:00 minus two hours is 10:00, after 07:00, so the alarm stays on the same day.
        assertEquals(at(3, 10, 0), noon.getAlarmTime());
        // an alarm that would already be past is not created
        assertNull(service.createAlarm(at(0, 8, 30), "past"));

        // The flag is set before the wire check, so its true value is what must come back.
        noon.setAlarming(true);
        noon.setTimestamp(created);
        OrderAlarm w = (OrderAlarm) wire(noon, OrderAlarm.class);
        assertEquals(noon.getUniteId().getId(), w.getUniteId().getId());
        assertEquals(noon.getAlarmTime(), w.getAlarmTime());
        assertEquals(noon.getExpirationTime(), w.getExpirationTime());
        assertTrue(w.isAlarming());
        assertEquals("noon", w.getMessage());

        noon.flush();
        morning.flush();
        assertEquals(2, service.getPendingAlarms().size());
        // Morning is expected first; both its alarm time and its expiration are earlier than
        // noon's.
        assertEquals(morning.getUniteId().getId(), ((OrderAlarm) service.getPendingAlarms().get(0)).getUniteId().getId());

        OrderAlarm due = service.createAlarm(at(1, 12, 0), "due");
        // Created for tomorrow, then moved into the past so it is due now, since createAlarm would
        // refuse a past time.
        due.setAlarmTime(at(-1, 12, 0));
        due.setAlarming(true);
        due.flush();
        // Same past alarm time, but alarming is left as created, so only the flag separates it
        // from due.
        OrderAlarm off = service.createAlarm(at(1, 13, 0), "off");
        off.setAlarmTime(at(-1, 12, 0));
        off.flush();
        // Morning and noon are still in the future and off is not alarming, so only due is listed.
        List dueList = service.getDueAlarms();
        assertEquals(1, dueList.size());
        assertEquals("due", ((OrderAlarm) dueList.get(0)).getMessage());

        // The stored row must keep the alarming flag that was set before the flush.
        OrderAlarm r = (OrderAlarm) readRow(OrderAlarm.class, "message='noon'");
        assertEquals(noon.getAlarmTime(), r.getAlarmTime());
        assertEquals(noon.getExpirationTime(), r.getExpirationTime());
        assertTrue(r.isAlarming());
    }
}
