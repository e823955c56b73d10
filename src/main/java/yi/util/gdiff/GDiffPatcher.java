package yi.util.gdiff;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Applies a patch in the GDIFF format (W3C note "Generic Diff Format Specification", 1997) to a file:
 * the self-update merges the installed APK with a downloaded patch into the new APK.
 *
 * A GDIFF file is the magic 0xD1FFD1FF, the version byte 4, then commands, each a byte:
 * 0 ends the file; 1..246 append that many following bytes; 247 and 248 append the number of bytes
 * given by a following ushort or int; 249..255 copy from the source file at a position (ushort, int or long)
 * a length (ubyte, ushort or int): 249 ushort/ubyte, 250 ushort/ushort, 251 ushort/int, 252 int/ubyte,
 * 253 int/ushort, 254 int/int, 255 long/int. All numbers are big-endian.
 */
public class GDiffPatcher {

	private static final int MAGIC = 0xD1FFD1FF;
	private static final int VERSION = 4;

	private static final int EOF = 0;
	private static final int DATA_MAX = 246;
	private static final int DATA_USHORT = 247;
	private static final int DATA_INT = 248;
	private static final int COPY_USHORT_UBYTE = 249;
	private static final int COPY_USHORT_USHORT = 250;
	private static final int COPY_USHORT_INT = 251;
	private static final int COPY_INT_UBYTE = 252;
	private static final int COPY_INT_USHORT = 253;
	private static final int COPY_INT_INT = 254;
	private static final int COPY_LONG_INT = 255;

	private static final int BUFFER_SIZE = 8192;

	public GDiffPatcher() {
	}

	/**
	 * Writes to output the file the patch makes from source.
	 * @throws IOException when a file can't be read or written, or the patch is not a valid GDIFF
	 *         patch for that source
	 */
	public void patch(File source, File patch, File output) throws IOException {
		RandomAccessFile src = new RandomAccessFile(source, "r");
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(
					new FileInputStream(patch), BUFFER_SIZE));
			try {
				OutputStream out = new BufferedOutputStream(new FileOutputStream(output), BUFFER_SIZE);
				try {
					patch(src, in, out);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} finally {
			src.close();
		}
	}

	private void patch(RandomAccessFile src, DataInputStream in, OutputStream out) throws IOException {
		if (in.readInt() != MAGIC) {
			throw new IOException("not a GDIFF patch: bad magic number");
		}
		int version = in.readUnsignedByte();
		if (version != VERSION) {
			throw new IOException("unsupported GDIFF version " + version);
		}
		byte[] buf = new byte[BUFFER_SIZE];
		while (true) {
			int command = in.readUnsignedByte();
			if (command == EOF) {
				return;
			}
			if (command <= DATA_MAX) {
				append(in, out, command, buf);
				continue;
			}
			switch (command) {
			case DATA_USHORT:
				append(in, out, in.readUnsignedShort(), buf);
				break;
			case DATA_INT:
				append(in, out, in.readInt(), buf);
				break;
			case COPY_USHORT_UBYTE:
				copy(src, out, in.readUnsignedShort(), in.readUnsignedByte(), buf);
				break;
			case COPY_USHORT_USHORT:
				copy(src, out, in.readUnsignedShort(), in.readUnsignedShort(), buf);
				break;
			case COPY_USHORT_INT:
				copy(src, out, in.readUnsignedShort(), in.readInt(), buf);
				break;
			case COPY_INT_UBYTE:
				copy(src, out, in.readInt(), in.readUnsignedByte(), buf);
				break;
			case COPY_INT_USHORT:
				copy(src, out, in.readInt(), in.readUnsignedShort(), buf);
				break;
			case COPY_INT_INT:
				copy(src, out, in.readInt(), in.readInt(), buf);
				break;
			case COPY_LONG_INT:
				copy(src, out, in.readLong(), in.readInt(), buf);
				break;
			default:
				throw new IOException("bad GDIFF command " + command);
			}
		}
	}

	/** DATA: the next length bytes of the patch go to the output. */
	private void append(DataInputStream in, OutputStream out, int length, byte[] buf) throws IOException {
		if (length < 0) {
			throw new IOException("bad GDIFF data length " + length);
		}
		while (length > 0) {
			int n = Math.min(length, buf.length);
			in.readFully(buf, 0, n);
			out.write(buf, 0, n);
			length -= n;
		}
	}

	/** COPY: length bytes of the source from offset go to the output. */
	private void copy(RandomAccessFile src, OutputStream out, long offset, int length, byte[] buf)
			throws IOException {
		if (offset < 0 || length < 0 || offset + length > src.length()) {
			throw new IOException("bad GDIFF copy of " + length + " bytes at " + offset
					+ " from a source of " + src.length() + " bytes");
		}
		src.seek(offset);
		while (length > 0) {
			int n = Math.min(length, buf.length);
			src.readFully(buf, 0, n);
			out.write(buf, 0, n);
			length -= n;
		}
	}
}
