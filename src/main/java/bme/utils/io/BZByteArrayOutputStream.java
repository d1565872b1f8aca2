package bme.utils.io;

import java.io.ByteArrayOutputStream;

/**
 * In-memory stream for packages and downloads.
 */
public class BZByteArrayOutputStream extends ByteArrayOutputStream {

	public BZByteArrayOutputStream() {
		super();
	}

}
