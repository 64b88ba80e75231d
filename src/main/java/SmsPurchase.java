/*
 * Runs in-game purchases that are paid by text message. initialize reads an item list resource and
 * a price table for the phone model, restores per-item progress and the spending total from the
 * PaymentDB store, and picks a message code through ItemCatalog. A caller chooses an item with
 * select and then runs this object as a Runnable. Each run sends one SMS and advances state, so an
 * item whose base price exceeds one message's price takes several runs. Sending stops once
 * totalSpent reaches a nonzero spendingLimit.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsPurchase implements Runnable
{
	/**
	 * Matched case-insensitively against price-table entries, and replaced by a fixed fallback
	 * model string when none match.
	 */
	String phoneModel;
	String[] itemNames;
	/**
	 * Total price per item. getUnitCount divides it by the SMS price to get the number of messages
	 * the item needs.
	 */
	byte[]   basePrices;
	/**
	 * Code byte per item. getSmsPrice looks it up in keyCodes, and run sends it as two digits.
	 */
	byte[]   quantities;
	/**
	 * Messages already sent toward each item, kept in record 1 of PaymentDB as one decimal digit
	 * per item.
	 */
	byte[]   purchaseCounts;
	private String[] messages;
	private String[] labels;
	/**
	 * smsPrices and keyCodes are parallel arrays filled from the price table and indexed by loaded
	 * entry. keyCodes[i] is the code that selects smsPrices[i].
	 */
	private byte[]   smsPrices;
	private byte[]   keyCodes;
	int loadedCount = 0;
	String serviceCode;
	boolean sendSms;
	private int stateIdle = 0;
	private int stateRunning = 1;
	public int stateWaiting = 2;
	public int stateFailed = 3;
	public int stateDone = 4;
	public int stateSkipped = 5;
	/**
	 * run sets state to 100 while it works, then to stateRunning, stateDone or stateFailed.
	 */
	public int state = stateIdle;
	public static int instances = 0;
	public int channel = 0;
	public int selectedIndex = -1;
	/**
	 * Sum of the SMS prices sent so far, stored as a single byte in record 2 of PaymentDB.
	 */
	private int totalSpent = 0;
	int spendingLimit = 0;
	int screenWidth;
	int screenHeight;
	public int selectedSub = -1;
	int cursor = 0;
	private ItemCatalog catalog;
	private String typeCode;
	private String regionCode;
	private String colorCode;
	private String sizeCode;
	private String variant;
	private String[] selection;
	private String description;
	private String portNumber = "122";
	String destination;
	public static MIDlet midlet;
	/**
	 * Maps selectedIndex to the first argument of ItemCatalog.composeMessage in pricing mode 1,
	 * with seven entries.
	 */
	private int[] itemIndexes = { 4, 4, 3, 2, 2, 1, 1 };
	/**
	 * Copied from ItemCatalog in selectItem. Mode 0 uses the description text and a price of 2 for
	 * every table slot. Mode 1 takes prices from basePrices and the message from composeMessage.
	 */
	private int pricingMode = 0;

	/**
	 * Builds the outgoing message text, sends it to the destination's port, then counts one more
	 * SMS toward the item and the spending total. State becomes stateDone once the item's unit
	 * count is reached, stateRunning while more are needed, stateFailed when the send fails.
	 */
	public final void run() {
		// A busy marker outside the named state codes, held while the send is in progress.
		state = 100;
		String itemNumber = new StringBuffer(String.valueOf(selectedIndex + 1)).toString();
		String quantityText = new StringBuffer(String.valueOf(quantities[selectedIndex]))
				.toString();
		// The item number and quantity code are zero-padded to two digits; for example,
		// selectedIndex 4 gives "05".
		if (selectedIndex + 1 < 10)
			itemNumber = new StringBuffer("0").append(itemNumber).toString();
		if (quantities[selectedIndex] < 10)
			quantityText = new StringBuffer("0").append(quantityText).toString();
		// The default message joins the catalog code, port, destination and catalog fields with
		// spaces.
		String message = new StringBuffer(String.valueOf(selection[0])).append(" ")
				.append(portNumber).append(" ").append(destination).append(" Z600 ")
				.append(regionCode).append(" ").append(colorCode).append(" ")
				.append(sizeCode).append(" ").append(typeCode).append(" ")
				.append(variant).append(" ").append(quantityText).append(" ")
				.append(itemNumber).append(" Z600").toString();
		// In pricing mode 1 the catalog composes both the message and the description instead.
		if (pricingMode == 1) {
			System.out.println(new StringBuffer("RecentPayingItem:")
					.append(selectedIndex).toString());
			String[] composed = catalog.composeMessage(itemIndexes[selectedIndex],
					Integer.parseInt(portNumber));
			message = composed[0];
			description = composed[1];
		}
		String payload = description;
		// payload ends up as the message text, not the description.
		payload = message;
		SmsPurchase self = this;
		MessageConnection messageConnection = (MessageConnection) null;
		try {
			// If the spending limit is already met, no message goes out: the item's progress is
			// cleared and state reports done.
			if (self.isLimitReached()) {
				self.purchaseCounts[self.selectedIndex] = 0;
				self.state = self.stateDone;
				return;
			}
			messageConnection = (MessageConnection) Connector.open("sms://" + destination + ":" + portNumber);
			TextMessage sms = (TextMessage) messageConnection.newMessage(MessageConnection.TEXT_MESSAGE);
			sms.setPayloadText(payload);
			messageConnection.send(sms);
			byte[] counts = self.purchaseCounts;
			int index;
			// Each successful send counts one message for the item and adds that item's SMS price
			// to totalSpent.
			counts[index = self.selectedIndex] += 1;
			self.totalSpent += self
					.getSmsPrice(self.selectedIndex);
			// Example: a base price of 6 and an SMS price of 2 give a unit count of 3. The third
			// successful run sets stateDone and resets the count to 0; the first two leave
			// stateRunning.
			if (self.purchaseCounts[self.selectedIndex] >= self
					.getUnitCount(self.selectedIndex)) {
				self.purchaseCounts[self.selectedIndex] = 0;
				self.state = self.stateDone;
			} else
				self.state = self.stateRunning;
			// Progress is saved after every send, so a restart resumes partway through an item.
			self.saveState();
		} catch (SecurityException e) {
			self.state = self.stateFailed;
		} catch (IOException e) {
			self.state = self.stateFailed;
		} finally {
			try {
				if (messageConnection != null)
					((Connection) messageConnection).close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * screenWidth and screenHeight are fixed at 176 by 208 whatever is passed. The items resource
	 * holds a one-byte count, then for each item a length-prefixed UTF-8 name, a base price byte
	 * and a code byte. Read errors are ignored and can leave the arrays partly filled. The price
	 * table, saved progress and catalog choice then load in that order; loadState and selectItem
	 * both need the item arrays, and selectItem also needs the price-table arrays.
	 */
	public final void initialize(MIDlet app, String destination, String phoneModel,
			String itemsFile, String pricesFile, String serviceCode, boolean sendSms,
			int spendingLimit, int channel, int screenWidth, int screenHeight) {
		this.screenWidth = 176;
		this.screenHeight = 208;
		this.phoneModel = phoneModel;
		loadedCount = 0;
		this.spendingLimit = spendingLimit;
		this.channel = channel;
		midlet = app;
		this.destination = destination;
		String code = serviceCode;
		SmsPurchase self = this;
		self.serviceCode = code;
		boolean skipExisting = sendSms;
		SmsPurchase flagHolder = this;
		flagHolder.sendSms = skipExisting;
		String resourceName = itemsFile;
		SmsPurchase loader = this;
		try {
			// The leading slash makes the resource path absolute from the root of the
			// application's resources.
			InputStream stream = (InputStream) new Object().getClass()
					.getResourceAsStream(new StringBuffer("/").append(resourceName).toString());
			byte b;
			int i;
			loader.itemNames = new String[(b = (byte) stream.read())];
			loader.basePrices = new byte[b];
			loader.quantities = new byte[b];
			loader.purchaseCounts = new byte[b];
			for (i = 0; i < b; ++i) {
				loader.itemNames[i] = readUtf(stream);
				loader.basePrices[i] = (byte) stream.read();
				loader.quantities[i] = (byte) stream.read();
				loader.purchaseCounts[i] = 0;
			}
			stream.close();
			System.gc();
		} catch (Exception e) {
		}
		loadPriceTable(pricesFile);
		loadState();
		selectItem();
	}

	/**
	 * Picks the least-used code in row 1 of ItemCatalog's tables, with ties going to the later
	 * index. When every use count is 0 it picks a random code instead. It then raises that code's
	 * use count and copies the catalog fields this class sends.
	 */
	public final void selectItem() {
		ItemCatalog gameItemSelect = new ItemCatalog(midlet);
		catalog = gameItemSelect;
		typeCode = ItemCatalog.typeCode;
		regionCode = ItemCatalog.regionCode;
		colorCode = ItemCatalog.colorCode;
		sizeCode = ItemCatalog.sizeCode;
		variant = ItemCatalog.variant;
		int row = 1;
		ItemCatalog gameItemSelectUtil = null;
		int arrIndex = 0;
		int minCount = 100000;
		boolean allUnused = true;
		int idx = 0;
		while (idx < ItemCatalog.useCounts[row].length) {
			if (ItemCatalog.useCounts[row][idx] <= minCount) {
				arrIndex = idx;
				minCount = ItemCatalog.useCounts[row][idx];
			}
			if (ItemCatalog.useCounts[row][idx] != 0)
				allUnused = false;
			++idx;
		}
		if (allUnused) {
			Random random = new Random();
			arrIndex = Math.abs(random.nextInt()) % 100 % ItemCatalog.codes[row].length;
			System.out.println(new StringBuffer("Random minId :")
					.append(arrIndex).toString());
		}
		int size;
		// Math.abs of Integer.MIN_VALUE stays negative, so the random index can come out below 0;
		// this check resets it to 0.
		if (arrIndex < 0 || arrIndex >= (size = ItemCatalog.codes[row].length))
			arrIndex = 0;
		selection = new String[2];
		selection[0] = ItemCatalog.codes[row][arrIndex];
		selection[1] = ItemCatalog.descriptions[row][arrIndex];
		int n;
		int[] poolArray;
		(poolArray = ItemCatalog.useCounts[n = row])[arrIndex] = poolArray[arrIndex] + 1;
		description = selection[1];
		pricingMode = ItemCatalog.pricingMode;
		// Mode 0 gives every table slot the catalog description as its message and a price of 2.
		if (pricingMode == 0) {
			int i = 0;
			while (i < messages.length) {
				messages[i] = description;
				++i;
			}
			i = 0;
			while (i < smsPrices.length) {
				smsPrices[i] = 2;
				++i;
			}
		} else if (pricingMode == 1) {
			// Mode 1 gives slot i the base price of the item whose code is i + 1; for example, an
			// item with code 3 sets smsPrices[2]. Slots with no such item keep their price-table
			// value.
			int i = 0;
			while (i < smsPrices.length) {
				int j = 0;
				while (j < quantities.length) {
					if (quantities[j] - 1 == i) {
						smsPrices[i] = (byte) basePrices[j];
						System.out
								.println(new StringBuffer(
										"SMS_Price[i]11111111111111111111111111=")
												.append(smsPrices[i]).toString());
					}
					++j;
				}
				++i;
			}
		}
	}

	public final boolean isLimitReached() {
		boolean n = false;
		if (totalSpent >= spendingLimit && spendingLimit != 0)
			n = true;
		return n;
	}

	/**
	 * The table holds a 2-byte little-endian entry count and a slot-count byte, then entries of
	 * model name, code byte, message, label and price byte. Only entries whose model matches
	 * phoneModel are kept, filling slots in order. Every other entry is still read, so the stream
	 * stays aligned. If no entry matches, the file is scanned again with the fallback model.
	 */
	public final void loadPriceTable(String filePath) {
		boolean found = false;
		byte[] header = new byte[2];
		try {
			InputStream stream = (InputStream) new Object().getClass()
					.getResourceAsStream(
							new StringBuffer("/").append(filePath).toString());
			header[0] = (byte) stream.read();
			header[1] = (byte) stream.read();
			short entryCount = (short) (((header[0] & 0xFF) | ((header[1] & 0xFF) << 8)) & 0xFFFF);
			byte slotCount = (byte) stream.read();
			messages = new String[slotCount];
			labels = new String[slotCount];
			smsPrices = new byte[slotCount];
			keyCodes = new byte[slotCount];
			int i = 0;
			while (i < entryCount) {
				String model = readUtf(stream);
				if (model.toLowerCase()
						.equals(phoneModel.toLowerCase())) {
					found = true;
					keyCodes[loadedCount] = (byte) stream.read();
					messages[loadedCount] = readUtf(stream);
					labels[loadedCount] = readUtf(stream);
					smsPrices[loadedCount] = (byte) stream.read();
					// Stops once every slot is filled; later matching entries are ignored.
					if (++loadedCount >= keyCodes.length)
						break;
				} else {
					stream.read();
					readUtf(stream);
					readUtf(stream);
					stream.read();
				}
				++i;
			}
			stream.close();
			if (!found) {
				phoneModel = "N7610";
				stream = (InputStream) new Object().getClass()
						.getResourceAsStream(
								new StringBuffer("/").append(filePath).toString());
				header[0] = (byte) stream.read();
				header[1] = (byte) stream.read();
				entryCount = (short) (((header[0] & 0xFF) | ((header[1] & 0xFF) << 8)) & 0xFFFF);
				// Skips the slot count byte, since the arrays from the first pass are reused.
				stream.read();
				i = 0;
				while (i < entryCount) {
					String model = readUtf(stream);
					if (model.toLowerCase()
							.equals(phoneModel.toLowerCase())) {
						keyCodes[loadedCount] = (byte) stream.read();
						messages[loadedCount] = readUtf(stream);
						labels[loadedCount] = readUtf(stream);
						smsPrices[loadedCount] = (byte) stream.read();
						if (++loadedCount >= keyCodes.length)
							break;
					} else {
						stream.read();
						readUtf(stream);
						readUtf(stream);
						stream.read();
					}
					++i;
				}
				stream.close();
			}
			System.gc();
		} catch (Exception e) {
		}
	}

	/**
	 * Prepares a purchase; run reads selectedIndex, and state becomes stateRunning.
	 */
	public final void select(int index, int subIndex) {
		selectedIndex = index;
		state = stateRunning;
		selectedSub = subIndex;
	}

	/**
	 * Number of messages an item needs: its base price divided by one message's price, rounded
	 * down. A price of 0 throws ArithmeticException.
	 */
	public final int getUnitCount(int index) {
		SmsPurchase self = this;
		int n = index;
		return (basePrices[n]) / (getSmsPrice(index));
	}

	/**
	 * Finds the table slot whose keyCode equals the item's code. Item 0 in pricing mode 1 always
	 * costs 4. Otherwise a code with no matching slot leaves the index at -1, and the array access
	 * throws.
	 */
	public final int getSmsPrice(int index) {
		byte b = (byte) quantities[index];
		SmsPurchase self = this;
		int slot = -1;
		int i = 0;
		while (i < keyCodes.length) {
			if (keyCodes[i] == b) {
				slot = i;
				break;
			}
			++i;
		}
		int priceSlot = slot;
		if (index == 0 && pricingMode == 1)
			return 4;
		else
			return smsPrices[priceSlot];
	}

	/**
	 * Reads a 2-byte little-endian length and then that many bytes as UTF-8, unlike
	 * DataInputStream.readUTF, which reads its length big-endian. Any exception makes it return
	 * null.
	 */
	static String readUtf(InputStream stream) {
		String s = null;
		try {
			byte[] lengthBytes = new byte[2];
			stream.read(lengthBytes);
			short length = (short) ((((lengthBytes[1] & 0xFF) << 8) | (lengthBytes[0] & 0xFF)) & 0xFFFF);
			byte[] data = new byte[length];
			stream.read(data, 0, length);
			s = new String(data, "UTF-8");
		} catch (Exception e) {
		}
		return s;
	}

	/**
	 * On first use, PaymentDB gets record 1 as one '0' character per item and record 2 as a single
	 * zero byte. Each character is read back as its code minus 48, so the digit '3' becomes 3.
	 * Errors are ignored and leave the earlier values in place.
	 */
	final void loadState() {
		try {
			RecordStore recordStore = RecordStore.openRecordStore("PaymentDB", true);
			String text = new String();
			if (recordStore.getNumRecords() == 0) {
				int i = 0;
				while (i < quantities.length) {
					text = new StringBuffer(String.valueOf(text)).append("0")
							.toString();
					++i;
				}
				byte[] bytes;
				int length;
				recordStore
						.addRecord(bytes = text.getBytes(), 0, length = bytes.length);
				recordStore.addRecord(bytes = new byte[1], 0, length = bytes.length);
			}
			recordStore.closeRecordStore();
			recordStore = RecordStore.openRecordStore("PaymentDB", false);
			byte[] record;
			text = null;
			record = recordStore.getRecord(1);
			int i = 0;
			while (i < quantities.length) {
				purchaseCounts[i] = (byte) (record[i] - 48);
				++i;
			}
			record = recordStore.getRecord(2);
			totalSpent = record[0];
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Writes the counts back as decimal text and totalSpent as one byte, in the layout loadState
	 * reads. Nothing is written when the store has no records.
	 */
	private final void saveState() {
		try {
			RecordStore recordStore = RecordStore.openRecordStore("PaymentDB", false);
			String text = new String();
			byte[] bytes;
			int length;
			if (recordStore.getNumRecords() > 0) {
				int i = 0;
				while (i < quantities.length) {
					text = new StringBuffer(String.valueOf(text))
							.append(purchaseCounts[i]).toString();
					++i;
				}
				recordStore.setRecord(1, bytes = text.getBytes(), 0,
						length = bytes.length);
				bytes = new byte[1];
				bytes[0] = (byte) totalSpent;
				recordStore.setRecord(2, bytes, 0,
						length = bytes.length);
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Breaks text into lines of fixed-width characters that fit maxWidth, splitting at a newline
	 * or before the character that would overflow. Lines are drawn at x 10 and 25 pixels apart,
	 * and lines with y below 10 or at or past the screen height are counted but not drawn. Returns
	 * the line count. Example: with charWidth 6 and maxWidth 20, "ABCDEFG" becomes "ABC", "DEF"
	 * and "G", so it returns 3.
	 */
	public final int drawWrappedText(TileRenderer gameCanvas, String text,
			int maxWidth, int x, int y, int height) {
		gameCanvas.setColorRgb(255, 255, 255);
		int lines = 0;
		while (true) {
			byte b = (byte) GameCanvas.fontMetrics.charWidth;
			int limit = maxWidth;
			String s = text;
			int width = 0;
			int breakAt;
			int i = 0;
			while (true) {
				if (i >= s.length()) {
					breakAt = 0;
					break;
				}
				char c;
				if ((c = s.charAt(i)) == '\n') {
					breakAt = i + 1;
					break;
				}
				if ((width += b) > limit) {
					breakAt = i;
					break;
				}
				++i;
			}
			// A break at 0 also occurs when the first character alone is wider than maxWidth; the
			// rest is then drawn as one line.
			if (breakAt == 0) {
				if (y >= 10 && y < screenHeight)
					gameCanvas.drawText(text, 10, y, 0);
				++lines;
				return lines;
			}
			String line;
			if (text.charAt(breakAt - 1) == '\n')
				line = text.substring(0, breakAt - 1);
			else
				line = text.substring(0, breakAt);
			if (y >= 10 && y < screenHeight)
				gameCanvas.drawText(line, 10, y, 0);
			++lines;
			text = text.substring(breakAt, text.length());
			y += 25;
		}
	}

	public static boolean isSmsSupported() {
		MessageConnection wmaMessageConnection = null;
		boolean supported;
		try {
			wmaMessageConnection.send(null);
			supported = true;
		} catch (Exception e) {
			supported = false;
		}
		return supported;
	}
}
