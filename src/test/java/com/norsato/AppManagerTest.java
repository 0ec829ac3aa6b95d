/*
 * Checks that the application's single AppManager builds its services and their wire mappers, and
 * that a system configuration value can be saved under a key and then replaced.
 */
package com.norsato;

import static org.junit.Assert.*;

import com.norsato.route.PlanSource;
import com.norsato.route.remote.RemotePlanSource;
import com.norsato.system.StationStore;
import com.norsato.system.impl.StationService;
import com.norsato.ticket.TicketService;
import com.norsato.ticket.remote.RemoteTicketService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {

    private AppManager core() {
        return ((GTGApplication) RuntimeEnvironment.getApplication()).getCore();
    }

    @Test
    public void createsAndRegistersTheThreeServices() {
        AppManager core = core();
        // The core is created once per application and handed back on every call.
        assertSame(core, core());
        assertTrue(core.getService(StationStore.class) instanceof StationService);
        assertTrue(core.getService(TicketService.class) instanceof RemoteTicketService);
        assertTrue(core.getService(PlanSource.class) instanceof RemotePlanSource);
        // looked up by interface only
        assertNull(core.getService(StationService.class));
        // the services' wire types are registered by name for RpcClient
        assertNotNull(core.getMapperRegistry().findMapper("StationSpread"));
        assertNotNull(core.getMapperRegistry().findMapper("VerifyImage"));
        assertNotNull(core.getMapperRegistry().findMapper("PlanSet"));
    }

    @Test
    public void sysConfigIsInsertedThenUpdated() {
        AppManager core = core();
        // A fresh database has no row for this key.
        assertNull(core.loadSysConfig("install_time"));
        core.saveSysConfig("install_time", "a");
        // The second save must replace the first, so the load below sees the latest value.
        core.saveSysConfig("install_time", "b");
        SysConfigRecord r = core.loadSysConfig("install_time");
        assertEquals("b", r.value);
        // Saving also stamps lastUpdate.
        assertNotNull(r.lastUpdate);
    }
}
