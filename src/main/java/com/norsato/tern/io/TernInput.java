/*
 * Reads tokens in the order the writer wrote them, one typed read per token, as TernDecoder pulls
 * them.
 */
package com.norsato.tern.io;

import com.norsato.tern.TernObject;

import java.io.IOException;
import java.util.Date;

/**
 * Reads the tokens that {@link TernOutput} writes.
 */
public interface TernInput {
	byte[] readBytes() throws IOException;

	short readShort() throws IOException;

	int readInt() throws IOException;

	/**
	 * Gives null for the N marker, which the decoder treats as a null value or a null tag.
	 */
	String readString() throws IOException;

	/**
	 * Gives null at the end of the descriptor list, which ends the decoder's descriptor loop.
	 */
	TernObject readObject() throws IOException;

	Date readDate() throws IOException;

	double readDouble() throws IOException;

	long readLong() throws IOException;
}
