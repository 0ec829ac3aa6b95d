/*
 * One RPC call, holding an id that the response echoes, a method name, its params, and flags read
 * by the bit tests below.
 */
package com.norsato.mobile.remote;

/**
 * 远程请求。POJO。
 */
public class Request {
    public final int id;
    public final String method;
    public final Param[] params;
    int flags;

    public Request(int id, String method, Param... params) {
        this.id = id;
        this.method = method;
        this.params = params;
    }

    /**
     * A set bit makes the matching test false. poll sets flags 3, so showsErrors and logsErrors
     * are false while showsAuthError stays true.
     */
    public final boolean showsErrors() {
        return 2 != (flags & 2);
    }

    public final boolean showsAuthError() {
        return 4 != (flags & 4);
    }

    public final boolean logsErrors() {
        return 1 != (flags & 1);
    }
}
