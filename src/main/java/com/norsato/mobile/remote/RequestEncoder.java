package com.norsato.mobile.remote;

import com.norsato.tern.TernAccess;
import com.norsato.tern.TernMapper;
import com.norsato.tern.TernObject;
import com.norsato.tern.TernValue;

/**
 * Write-only. read returns null.
 */
final class RequestEncoder implements TernMapper {
    @Override
    public final TernObject getTernType() {
        return null;
    }

    @Override
    public final Object read(TernAccess access) {
        return null;
    }

    @Override
    public final void write(Object obj, TernAccess access) {
        final Request rpc = (Request) obj;

        // Fixed keys go first, then each Param is stored under its own name. With no Param
        // arguments only these two are written.
        access.put("_id", TernValue.ofInt(rpc.id));
        access.put("_method", TernValue.ofString(rpc.method));

        for (int i = 0; i < rpc.params.length; i++) {
            Param p = rpc.params[i];
            access.put(p.name, new TernValue(p.value));
        }
    }
}
