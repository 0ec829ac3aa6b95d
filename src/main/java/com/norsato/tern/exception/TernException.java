/*
 * Abstract unchecked base for Tern exceptions; subclasses pass their message up to
 * RuntimeException.
 */
package com.norsato.tern.exception;

/**
 * Tern框架的异常基类
 *
 */
public abstract class TernException extends RuntimeException {

	public TernException(String msg) {
		super(msg);
	}

}
