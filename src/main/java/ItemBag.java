/*
 * Keeps a slot-based item inventory in parallel arrays. Each used slot holds an item id, a stack
 * amount and an optional array of extra shorts whose length comes from MapAccess column 6.
 * addItems tops up partial stacks of the same id before appending new slots, using MapAccess
 * column 5 as the stack limit. Grid lookups turn a column and row into a slot through the
 * inherited SlotTable index map. save and load store the used slots as one little-endian record in
 * the store named "bag0". The constructor calls clear and then allocates the arrays; nothing else
 * in this class allocates them.
 */
import javax.microedition.rms.RecordStoreException;

public final class ItemBag extends SlotTable {
	/**
	 * Cap on used slots, and also the length of the ids, amounts and extras arrays.
	 */
	private short maxSlots = 130;
	/**
	 * Number of used slots. Slots 0 to count-1 are packed with no gaps.
	 */
	private short count;
	private short[] ids;
	private short[] amounts;
	private short[][] extras;
	/**
	 * Sized by slotLimit and filled with -1 by the constructor.
	 */
	private short[] reserved;
	private byte slotLimit = 1;

	/**
	 * Written as the first four bytes of the record and overwritten by load.
	 */
	private static int version;

	/**
	 * Returns the item type of the id stored in a slot.
	 */
	final int typeAt(int slot) {
		return MapAccess.getMapValue(ids[slot], 0);
	}

	/**
	 * Returns the number of used slots, not maxSlots.
	 */
	final int capacity() {
		return count;
	}

	/**
	 * Record layout, all little-endian: a 4-byte version, a 2-byte count, then for each slot a
	 * 2-byte id, a 2-byte amount, a 1-byte extra count and that many 2-byte extras. Size is 6
	 * bytes plus 5 per slot plus 2 per extra. For example, two slots where one has 3 extras give 6
	 * + 10 + 6 = 22 bytes. The record name does not depend on n.
	 */
	public final void save(int n) {
		int size = 6 + (count * 5);

		for (int i = 0; i < count; i++) {
			if (extras[i] != null) {
				size += (extras[i].length << 1);
			}
		}
		byte[] data = new byte[size];
		int pos = 0;
		data[pos++] = (byte) version;
		data[pos++] = (byte) (version >> 8);
		data[pos++] = (byte) (version >> 16);
		data[pos++] = (byte) (version >> 24);
		data[pos++] = (byte) count;
		data[pos++] = (byte) (count >> 8);

		for (int j = 0; j < count; j++) {
			data[pos++] = (byte) ids[j];
			data[pos++] = (byte) (ids[j] >> 8);
			data[pos++] = (byte) amounts[j];
			data[pos++] = (byte) (amounts[j] >> 8);

			if (extras[j] != null) {
				// One byte holds the extras length, and load reads it back as a signed byte.
				data[pos++] = (byte) extras[j].length;

				for (int k = 0; k < extras[j].length; k++) {
					data[pos++] = (byte) extras[j][k];
					data[pos++] = (byte) (extras[j][k] >> 8);
				}
			} else {
				data[pos++] = 0;
			}
		}
		// writeRecord swallows store errors, so save reports no failure.
		RecordStoreIO.writeRecord(
				new StringBuffer().append("bag").append(0).toString(), data, size);
	}

	/**
	 * Reads the layout written by save. Slots without extras are left with none.
	 */
	public final void load(int n) throws RecordStoreException {
		byte[] record = RecordStoreIO.readRecord(new StringBuffer().append("bag")
				.append(0).toString());
		int pos = 0;

		// Reads the fields in the same order save wrote them. The ids, amounts and extras arrays
		// must already exist, and the stored count must not exceed maxSlots. A missing "bag0"
		// store throws before any field changes.
		version = ByteUtil.bytesToInt(record[pos++], record[pos++],
				record[pos++], record[pos++], false);

		count = ByteUtil.bytesToShort(record[pos++], record[pos++], false);

		for (int i = 0; i < count; i++) {
			ids[i] = ByteUtil.bytesToShort(record[pos++], record[pos++], false);
			amounts[i] = ByteUtil.bytesToShort(record[pos++], record[pos++], false);

			byte extraCount;
			// An extra count of zero or below clears the slot's extras.
			if ((extraCount = record[pos++]) > 0) {

				if (extras[i] != null) {
					extras[i] = null;
				}
				extras[i] = new short[extraCount];

				for (int j = 0; j < extraCount; j++) {
					extras[i][j] = ByteUtil.bytesToShort(record[pos++],
							record[pos++], false);
				}
			} else {
				extras[i] = null;
			}
		}
	}

	/**
	 * columns and rows are not used here, and the bag always gets maxSlots slots. clear runs
	 * first, then fresh arrays are made, and -1 is passed to setMapKind.
	 */
	public ItemBag(int columns, int rows) {
		reserved = new short[slotLimit];

		clear();
		ids = new short[maxSlots];
		amounts = new short[maxSlots];
		extras = new short[maxSlots][];

		for (int i = 0; i < slotLimit; i++) {
			reserved[i] = -1;
		}
		count = 0;
		setMapKind(-1);
	}

	/**
	 * Drops the item arrays and the inherited indexMap, and sets mappedLength to 0 and mapKind to
	 * -1. After this, item access needs the arrays to be allocated again.
	 */
	public final void clear() {
		if (ids != null) {
			ids = null;
		}

		if (amounts != null) {
			amounts = null;
		}

		if (extras != null) {
			for (int i = 0; i < extras.length; i++) {
				if (extras[i] != null) {
					extras[i] = null;
				}
			}
			extras = null;
		}

		if (indexMap != null) {
			indexMap = null;
		}
		mappedLength = 0;
		mapKind = -1;
	}

	public final int getCurrent() {
		return maxSize();
	}

	/**
	 * The cell index is column + row * itemSize, passed through mapIndex. A result outside 0 to
	 * count-1 gives -1.
	 */
	public final int getItemId(int column, int row) {
		int slot = mapIndex(column + row * itemSize);

		if (slot >= 0 && slot < count) {
			return ids[slot];
		}
		return -1;
	}

	public final int getItemAmount(int column, int row) {
		int slot = mapIndex(column + row * itemSize);

		if (slot >= 0 && slot < count) {
			return amounts[slot];
		}
		return -1;
	}

	/**
	 * Writes into the next free slot without a bounds check, so callers must already have
	 * confirmed that count is below maxSlots. An item whose MapAccess column 6 is positive gets a
	 * zeroed extras array of that length.
	 */
	private void append(int itemId, int amount) {
		short slot = count;
		ids[slot] = (short) itemId;
		amounts[slot] = (short) amount;

		if (MapAccess.getMapValue(itemId, 6) > 0) {
			extras[slot] = null;
			extras[slot] = new short[MapAccess.getMapValue(itemId, 6)];
		}
		count += 1;
	}

	/**
	 * Adds one unit of itemId: stackable is 1, and quantity does not change the amount. The first
	 * block picks a status: 0 means no room, 1 means a new slot is needed, 2 means an existing
	 * partial stack has room. Example with stack limit 10 and a slot holding 7: remaining becomes
	 * 1 - 3 = -2, the status is 2, and the second loop raises that slot to 8.
	 */
	public final boolean addItems(int itemId, int quantity) {
		byte stackable = 1;
		int remaining = stackable;

		int addStatus;
		check: {
			if (MapAccess.getMapValue(itemId, 5) > 1) {
				for (int i = 0; i < this.count; i++) {
					if (ids[i] == itemId
							&& MapAccess.getMapValue(itemId, 5) > amounts[i]) {
						remaining -= MapAccess.getMapValue(itemId, 5)
								- amounts[i];
					}

					if (remaining <= 0) {
						addStatus = 2;
						break check;
					}
				}
			}

			// Reached when the limit is 1 or when no partial stack absorbed the unit. A bag with
			// every slot in use refuses the item.
			if (this.count >= maxSlots) {
				addStatus = 0;
			} else {

				// slotsNeeded is remaining rounded up to whole stacks. With one pending unit and a
				// positive limit it is 1.
				int slotsNeeded = remaining / MapAccess.getMapValue(itemId, 5);

				if (remaining % MapAccess.getMapValue(itemId, 5) != 0) {
					slotsNeeded++;
				}

				if (this.count + slotsNeeded > maxSlots) {
					addStatus = 0;
				} else if (remaining == stackable) {
					addStatus = 1;
				} else {
					addStatus = 2;
				}
			}
		}

		if (addStatus == 0) {
			return false;
		}

		int pending = stackable;
		if (addStatus == 2) {

			for (int i = 0; i < this.count; i++) {
				if (ids[i] == itemId
						&& MapAccess.getMapValue(itemId, 5) > amounts[i]) {
					if (amounts[i] + pending <= MapAccess.getMapValue(
							itemId, 5)) {
						amounts[i] = (short) (amounts[i] + pending);
						return true;
					}
					pending -= MapAccess.getMapValue(itemId, 5)
							- amounts[i];
					amounts[i] = (short) MapAccess.getMapValue(itemId, 5);
				}
			}
		}
		// Whatever is still pending after topping up goes into new slots: pending / limit full
		// stacks, then one more slot for the remainder. With limit 1 that is one full stack of 1;
		// with limit 10 it is a single slot holding 1.
		int fullStacks = pending / MapAccess.getMapValue(itemId, 5);

		for (int p = 0; p < fullStacks; p++) {
			append(itemId, MapAccess.getMapValue(itemId, 5));
		}
		int rest;

		if ((rest = pending % MapAccess.getMapValue(itemId, 5)) != 0) {
			append(itemId, rest);
		}
		return true;
	}

	/**
	 * Sums the amounts of every slot holding this id, so split stacks add up.
	 */
	public final int countOf(int itemId) {
		int n = 0;

		for (int i = 0; i < count; i++) {
			if (ids[i] == itemId) {
				n += amounts[i];
			}
		}
		return n;
	}

	/**
	 * Indexes the arrays directly with SlotTable's currentIndex.
	 */
	public final int currentId() {
		return ids[currentIndex()];
	}

	public final int currentAmount() {
		return amounts[currentIndex()];
	}
}
