/*
 * Tests the station store service inside a Robolectric app. Helper factories build entities, and
 * each entity is checked to survive an encode and decode through its mapper. It is then flushed
 * and read back through the service's list methods and by a row query, with every field compared.
 * Input history rules and the built-in district data are checked through the service alone.
 */
package com.norsato.system.impl;

import static org.junit.Assert.*;

import com.norsato.GTGApplication;
import com.norsato.MapperRoundTrip;
import com.norsato.system.District;
import com.norsato.system.InputHistory;
import com.norsato.system.StationMessage;
import com.norsato.system.StationSpread;
import com.norsato.system.StationStore;
import com.norsato.system.Street;
import com.norsato.tern.TernContext;
import com.norsato.tern.cache.StringUtil;

import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StationServiceTest {
    StationService service;
    TernContext ctx;
    /**
     * Fixed instants are parsed once, so stored and expected times compare exactly. The two
     * differ, so a field that ends up with the other one fails an assertion.
     */
    final Date released = StringUtil.parseDate("2026-05-01 08:30:00");
    final Date replied = StringUtil.parseDate("2026-05-02 09:15:00");

    @Before
    public void setUp() {
        GTGApplication app = (GTGApplication) RuntimeEnvironment.getApplication();
        // Fetched by its interface and cast to the implementation, so the helpers can reach its
        // schema field, which new entities are built on.
        service = (StationService) app.getCore().getService(StationStore.class);
        ctx = app.getCore().getMapperRegistry();
    }

    /**
     * Every text field gets a value derived from the id, so entities built here differ field by
     * field; hidden is the one flag the caller chooses.
     */
    private StationSpread spread(String id, boolean hidden) {
        StationSpread s = new StationSpread(service.schema, id);
        s.setSubject("subject " + id);
        s.setContent("content " + id);
        s.setTitle("station " + id);
        s.setExpireTime(released);
        s.setPublished(true);
        s.setHidden(hidden);
        s.setTimestamp(replied);
        return s;
    }

    private StationMessage message(String id) {
        StationMessage m = new StationMessage(service.schema, id);
        m.setTitle("poster:" + id);
        m.setContent("question " + id);
        m.setAuthor("answer " + id);
        m.setStartTime(released);
        m.setEndTime(replied);
        m.setRead(true);
        m.setExtra("0011");
        m.setTimestamp(released);
        return m;
    }

    /**
     * Compares field by field, and identity through the composed id text, so a failure points at
     * the one field that was lost.
     */
    private static void assertSpread(StationSpread e, StationSpread a) {
        assertEquals(e.getUniteId().getId(), a.getUniteId().getId());
        assertEquals(e.getSubject(), a.getSubject());
        assertEquals(e.getContent(), a.getContent());
        assertEquals(e.getTitle(), a.getTitle());
        assertEquals(e.getExpireTime(), a.getExpireTime());
        assertEquals(e.isPublished(), a.isPublished());
        assertEquals(e.isHidden(), a.isHidden());
        assertEquals(e.getTimestamp(), a.getTimestamp());
    }

    private static void assertMessage(StationMessage e, StationMessage a) {
        assertEquals(e.getUniteId().getId(), a.getUniteId().getId());
        assertEquals(e.getTitle(), a.getTitle());
        assertEquals(e.getContent(), a.getContent());
        assertEquals(e.getAuthor(), a.getAuthor());
        assertEquals(e.getStartTime(), a.getStartTime());
        assertEquals(e.getEndTime(), a.getEndTime());
        assertEquals(e.isRead(), a.isRead());
        assertEquals(e.getExtra(), a.getExtra());
        assertEquals(e.getTimestamp(), a.getTimestamp());
    }

    private Object readRow(Class type, String where) {
        return MapperRoundTrip.readRow(ctx, type, where);
    }

    private Object wire(Object o, Class type) throws Exception {
        // the wire type name must lead back to the same mapper (RpcClient looks results up by it)
        assertSame(ctx.getMapper(type), ctx.findMapper(ctx.getMapper(type).getColumns().getName()));
        return MapperRoundTrip.wire(ctx, o, ctx.getMapper(type));
    }

    @Test
    public void spreadIsStoredAndListedUnlessHidden() throws Exception {
        StationSpread shown = spread("s1", false);
        // Checked before flush, so the wire form is tested on the entity as built rather than as
        // reloaded.
        assertSpread(shown, (StationSpread) wire(shown, StationSpread.class));
        shown.flush();
        // The hidden spread is stored too, so a list of one shows that listSpreads leaves it out,
        // not that it was never saved.
        spread("s2", true).flush();

        List listed = service.listSpreads();
        assertEquals(1, listed.size());
        assertSpread(shown, (StationSpread) listed.get(0));
        // The row matching invisible=0 is expected to be the shown spread, so the hidden flag is
        // stored as 0 for false.
        assertSpread(shown, (StationSpread) readRow(StationSpread.class, "invisible=0"));
    }

    @Test
    public void messageIsStoredAndReadBack() throws Exception {
        StationMessage m = message("m1");
        assertMessage(m, (StationMessage) wire(m, StationMessage.class));
        m.flush();
        assertMessage(m, (StationMessage) service.listLocalMessages().get(0));
        assertMessage(m, (StationMessage) readRow(StationMessage.class, "1=1"));
    }

    @Test
    public void inputHistoryKeepsOneEntryPerValueAndFiltersByType() {
        service.saveInputHistory("13800000000", 2);
        // Saving the same value and type twice must still leave a single entry.
        service.saveInputHistory("13800000000", 2);
        // Six distinct values of type 3 list as five, so a type keeps at most five entries, and
        // none of them appear in the type 2 list.
        for (int i = 0; i < 6; i++) service.saveInputHistory("name" + i, 3);

        List phones = service.listInputHistories(2);
        assertEquals(1, phones.size());
        assertEquals("13800000000", ((InputHistory) phones.get(0)).getValue());
        assertEquals(5, service.listInputHistories(3).size());
    }

    @Test
    public void builtInDistrictsAreParsedWithTheirStreets() {
        // The districts come from data built into the app, not from anything this test stored.
        List districts = service.listDistricts();
        assertEquals(10, districts.size());
        District first = (District) districts.get(0);
        assertEquals("越秀区", first.getName());
        assertEquals(1, first.getCode());
        assertEquals(22, first.getStreets().size());
        Street street = (Street) first.getStreets().get(1);
        assertEquals("广卫街道", street.getName());
        assertEquals(2, street.getCode());
    }
}
