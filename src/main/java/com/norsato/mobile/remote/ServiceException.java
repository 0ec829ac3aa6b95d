/*
 * A RemoteException that carries only a message, so code that catches RemoteException or
 * IOException also catches this subclass.
 */
package com.norsato.mobile.remote;

/**
 * Thrown by HttpTransport for an HTTP reply the service should not give (1xx, 5xx, bad redirect).
 */
public class ServiceException extends RemoteException {
    public ServiceException(String message) {
        super(message);
    }
}
