/*
 * An IOException subclass that carries only a message, so callers that catch IOException also
 * catch it.
 */
package com.norsato.mobile.remote;

import java.io.IOException;

/**
 * A failure reported by the remote side; RemoteErrorHandler shows it as "server busy".
 */
public class RemoteException extends IOException {
    public RemoteException(String message) {
        super(message);
    }
}
