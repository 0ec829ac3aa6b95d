package com.norsato.tern.cache;

import java.util.concurrent.Executor;

/**
 * Executor under its own type name. It adds no methods.
 */
public interface TaskExecutor2 extends Executor {
}
