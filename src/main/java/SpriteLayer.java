/**
 * Keeps sprite slots in layers, animates them from frame tables in CharacterDataManager, and draws
 * them. Each slot's state is spread over parallel arrays indexed [layerID][slot]. allocate must
 * run first to size the layer tables, then allocateCell for each layer, before insertSprite or
 * addSprite place sprites and start their sequence through loadFrame. Each paintLayer pass walks
 * the occupied slots of one layer. For each it steps the frame timer, calls the onUpdate and
 * onFrameEnd hooks, and rechecks visibility against the view size in TileMapRenderer. It then
 * paints the slot with paintCell or queues it, sorted by y, into GameData.renderQueue. loadFrame,
 * loadImage and paintLayer read through scratch buffers owned by CharacterDataManager, so those
 * buffers are state shared with other code.
 */
public class SpriteLayer {

	/**
	 * Number of paintLayer passes the current frame is held, taken from byte 1 of the frame record
	 * by loadImage and compared against frameCounter.
	 */
	private byte[][] frameDelays;
	private byte[][] baseOffsetX;
	private byte[][] baseOffsetY;
	/**
	 * Passes counted on the current frame; loadFrame sets it to 1 and paintLayer raises it until
	 * it reaches frameDelays.
	 */
	private byte[][] frameCounter;
	private byte[][] loopFrame;
	/**
	 * Sequence number that advanceFrame chains to through loadFrame when a looping sequence
	 * reaches its limit.
	 */
	private byte[][] nextFrame;
	private byte[][] animSet;
	private byte[][] layer;
	private byte[][] zOrder;
	byte[][] frameChannelA;
	byte[][] frameChannelB;
	byte[][] frameChannelC;
	byte[][] frameChannelD;
	byte[][] frameChannelE;
	private byte[][] width;
	byte[][] frameChannelF;
	byte[][] frameChannelG;
	private byte[][] imageIndex;
	protected byte[][] offsetX;
	protected byte[][] offsetY;
	byte[][] sequence;
	private byte[][] spriteType;
	private short[][] tileId;
	private short[][] frameLimit;
	public short[][] frameNumber;
	public short[][] spriteSheetId;
	private short[][] frameOffset;
	/**
	 * Holds the tid value given to addSprite; most loops here also use the length of each row as
	 * the layer's slot count.
	 */
	public short[][] depthOrder;
	/**
	 * Index where insertSprite starts looking for a free slot; addSprite leaves it one past the
	 * slot just filled.
	 */
	private int[] slotCursor;
	/**
	 * First slot paintLayer visits on a layer whose layerActive flag is false; each pass moves it
	 * to lookBehind slots before the first visible slot.
	 */
	private int[] scanStart;
	private int[][] posX;
	private int[][] posY;
	private String[][] labels;
	boolean[][] flipped;
	private boolean[][] looping;
	private boolean[][] pingPong;
	private boolean[][] visible;
	/**
	 * True when the slot is unused; allocateCell, clearLayer and resetAll set it, addSprite clears
	 * it.
	 */
	private boolean[][] free;
	/**
	 * When true, paintLayer scans the layer from slot 0 and never ends a pass early.
	 */
	boolean[] layerActive;
	int lookBehind = 4;
	/**
	 * Scratch for a frame's bounding box: left, top, width and height, which paintLayer turns into
	 * right and bottom edges.
	 */
	private short[] headerShorts;
	private byte[] tmpBytes;
	/**
	 * After loadFrame and loadImage run, frameHeader and frameData refer to
	 * CharacterDataManager.auxBytes and spareBytes themselves, so their contents change whenever
	 * those shared buffers are refilled.
	 */
	private byte[] frameHeader;
	private byte[] frameData;
	private byte[][] prevX;
	private byte[][] prevY;
	public int layerCount;
	/**
	 * Per-slot countdown lowered by one each paintLayer pass; while the bit in skipMask is set the
	 * slot is not drawn.
	 */
	public byte[][] skipCount;
	private byte skipMask = 2;
	/**
	 * When nonzero for a layer, paintLayer no longer moves frameNumber or frameCounter, so that
	 * layer's animation holds still while the other per-pass steps still run.
	 */
	public byte[] layerMode;

	/**
	 * Only sizes the outer tables; a layer has no slots until allocateCell runs for it, and
	 * allocateCell fails if this has not run.
	 */
	protected final void allocate(int nLayers) {
		frameHeader = new byte[6];
		frameData = new byte[12];
		headerShorts = new short[4];
		tmpBytes = new byte[4];
		layerCount = nLayers;
		layerActive = new boolean[nLayers];
		scanStart = new int[nLayers];
		slotCursor = new int[nLayers];
		frameDelays = new byte[nLayers][];
		baseOffsetX = new byte[nLayers][];
		baseOffsetY = new byte[nLayers][];
		frameCounter = new byte[nLayers][];
		loopFrame = new byte[nLayers][];
		nextFrame = new byte[nLayers][];
		frameChannelA = new byte[nLayers][];
		frameChannelB = new byte[nLayers][];
		frameChannelC = new byte[nLayers][];
		frameChannelD = new byte[nLayers][];
		frameChannelE = new byte[nLayers][];
		width = new byte[nLayers][];
		frameChannelF = new byte[nLayers][];
		frameChannelG = new byte[nLayers][];
		imageIndex = new byte[nLayers][];
		offsetX = new byte[nLayers][];
		offsetY = new byte[nLayers][];
		sequence = new byte[nLayers][];
		animSet = new byte[nLayers][];
		spriteType = new byte[nLayers][];
		layer = new byte[nLayers][];
		zOrder = new byte[nLayers][];
		spriteSheetId = new short[nLayers][];
		frameLimit = new short[nLayers][];
		frameNumber = new short[nLayers][];
		labels = new String[nLayers][];
		frameOffset = new short[nLayers][];
		depthOrder = new short[nLayers][];
		tileId = new short[nLayers][];
		posX = new int[nLayers][];
		posY = new int[nLayers][];
		flipped = new boolean[nLayers][];
		looping = new boolean[nLayers][];
		pingPong = new boolean[nLayers][];
		visible = new boolean[nLayers][];
		free = new boolean[nLayers][];
		prevX = new byte[nLayers][];
		prevY = new byte[nLayers][];
		skipCount = new byte[nLayers][];
		layerMode = new byte[nLayers];
	}

	/**
	 * Replaces the layer's per-slot rows with fresh arrays of nSlots entries, so any sprite
	 * already in that layer is dropped and the search cursor returns to 0.
	 */
	protected final void allocateCell(int layerID, int nSlots) {
		frameDelays[layerID] = new byte[nSlots];
		baseOffsetX[layerID] = new byte[nSlots];
		baseOffsetY[layerID] = new byte[nSlots];
		frameCounter[layerID] = new byte[nSlots];
		loopFrame[layerID] = new byte[nSlots];
		nextFrame[layerID] = new byte[nSlots];
		frameChannelA[layerID] = new byte[nSlots];
		frameChannelB[layerID] = new byte[nSlots];
		frameChannelC[layerID] = new byte[nSlots];
		frameChannelD[layerID] = new byte[nSlots];
		frameChannelE[layerID] = new byte[nSlots];
		width[layerID] = new byte[nSlots];
		frameChannelF[layerID] = new byte[nSlots];
		frameChannelG[layerID] = new byte[nSlots];
		imageIndex[layerID] = new byte[nSlots];
		offsetX[layerID] = new byte[nSlots];
		offsetY[layerID] = new byte[nSlots];
		sequence[layerID] = new byte[nSlots];
		animSet[layerID] = new byte[nSlots];
		spriteType[layerID] = new byte[nSlots];
		layer[layerID] = new byte[nSlots];
		zOrder[layerID] = new byte[nSlots];
		spriteSheetId[layerID] = new short[nSlots];
		frameLimit[layerID] = new short[nSlots];
		frameNumber[layerID] = new short[nSlots];
		labels[layerID] = new String[nSlots];
		frameOffset[layerID] = new short[nSlots];
		depthOrder[layerID] = new short[nSlots];
		tileId[layerID] = new short[nSlots];
		posX[layerID] = new int[nSlots];
		posY[layerID] = new int[nSlots];
		flipped[layerID] = new boolean[nSlots];
		looping[layerID] = new boolean[nSlots];
		pingPong[layerID] = new boolean[nSlots];
		visible[layerID] = new boolean[nSlots];
		free[layerID] = new boolean[nSlots];
		slotCursor[layerID] = 0;
		prevX[layerID] = new byte[nSlots];
		prevY[layerID] = new byte[nSlots];
		skipCount[layerID] = new byte[nSlots];
		// New boolean arrays start all false, so this loop is what makes every slot free.
		for (int k = 0; k < depthOrder[layerID].length; k++) {
			free[layerID][k] = true;
		}
	}

	public final void setPosition(int layerID, int idx, int x, int y) {
		posX[layerID][idx] = x;
		posY[layerID][idx] = y;
	}

	public final void setPosX(int layerID, int idx, int x) {
		posX[layerID][idx] = x;
	}

	public final void setPosY(int layerID, int idx, int y) {
		posY[layerID][idx] = y;
	}

	/**
	 * Values set here last only until the next paintLayer pass, which recomputes both offsets from
	 * the frame's base offsets.
	 */
	public final void setOffset(int layerID, int idx, byte ox, byte oy) {
		offsetX[layerID][idx] = ox;
		offsetY[layerID][idx] = oy;
	}

	public final void setLayer(int layerID, int idx, byte z) {
		layer[layerID][idx] = z;
	}

	/**
	 * Freeing a slot from onUpdate makes paintLayer skip its visibility test and drawing for the
	 * rest of that pass.
	 */
	public final void setFree(int layerID, int idx, boolean freed) {
		free[layerID][idx] = freed;
	}

	public final short getTileId(int layerID, int idx) {
		return tileId[layerID][idx];
	}

	/**
	 * Returns the lowest occupied slot whose tileId matches, or -1; freed slots keep their old
	 * tileId, and the free check keeps them from matching.
	 */
	public final int findTileSlot(int layerID, int targetTileId) {
		int slot = -1;
		for (int i = 0; i < tileId[layerID].length; i++) {
			if (tileId[layerID][i] == targetTileId && !free[layerID][i]) {
				slot = i;
				break;
			}
		}
		return slot;
	}

	public final byte getWidth(int layerID, int idx) {
		return width[layerID][idx];
	}

	public final int getPosX(int layerID, int idx) {
		return posX[layerID][idx];
	}

	public final int getPosY(int layerID, int idx) {
		return posY[layerID][idx];
	}

	public final int getOffsetX(int layerID, int idx) {
		return offsetX[layerID][idx];
	}

	public final int getOffsetY(int layerID, int idx) {
		return offsetY[layerID][idx];
	}

	protected final boolean isFlipped(int layerID, int idx) {
		return flipped[layerID][idx];
	}

	public final boolean isFree(int layerID, int idx) {
		return free[layerID][idx];
	}

	public final boolean isVisible(int layerID, int idx) {
		return visible[layerID][idx];
	}

	public final byte getLayer(int layerID, int idx) {
		return layer[layerID][idx];
	}

	/**
	 * paintLayer refreshes offsetX and offsetY each pass, mirrored in x for flipped sprites, so
	 * one call per pass moves the sprite by the current frame's offset.
	 */
	protected final void applyOffset(int layerID, int idx) {
		posX[layerID][idx] += offsetX[layerID][idx];
		posY[layerID][idx] += offsetY[layerID][idx];
	}

	/**
	 * Restarts the slot at frame 0 of sequence sequenceId and reads that sequence's header. Then it
	 * loads the first frame's image data, so the slot is never left with a stale image index.
	 */
	protected final void loadFrame(int layerID, int idx, int sequenceId, int unused) {
		frameNumber[layerID][idx] = 0;
		sequence[layerID][idx] = (byte) sequenceId;
		byte st = spriteType[layerID][idx];
		byte seq = sequence[layerID][idx];
		// Each sequence has an 8-byte record in actionData[st] at seq*8, with bytes 2 and 3
		// holding the little-endian start of its frame records. For seq 3 the record starts at
		// byte 24, the start comes from bytes 26 and 27, and the copy below takes bytes 28 to 33.
		short frameBase = (short) ((CharacterDataManager.actionData[st][(seq << 3) + 2] & 255) | (CharacterDataManager.actionData[st][(seq << 3) + 3] << 8));
		// The offset is split back into low and high bytes in auxBytes[0..1], and the six bytes
		// after it go to auxBytes[2..7]. This gives frameHeader the layout read below.
		CharacterDataManager.auxBytes[0] = (byte) (frameBase << 8 >> 8);
		CharacterDataManager.auxBytes[1] = (byte) (frameBase >> 8);
		System.arraycopy(CharacterDataManager.actionData[st], (seq << 3) + 4, CharacterDataManager.auxBytes, 2, 6);
		// From here frameHeader aliases the shared auxBytes, so its fields are read at once,
		// before other code can refill it.
		frameHeader = CharacterDataManager.auxBytes;
		// Rebuilds the same value as frameBase; byte 0 is masked so a low byte of 0x80 or more
		// does not sign-extend over the high byte.
		frameOffset[layerID][idx] = (short) (frameHeader[1] << 8 | frameHeader[0] & 0xFF);
		pingPong[layerID][idx] = frameHeader[2] != 0;
		loopFrame[layerID][idx] = frameHeader[3];
		nextFrame[layerID][idx] = frameHeader[4];
		looping[layerID][idx] = frameHeader[5] != 0;
		// Byte 6 of the header is not read; the frame limit comes from byte 7, the last byte
		// copied.
		frameLimit[layerID][idx] = frameHeader[7];
		// Starting at 1 matches the value paintLayer sets after each frame change, so the first
		// frame is held for the full delay.
		frameCounter[layerID][idx] = 1;
		loadImage(layerID, idx);
	}

	/**
	 * Copies the 12-byte record of the current frame, at frameOffset + frameNumber*12 in the
	 * sprite type's actionData, and spreads it over the per-slot frame fields. With a start of 100
	 * and frame 2 it reads bytes 124 to 135.
	 */
	private final void loadImage(int layerID, int idx) {
		byte sheetSt = spriteType[layerID][idx];
		short frameIdx = frameNumber[layerID][idx];
		short offset = frameOffset[layerID][idx];
		frameData = CharacterDataManager.spareBytes;
		System.arraycopy(CharacterDataManager.actionData[sheetSt], (short) (offset + frameIdx * 12), frameData, 0, 12);
		imageIndex[layerID][idx] = frameData[0];
		frameDelays[layerID][idx] = frameData[1];
		baseOffsetX[layerID][idx] = frameData[2];
		baseOffsetY[layerID][idx] = frameData[3];
		frameChannelA[layerID][idx] = frameData[4];
		frameChannelB[layerID][idx] = frameData[5];
		frameChannelC[layerID][idx] = frameData[6];
		frameChannelD[layerID][idx] = frameData[7];
		frameChannelE[layerID][idx] = frameData[8];
		width[layerID][idx] = frameData[9];
		frameChannelF[layerID][idx] = frameData[10];
		frameChannelG[layerID][idx] = frameData[11];
	}

	/**
	 * Does nothing while the frame number is below frameLimit. At the limit a non-looping sequence
	 * wraps to frame 0 with the counter at 1 and reports onFrameEnd, so it repeats. A looping
	 * sequence clears its flag, reports onFrameEnd and switches to the nextFrame sequence.
	 */
	private final void advanceFrame(int layerID, int idx) {
		if (looping[layerID][idx]) {
			if (frameNumber[layerID][idx] >= frameLimit[layerID][idx]) {
				looping[layerID][idx] = false;
				// Only onFrameEnd sees this value, because loadFrame on the next lines resets the
				// frame number to 0.
				frameNumber[layerID][idx] = pingPong[layerID][idx] ? loopFrame[layerID][idx] : (short)(frameNumber[layerID][idx] - 1);
				onFrameEnd(layerID, idx);
				// loadFrame rereads the looping flag from the new sequence's header, so the
				// chained sequence can itself loop and chain again.
				loadFrame(layerID, idx, nextFrame[layerID][idx], 0);
				return;
			}
		} else if (frameNumber[layerID][idx] >= frameLimit[layerID][idx]) {
			frameNumber[layerID][idx] = 0;
			frameCounter[layerID][idx] = 1;
			onFrameEnd(layerID, idx);
		}
	}

	/**
	 * Draws one slot as a list of image parts described in CharacterDataManager.frameData for its
	 * sprite type, after onDraw has run.
	 */
	protected final void paintCell(int layerID, TileRenderer gfx, int idx) {
		onDraw(layerID, gfx, idx);
		byte sprType = spriteType[layerID][idx];
		byte sprIdx = imageIndex[layerID][idx];
		boolean flip = flipped[layerID][idx];
		int screenX = TileMapRenderer.toScreenX(posX[layerID][idx]);
		int screenY = TileMapRenderer.toScreenY(posY[layerID][idx]);
		// imageIndex is a signed byte; adding 256 maps -1 to 255, so images 128 to 255 index the
		// table correctly.
		int sprIdxABS = sprIdx >= 0 ? sprIdx : sprIdx + 256;
		// The record for image n sits at bytes 3n+2 to 3n+4: a little-endian start of its part
		// list, then the part count. For image 5 these are bytes 17, 18 and 19.
		short entryOfs = (short) ((CharacterDataManager.frameData[sprType][sprIdxABS * 3 + 2] & 255) | (CharacterDataManager.frameData[sprType][sprIdxABS * 3 + 3] << 8));
		byte nEntries = CharacterDataManager.frameData[sprType][sprIdxABS * 3 + 4];
		// The clip covers the view size from viewParams[0][1] and viewParams[1][1], the same
		// limits the culling below uses.
		gfx.setClip(0, 0, TileMapRenderer.viewParams[0][1], TileMapRenderer.viewParams[1][1]);
		for (int ei = 0; ei < nEntries; ei++) {
			// Each part takes 7 bytes: image id, x and y as little-endian shorts, then an
			// alignment flag.
			short spriteId = (short) ((CharacterDataManager.frameData[sprType][entryOfs + ei * 7] & 255) | (CharacterDataManager.frameData[sprType][entryOfs + ei * 7 + 1] << 8));
			short partX = (short) ((CharacterDataManager.frameData[sprType][entryOfs + ei * 7 + 2] & 255) | (CharacterDataManager.frameData[sprType][entryOfs + ei * 7 + 3] << 8));
			short partY = (short) ((CharacterDataManager.frameData[sprType][entryOfs + ei * 7 + 4] & 255) | (CharacterDataManager.frameData[sprType][entryOfs + ei * 7 + 5] << 8));
			byte alignFlag = CharacterDataManager.frameData[sprType][entryOfs + ei * 7 + 6];
			int x;
			int y;
			int w;
			int h;
			if (!flip) {
				x = screenX + partX;
				y = screenY + partY;
				w = CharacterDataManager.spriteImages[sprType].getFrameWidth(spriteId);
				h = CharacterDataManager.spriteImages[sprType].getFrameHeight(spriteId);
				// A part whose rectangle lies wholly outside the view is skipped; a part just
				// touching an edge is still drawn.
				if (x + w < 0 || x > TileMapRenderer.viewParams[0][1] || y + h < 0 || y > TileMapRenderer.viewParams[1][1]) {
					continue;
				}
				// A flag outside 0 to 3 matches no case, so that part is not drawn.
				switch (alignFlag) {
				case 0:
					gfx.drawTile(CharacterDataManager.spriteImages[sprType], spriteId, x, y, 20);
					break;
				case 1:
					gfx.drawTileAligned(CharacterDataManager.spriteImages[sprType], spriteId, x, y, 20, 2);
					break;
				case 2:
					gfx.drawTileAligned(CharacterDataManager.spriteImages[sprType], spriteId, x, y, 20, 1);
					break;
				case 3:
					gfx.drawTileAligned(CharacterDataManager.spriteImages[sprType], spriteId, x, y, 20, 3);
					break;
				}
			} else {
				// Mirrors the part around screenX. With screenX 100, partX 10 and width 20, the
				// unflipped part spans 110 to 130 and the flipped one 70 to 90.
				x = screenX - partX - CharacterDataManager.spriteImages[sprType].getFrameWidth(spriteId);
				y = screenY + partY;
				w = CharacterDataManager.spriteImages[sprType].getFrameWidth(spriteId);
				h = CharacterDataManager.spriteImages[sprType].getFrameHeight(spriteId);
				if (x + w < 0 || x > TileMapRenderer.viewParams[0][1] || y + h < 0 || y > TileMapRenderer.viewParams[1][1]) {
					continue;
				}
				// Flipped parts map flags to other draw calls than above: flags 0 and 1 trade
				// plain drawing and mode 2, and flags 2 and 3 use modes 3 and 1 instead of 1 and
				// 3.
				switch (alignFlag) {
				case 0:
					gfx.drawTileAligned(CharacterDataManager.spriteImages[sprType], spriteId, x, y, 20, 2);
					break;
				case 1:
					gfx.drawTile(CharacterDataManager.spriteImages[sprType], spriteId, x, y, 20);
					break;
				case 2:
					gfx.drawTileAligned(CharacterDataManager.spriteImages[sprType], spriteId, x, y, 20, 3);
					break;
				case 3:
					gfx.drawTileAligned(CharacterDataManager.spriteImages[sprType], spriteId, x, y, 20, 1);
					break;
				}
			}
		}
	}

	/**
	 * Hook for subclasses, called by advanceFrame when a sequence reaches its frame limit, before
	 * a looping sequence is replaced.
	 */
	protected void onFrameEnd(int layerID, int idx) {
	}

	/**
	 * Hook called at the start of paintCell, before any part is drawn.
	 */
	protected void onDraw(int layerID, TileRenderer gfx, int idx) {
	}

	/**
	 * Hook called by paintLayer once per pass for each occupied slot it reaches, after the
	 * animation step; it may free the slot, which ends that slot's work for the pass.
	 */
	protected void onUpdate(int layerID, int idx) {
	}

	/**
	 * Fills slot idx and starts startSequence. tid is stored in depthOrder, id in tileId, steps in
	 * spriteSheetId and seqIn in animSet.
	 */
	protected final void addSprite(int layerID, int idx, byte sprType, int x, int y, short tid, byte seqIn, boolean flip, String label, byte layer, byte zOfs, byte steps, byte startSequence, short id) {
		slotCursor[layerID] = (short) idx;
		tileId[layerID][idx] = id;
		posX[layerID][idx] = x;
		posY[layerID][idx] = y;
		animSet[layerID][idx] = seqIn;
		labels[layerID][idx] = label;
		spriteType[layerID][idx] = sprType;
		depthOrder[layerID][idx] = tid;
		free[layerID][idx] = false;
		flipped[layerID][idx] = flip;
		visible[layerID][idx] = true;
		// The parameter named layer hides the field, so the field is reached through this.
		this.layer[layerID][idx] = layer;
		zOrder[layerID][idx] = zOfs;
		spriteSheetId[layerID][idx] = steps;
		// loadFrame below overwrites frameCounter and sequence, leaving the counter at 1 and the
		// frame at 0.
		frameCounter[layerID][idx] = -1;
		sequence[layerID][idx] = startSequence;
		prevX[layerID][idx] = -1;
		prevY[layerID][idx] = -1;
		loadFrame(layerID, idx, startSequence, 0);
		// Leaves the cursor one past idx, so the next insertSprite search starts after this slot.
		slotCursor[layerID]++;
	}

	/**
	 * Looks for a free slot from slotCursor, wrapping to 0 once, fills it through addSprite and
	 * returns its index, or -1 when every slot is occupied. It passes 0 for seqIn and
	 * startSequence and false for flip, whatever the caller gives.
	 */
	protected final int insertSprite(int layerID, byte sprType, int x, int y, short tid, byte seqIn, boolean flip, String label, byte layer, byte zOfs, byte steps, byte startSequence, short id) {
		int idx = -1;
		for (int t = 0; t < 2; t++) {
			// A cursor at or past the last index restarts at 0: with 8 slots a cursor of 7 becomes
			// 0, and slot 7 is then reached by the scan from 0.
			slotCursor[layerID] = slotCursor[layerID] >= depthOrder[layerID].length - 1 ? 0 : slotCursor[layerID];
			for (int i = slotCursor[layerID]; i < depthOrder[layerID].length; i++) {
				if (free[layerID][i]) {
					idx = i;
					break;
				}
				// Example: 4 slots, slots 2 and 3 taken, cursor 2. Pass one scans 2 and 3 and
				// finds nothing, the cursor goes to 0, and pass two picks slot 0.
				slotCursor[layerID]++;
			}
			if (idx != -1) {
				break;
			}
			slotCursor[layerID] = 0;
		}
		if (idx != -1) {
			addSprite(layerID, idx, sprType, x, y, tid, (byte) 0, false, label, layer, zOfs, steps, (byte) 0, id);
		}
		return idx;
	}

	public final void paintLayer(int layerID, TileRenderer gfx) {
		try {
			boolean visibleFound = false;
			// An active layer is scanned from slot 0; an inactive one resumes from the scanStart
			// left by the previous pass.
			scanStart[layerID] = !layerActive[layerID] ? scanStart[layerID] : 0;
			for (int i = scanStart[layerID]; i < depthOrder[layerID].length; i++) {
				try {
					if (!free[layerID][i]) {
						boolean animating = false;
						int objLayer = layerID;
						int objNum = i;
						// With a delay of 3 the counter goes 1, 2, 3 over three passes, and on the
						// third the frame number rises and the counter returns to 1, so each frame
						// shows for 3 passes.
						if (frameCounter[objLayer][objNum] >= frameDelays[objLayer][objNum]) {
							if (layerMode[objLayer] == 0) {
								frameNumber[objLayer][objNum]++;
							}
							frameCounter[objLayer][objNum] = 1;
							// advanceFrame runs before loadImage so a frame number past the limit
							// is wrapped or replaced before its record is read.
							advanceFrame(objLayer, objNum);
							loadImage(objLayer, objNum);
						} else {
							animating = true;
							if (layerMode[objLayer] == 0) {
								frameCounter[objLayer][objNum]++;
							}
							advanceFrame(objLayer, objNum);
						}
						offsetX[objLayer][objNum] = flipped[objLayer][objNum] ? (byte)(-baseOffsetX[objLayer][objNum]) : baseOffsetX[objLayer][objNum];
						offsetY[objLayer][objNum] = baseOffsetY[objLayer][objNum];
						if (!free[layerID][i]) {
							onUpdate(layerID, i);
						}
						// onUpdate may have freed the slot, so the slot is checked again before
						// the visibility test.
						if (free[layerID][i]) {
							continue;
						}
						else {
							int objIdx = i;
							int objLay = layerID;
							int zoom = TileMapRenderer.toScreenX(posX[objLay][objIdx]);
							int zoomY = TileMapRenderer.toScreenY(posY[objLay][objIdx]);
							byte st = spriteType[objLay][objIdx];
							byte fi = imageIndex[objLay][objIdx];
							int frameAbs = fi < 0 ? fi + 256 : fi;
							// Same image record as in paintCell; the 8 bytes right after the last
							// 7-byte part entry hold the frame's bounding box as left, top, width
							// and height.
							short fsOfs = (short) ((CharacterDataManager.frameData[st][frameAbs * 3 + 2] & 255) | (CharacterDataManager.frameData[st][frameAbs * 3 + 3] << 8));
							byte fsEnd = (byte)(CharacterDataManager.frameData[st][frameAbs * 3 + 4]);
							System.arraycopy(CharacterDataManager.frameData[st], fsOfs + fsEnd * 7, CharacterDataManager.extraBytes, 0, 8);
							tmpBytes = CharacterDataManager.extraBytes;
							headerShorts[0] = (short) (tmpBytes[1] << 8 | tmpBytes[0] & 255);
							headerShorts[1] = (short) (tmpBytes[3] << 8 | tmpBytes[2] & 255);
							headerShorts[2] = (short) (tmpBytes[5] << 8 | tmpBytes[4] & 255);
							headerShorts[3] = (short) (tmpBytes[7] << 8 | tmpBytes[6] & 255);
							int hw = (headerShorts[2] < 0 ? headerShorts[2] + 256 : headerShorts[2]);
							int hh = (headerShorts[3] < 0 ? headerShorts[3] + 256 : headerShorts[3]);
							// A flipped box is mirrored about the sprite's x: left 2 and width 20
							// become left -22, so the box spans -22 to -2 instead of 2 to 22.
							headerShorts[0] = (short)(flipped[objLay][objIdx] ? (-headerShorts[0] - hw) : headerShorts[0]);
							headerShorts[2] = (short)(headerShorts[0] + hw);
							headerShorts[3] = (short)(headerShorts[1] + hh);
							// Both branches apply the same test: the box counts as visible only
							// when it overlaps the view from 0 to the view size, and a box just
							// touching an edge counts as outside.
							if (visible[objLay][objIdx]) {
								if (zoom + headerShorts[2] <= 0 || zoomY + headerShorts[3] <= 0 || zoom + headerShorts[0] >= TileMapRenderer.viewParams[0][1] || zoomY + headerShorts[1] >= TileMapRenderer.viewParams[1][1]) {
									visible[objLay][objIdx] = false;
								}
							} else if (zoom + headerShorts[2] > 0 && zoomY + headerShorts[3] > 0 && zoom + headerShorts[0] < TileMapRenderer.viewParams[0][1] && zoomY + headerShorts[1] < TileMapRenderer.viewParams[1][1]) {
								visible[objLay][objIdx] = true;
							} else {
								visible[objLay][objIdx] = false;
							}
							if (!visibleFound && visible[layerID][i]) {
								// On an inactive layer the next pass starts lookBehind slots
								// before the first visible one, clamped at 0: a first visible slot
								// of 10 gives 6, and 2 gives 0.
								scanStart[layerID] = i - lookBehind < 0 ? 0 : i - lookBehind;
								visibleFound = true;
							}
							// On an inactive layer, after a visible slot was seen, the first
							// invisible slot whose x lies beyond viewParams[0][0] plus the view
							// width ends the pass, and later slots are neither animated nor drawn.
							if (!layerActive[layerID] && !visible[layerID][i] && visibleFound && posX[layerID][i] > TileMapRenderer.viewParams[0][0] + TileMapRenderer.viewParams[0][1]) {
								break;
							}
						}
						// skipMask is 2, so bit 1 of skipCount hides the slot. Since skipCount
						// drops by one per pass, a value of 3 hides the slot at 3 and 2 and it is
						// drawn at 1.
						if (visible[layerID][i] && (skipCount[layerID][i] & skipMask) == 0) {
							if (GameData.hasCellFlags && GameData.cellFlags[layerID]) {
								// Queue the cell into the sorted draw queue instead of painting it now.
								DrawQueue drawQueue = GameData.renderQueue;
								if (drawQueue.cellChain.count != drawQueue.cellChain.size) {
									// The slot's y position is the sort key; nodes store the layer
									// in cellIndices and the slot in cellLayers, the order getPosY
									// takes them in.
									int sortKey = GameData.cellGrid.getPosY(layerID, i);
									short node = drawQueue.cellChain.head;
									int visited = 0;
									short insertAt;
									// The walk visits at most count used nodes from head. With
									// dirty set the slot goes before the first node whose key is
									// at least its own, giving ascending order, otherwise before
									// the first whose key is at most its own; with no match it
									// goes at tail.
									while (true) {
										if (visited >= drawQueue.cellChain.count) {
											insertAt = drawQueue.cellChain.tail;
											break;
										}
										int nodeKey = GameData.cellGrid.getPosY(drawQueue.cellIndices[node], drawQueue.cellLayers[node]);
										if (drawQueue.dirty && nodeKey >= sortKey || !drawQueue.dirty && nodeKey <= sortKey) {
											insertAt = node;
											break;
										}
										visited++;
										node = drawQueue.cellChain.getNext(node);
									}

									// Used nodes run from head to just before tail, and tail is
									// the first spare node of the ring. Inserting at tail uses
									// that spare and advances tail; inserting at head takes the
									// spare just before head and makes it the new head.
									if (insertAt >= 0) {
										RingList ringList = drawQueue.cellChain;
										boolean full = ringList.count == ringList.size;
										(new StringBuffer()).append("容量满了:").append(ringList.count).append("/").append(ringList.size).toString();
										short slot;
										// When the ring is full or insertAt is out of range, entry
										// 0 is overwritten and count stays the same.
										if (full)
											slot = (short) 0;
										else {
											boolean outOfRange = insertAt >= ringList.size || insertAt < 0;
											(new StringBuffer()).append("索引越界 ").append(insertAt).append("/").append(ringList.size).toString();
											if (outOfRange)
												slot = (short) 0;
											else {
												if (ringList.tail == insertAt) {
													slot = ringList.tail;
													ringList.tail = ringList.next[ringList.tail];
												} else if (ringList.head == insertAt) {
													ringList.head = ringList.prev[ringList.head];
													slot = ringList.head;
												} else {
													// Take the spare node at the tail and link it in before insertAt.
													short spare = ringList.tail;
													ringList.tail = ringList.next[ringList.tail];
													// These two lines unlink the spare from the ring;
													// the next four splice it in between insertAt's
													// predecessor and insertAt.
													ringList.next[ringList.prev[spare]] = ringList.next[spare];
													ringList.prev[ringList.next[spare]] = ringList.prev[spare];
													ringList.prev[spare] = ringList.prev[insertAt];
													ringList.next[spare] = insertAt;
													ringList.next[ringList.prev[spare]] = spare;
													ringList.prev[ringList.next[spare]] = spare;
													slot = spare;
												}

												ringList.count++;
											}
										}

										drawQueue.cellIndices[slot] = layerID;
										drawQueue.cellLayers[slot] = i;
									}
								}
							} else {
								paintCell(layerID, gfx, i);
							}
						}
						// The countdown runs after the draw check, so that check sees the value
						// from before this pass; a slot freed by onUpdate skips this step.
						if (skipCount[layerID][i] > 0) skipCount[layerID][i]--;
					}
				} catch (Exception e) {
					(new StringBuffer()).append(" error se_PaintSpriteQueue layer:").append(layerID).append(" Index:").append(i).toString();
				}
			}
		} catch (Exception e) {
			(new StringBuffer()).append("Paint Expection ").append(e).toString();
		}
	}

	/**
	 * Frees every slot of every layer and sets each layer's cursor and scan start to 0; slot data
	 * stays until addSprite overwrites it.
	 */
	public final void resetAll() {
		for (int nLayer = 0; nLayer < depthOrder.length; nLayer++) {
			for (int nIndex = 0; nIndex < depthOrder[nLayer].length; nIndex++) {
				free[nLayer][nIndex] = true;
			}
		}
		for (int k = 0; k < depthOrder.length; k++) {
			slotCursor[k] = 0;
			scanStart[k] = 0;
		}
	}

	/**
	 * Unlike resetAll, this leaves the layer's slotCursor and scanStart unchanged.
	 */
	public final void clearLayer(int layerID) {
		for (int i = 0; i < depthOrder[layerID].length; i++) {
			free[layerID][i] = true;
		}
	}

	/**
	 * Afterwards allocate and allocateCell must run again before other methods here, since
	 * depthOrder and the slot rows are null.
	 */
	protected final void dispose() {
		for (int i = 0; i < frameDelays.length; i++) {
			frameDelays[i] = null;
			baseOffsetX[i] = null;
			baseOffsetY[i] = null;
			frameCounter[i] = null;
			loopFrame[i] = null;
			nextFrame[i] = null;
			animSet[i] = null;
			layer[i] = null;
			zOrder[i] = null;
			frameChannelA[i] = null;
			frameChannelB[i] = null;
			frameChannelC[i] = null;
			frameChannelD[i] = null;
			frameChannelE[i] = null;
			width[i] = null;
			frameChannelF[i] = null;
			frameChannelG[i] = null;
			imageIndex[i] = null;
			offsetX[i] = null;
			offsetY[i] = null;
			sequence[i] = null;
			spriteType[i] = null;
			frameLimit[i] = null;
			frameNumber[i] = null;
			spriteSheetId[i] = null;
			labels[i] = null;
			frameOffset[i] = null;
			depthOrder[i] = null;
			posX[i] = null;
			posY[i] = null;
			flipped[i] = null;
			looping[i] = null;
			pingPong[i] = null;
			visible[i] = null;
			free[i] = null;
			prevX[i] = null;
			prevY[i] = null;
			skipCount[i] = null;
		}

		frameDelays = null;
		baseOffsetX = null;
		baseOffsetY = null;
		frameCounter = null;
		loopFrame = null;
		nextFrame = null;
		animSet = null;
		layer = null;
		zOrder = null;
		frameChannelA = null;
		frameChannelB = null;
		frameChannelC = null;
		frameChannelD = null;
		frameChannelE = null;
		width = null;
		frameChannelF = null;
		frameChannelG = null;
		imageIndex = null;
		offsetX = null;
		offsetY = null;
		sequence = null;
		spriteType = null;
		frameLimit = null;
		frameNumber = null;
		spriteSheetId = null;
		labels = null;
		frameOffset = null;
		depthOrder = null;
		slotCursor = null;
		scanStart = null;
		posX = null;
		posY = null;
		flipped = null;
		looping = null;
		pingPong = null;
		visible = null;
		free = null;
		prevX = null;
		prevY = null;
		skipCount = null;
		frameHeader = null;
		frameData = null;
		headerShorts = null;
		tmpBytes = null;
		layerMode = null;
		// System.gc only requests a collection; the JVM may ignore it.
		System.gc();
	}
}
