/*
 * Wraps the MIDP record store. readRecord and writeRecord move a whole byte array as record 1 of a
 * named store. A small cursor API reads or writes shorts and bytes in a static buffer. The cursor
 * API needs openForRead or openForWrite first and close last; close writes the buffer back only in
 * write mode. All state is static, so only one buffer is open at a time.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStoreIO
{
	private static int position;
	private static byte[] buffer;
	private static String storeName;
	/**
	 * Set to 1 by openForRead and 2 by openForWrite; close leaves it unchanged.
	 */
	private static byte mode;

	/**
	 * Returns false when the store is missing, leaving buffer null.
	 */
	public static boolean openForRead(String name) {
		if (buffer != null)
			buffer = null;
		mode = 1;
		storeName = name;
		position = 0;
		try {
			buffer = readRecord(storeName);
			return true;
		} catch (RecordStoreException ex) {
			return false;
		}
	}

	public static void openForWrite(String name, int size) {
		if (buffer != null)
			buffer = null;
		mode = 2;
		storeName = name;
		System.gc();
		buffer = new byte[size];
		position = 0;
	}

	public static void close() {
		if (mode == 2) {
			writeRecord(storeName, buffer, buffer.length);
		}
		buffer = null;
		storeName = null;
		position = 0;
		System.gc();
	}

	/**
	 * Shorts are little-endian, matching writeShort and ItemBag's record layout.
	 */
	public static short readShort() {
		return ByteUtil.bytesToShort(
				buffer[position++],
				buffer[position++], false);
	}

	public static byte readByte() {
		return buffer[position++];
	}

	public static void writeShort(int n) {
		buffer[position++] = ((byte) n);
		buffer[position++] = ((byte) (n >> 8));
	}

	public static void writeByte(int n) {
		buffer[position++] = ((byte) n);
	}

	/**
	 * Always returns record 1; throws if the store does not exist. The store is closed again
	 * whether or not the record is read.
	 */
	public static byte[] readRecord(String recordName)
			throws RecordStoreException {
		RecordStore recordStore = RecordStore.openRecordStore(recordName, false);
		try {
			return recordStore.getRecord(1);
		} finally {
			recordStore.closeRecordStore();
		}
	}

	/**
	 * An empty store gets record 1 added first, and setRecord then writes the same data again.
	 * Failures are swallowed, so callers learn nothing.
	 */
	public static void writeRecord(String recordName, byte[] data, int length) {
		try {
			RecordStore recordStore = RecordStore.openRecordStore(recordName, true);
			try {
				if (recordStore.getNumRecords() == 0) {
					recordStore.addRecord(data, 0, length);
				}
				recordStore.setRecord(1, data, 0, length);
			} finally {
				recordStore.closeRecordStore();
			}
		} catch (RecordStoreException e) {
		}
	}
}
