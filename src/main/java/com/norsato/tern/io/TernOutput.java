/*
 * Writes tokens for PackedObject, one typed token per call; the reader must ask for the same types
 * in the same order.
 */
package com.norsato.tern.io;

import com.norsato.tern.TernObject;

import java.io.IOException;
import java.util.Date;

/**
 * Writes tern tokens.
 */
public interface TernOutput {
	void writeShort(short value) throws IOException;

	void write(int value) throws IOException;

	/**
	 * PackedObject passes null here to write the N marker, both for null doubles and for null
	 * tagged values.
	 */
	void write(String value) throws IOException;

	/**
	 * PackedObject passes the array's length, or 0 together with a null array.
	 */
	void writeBytes(byte[] bs, int len) throws IOException;

	void writeObject(TernObject value) throws IOException;

	void writeDate(Date value) throws IOException;

	void writeLong(long value) throws IOException;

	void writeDouble(double value) throws IOException;
}
