/*
 * Wraps a stream with a three-byte pushback buffer, so skipBOM can read ahead exactly the length
 * of a UTF-8 BOM and return the bytes when they are not one.
 */
package com.ibm.storage.vmcli.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Input stream that can skip a leading UTF-8 byte order mark.
 */
public class VmcliInputStream extends PushbackInputStream {

	public VmcliInputStream(InputStream in) {
		super(in, 3);
	}

	/**
	 * Drops a UTF-8 BOM (EF BB BF) at the current position; other bytes stay unread.
	 * 
	 * @return this stream
	 */
	public VmcliInputStream skipBOM() throws IOException {
		byte[] b = new byte[3];
		// readNBytes returns fewer than 3 only at end of stream; a two-byte input gives n=2, and
		// both bytes are pushed back.
		int n = readNBytes(b, 0, 3);
		if (n == 3 && (b[0] & 0xFF) == 0xEF && (b[1] & 0xFF) == 0xBB && (b[2] & 0xFF) == 0xBF) {
			return this;
		}
		if (n > 0) {
			unread(b, 0, n);
		}
		return this;
	}
}
