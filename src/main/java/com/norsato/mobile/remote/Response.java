/*
 * Result of one RPC, holding the request id, a status where only 0 means success, and the decoded
 * result or, for local failures, the exception text.
 */
package com.norsato.mobile.remote;

/**
 * 远程响应结果。POJO。
 */
public class Response {
    public final int id;
    public final int status;
    public final Object result;

    public Response(int id, int status, Object result) {
        this.id = id;
        this.status = status;
        this.result = result;
    }

    public final boolean isSuccess() {
        return status == 0;
    }

    public final Object getResult() {
        return result;
    }
}
