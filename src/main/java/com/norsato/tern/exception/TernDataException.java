/*
 * Unchecked Tern exception for data errors, carrying only a message.
 */
package com.norsato.tern.exception;

/**
 * 数据异常。
 *
 */
public final class TernDataException extends TernException {

	public TernDataException(String msg) {
		super(msg);
	}

}
