/*
 * Answers plan queries through the app's remote service and registers the mappers that read
 * PlanSet and PlanItem results. query joins each range and station with a space, calls the remote
 * "zuoche" operation with start and dest parameters, and returns the PlanSet result, or null on
 * failure. Building the source creates the TypeRegistry, whose constructor does all the
 * registration. Both mappers only read; their write methods throw.
 */
package com.norsato.route.remote;

import com.norsato.AppManager;
import com.norsato.mobile.remote.Param;
import com.norsato.mobile.remote.Response;
import com.norsato.route.PlanItem;
import com.norsato.route.PlanSet;
import com.norsato.route.PlanSource;
import com.norsato.route.StationName;
import com.norsato.route.spi.PlanTypeRegistry;
import com.norsato.tern.TernType;
import com.norsato.tern.PersistenceEvent;
import com.norsato.tern.TernContext;
import com.norsato.tern.TernEntry;
import com.norsato.tern.TernMapper;
import com.norsato.tern.TernObject;
import com.norsato.tern.TernRecord;
import com.norsato.tern.cache.StringUtil;
import com.norsato.tern.ext.JsonLists;

/**
 * 通过后台服务获取乘车方案的数据源.
 * 
 * 
 */
public final class RemotePlanSource implements PlanSource {

    AppManager app;

    /**
     * Creating this registry is what registers the mappers, and it needs app, so app must be
     * assigned first, as the constructor does.
     */
    TypeRegistry types;

    public RemotePlanSource(AppManager app) {
        this.app = app;
        this.types = new TypeRegistry();
    }

    @Override
    public final PlanSet query(String startRange, String destRange, String start, String dest) {
        String leftParam;
        // With startRange "A" and start "B" the parameter is "A B"; when StringUtil.isEmpty
        // reports the range as empty, only the station is sent.
        if (!StringUtil.isEmpty(startRange)) {
            leftParam = startRange + " " + start;
        } else {
            leftParam = start;
        }
        String rightParam;
        if (!StringUtil.isEmpty(destRange)) {
            rightParam = destRange + " " + dest;
        } else {
            rightParam = dest;
        }
        Response r = app.getRemoteService().call("zuoche", Param.of("start", leftParam), Param.of("dest", rightParam));
        if (r.isSuccess()) {
            // The cast throws ClassCastException if the remote result is some other type.
            return (PlanSet) r.getResult();
        } else {
            return null;
        }
    }

    /**
     * An inner class, so that it can reach app's mapper registry. The set mapper is registered
     * under both the PlanSet class and the name "PlanSet".
     */
    final class TypeRegistry implements PlanTypeRegistry {
        TypeRegistry() {
            PlanSetType setType = new PlanSetType();
            PlanItemType itemType = new PlanItemType();
            TernContext context = app.getMapperRegistry();
            context.register(setType, PlanSet.class);
            context.register(setType, "PlanSet");
            context.register(itemType, PlanItem.class);
        }

        @Override
        public final PersistenceEvent getPersistence(Class aClass) {
            // Returns null for every class.
            return null;
        }
    }

    final class PlanSetType implements TernMapper {

        @Override
        public final Object read(TernRecord record) {
            PlanSet set = new PlanSet();
            set.setStart(new StationName(record.getField("start").getString()));
            set.setDest(new StationName(record.getField("dest").getString()));
            // The plans field is text parsed as a JSON list, using the PlanItem mapper looked up
            // from the registry at read time.
            set.setPlans(JsonLists.parse(record.getField("plans").getString(),
                    app.getMapperRegistry().getMapper(PlanItem.class)));
            // A null or empty array leaves the candidate list unset and the state unchanged.
            set.setStarts(record.getField("starts").toStringArray());
            set.setDests(record.getField("dests").toStringArray());
            // Only the exact value 1 counts as obscured.
            set.setObscured(record.getField("obscured").getInt() == 1);
            return set;
        }

        @Override
        public final void write(Object bean, TernRecord record) {
            throw new UnsupportedOperationException();
        }

        @Override
        public final TernObject getColumns() {
            // Names the fields that read expects. plans, starts and dests are declared as STRING,
            // and obscured as INT.
            return TernObject.of(PlanSet.class,
                    TernEntry.of(TernType.STRING, "start"),
                    TernEntry.of(TernType.STRING, "dest"),
                    TernEntry.of(TernType.STRING, "plans"),
                    TernEntry.of(TernType.STRING, "starts"),
                    TernEntry.of(TernType.STRING, "dests"),
                    TernEntry.of(TernType.INT, "obscured")
            );
        }
    }

    final class PlanItemType implements TernMapper {

        @Override
        public final Object read(TernRecord record) {
            PlanItem item = new PlanItem();
            item.setCaption(record.getField("caption").getString());
            item.setTime(record.getField("time").getInt());
            item.setFare(record.getField("fare").getInt());
            return item;
        }

        @Override
        public final void write(Object bean, TernRecord record) {
            throw new UnsupportedOperationException();
        }

        @Override
        public final TernObject getColumns() {
            // Declares the three fields that the read method above takes from a record.
            return TernObject.of(PlanItem.class,
                    TernEntry.of(TernType.STRING, "caption"),
                    TernEntry.of(TernType.INT, "time"),
                    TernEntry.of(TernType.INT, "fare")
            );
        }

    }

}
