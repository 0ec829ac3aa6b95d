/*
 * Immutable name and value pair for one RPC argument; RequestEncoder writes each one as a field
 * called name.
 */
package com.norsato.mobile.remote;

/**
 * 远程调用参数。POJO。
 */
public final class Param {
    public final String name;
    public final Object value;

    private Param(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public static Param of(String name, Object value) {
        return new Param(name, value);
    }
}
