/**
 * Static helpers that build signed 16-bit and 32-bit values from separate bytes in either byte
 * order. Each byte is masked with 0xFF so its sign bit does not spread into higher bits.
 * unsignedByte maps a negative byte into 128 to 255, so -1 becomes 255.
 */
public final class ByteUtil {
	public static short bytesToShort(byte b0, byte b1, boolean bigEndian) {
		short n;
		if (bigEndian) {
			n = (short) ((b1 & 0xFF) | ((b0 & 0xFF) << 8));
		} else {
			n = (short) ((b0 & 0xFF) | ((b1 & 0xFF) << 8));
		}
		return n;
	}

	public static int bytesToInt(byte b0, byte b1, byte b2, byte b3, boolean bigEndian) {
		int n;
		if (bigEndian) {
			n = (b3 & 0xFF) | ((b2 & 0xFF) << 8) | (((b1 & 0xFF) | ((b0 & 0xFF) << 8)) << 16);
		} else {
			n = (b0 & 0xFF) | ((b1 & 0xFF) << 8) | (((b2 & 0xFF) | ((b3 & 0xFF) << 8)) << 16);
		}
		return n;
	}

	public static int unsignedByte(byte b) {
		int n = b;
		if (b < 0)
			n = b + 256;
		return n;
	}
}
