/*
 * Write-only TernMapper that turns a Request into a record, writing "_id" and "_method" and then
 * one field per Param in array order. read and getColumns return null, so it cannot decode.
 */
package com.norsato.mobile.remote;

import com.norsato.tern.TernRecord;
import com.norsato.tern.TernMapper;
import com.norsato.tern.TernObject;
import com.norsato.tern.TernValue;

final class RequestEncoder implements TernMapper {
    @Override
    public final TernObject getColumns() {
        return null;
    }

    @Override
    public final Object read(TernRecord access) {
        return null;
    }

    @Override
    public final void write(Object obj, TernRecord access) {
        final Request rpc = (Request) obj;

        access.setField("_id", TernValue.ofInt(rpc.id));
        access.setField("_method", TernValue.ofString(rpc.method));

        for (int i = 0; i < rpc.params.length; i++) {
            Param p = rpc.params[i];
            access.setField(p.name, new TernValue(p.value));
        }
    }
}
