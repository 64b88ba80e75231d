/**
 * Keeps a table of character slots in parallel static arrays, holding per slot an image, a name, a
 * type id, a state byte and two packed byte tables. allocate sizes the arrays and marks every
 * slot's type 1000 (free). loadCharacter fills a chosen slot from name.dat, basePath+name.frm and
 * basePath+name.act unless some slot already holds the same type id. findFreeSlot hands out the
 * next type-1000 slot, releaseCharacterData empties slots from 0 or from reservedCount upward, and
 * clearAll empties everything and drops the arrays. allocate must run first; release returns early
 * while spriteImages is null.
 */
public final class CharacterDataManager {
    /**
     * Per slot, the offset-indexed frame table built by loadFrames; null while the slot is empty.
     */
    static byte[][] frameData = null;
    /**
     * Per slot, the offset-indexed action table built by loadActions; null while the slot is
     * empty.
     */
    static byte[][] actionData = null;
    static byte[] auxBytes;
    static byte[] spareBytes;
    /**
     * A non-null image marks a loaded slot: loadCharacter refuses to overwrite it, and release
     * calls release() on it before clearing the entry.
     */
    static DataImage[] spriteImages = null;
    private static byte[] spriteStates = null;
    static String[] spriteNames = null;
    // 1000 marks a free slot
    private static short[] spriteTypes = null;
    static byte[] extraBytes;
    /**
     * Slots below this index survive releaseCharacterData(false); set by allocate.
     */
    static int reservedCount = 0;
    /**
     * Prefix for the .frm and .act paths only; the .dat image name goes to DataImage.load without
     * it.
     */
    public static String basePath;

    protected CharacterDataManager() {
    }

    /**
     * Releases every slot, reserved ones included, before dropping the arrays, so each image still
     * gets its release() call; afterwards the arrays are null and allocate must run again before
     * any load.
     */
    protected static void clearAll() {
        releaseCharacterData(true);
        frameData = null;
        actionData = null;
        spriteImages = null;
        spriteStates = null;
        spriteNames = null;
        spriteTypes = null;
        auxBytes = null;
        spareBytes = null;
        extraBytes = null;
        auxBytes = null;
        spareBytes = null;
        extraBytes = null;
        basePath = null;
        System.gc();
    }

    /**
     * Every type starts at 1000, the free marker findFreeSlot looks for; left at 0, empty slots
     * would match a request for type 0 in loadCharacter. An exception is swallowed, leaving
     * whichever arrays were already built.
     */
    protected static void allocate(int count, int reserved) {
        try {
            reservedCount = reserved;
            spriteImages = new DataImage[count];
            spriteStates = new byte[count];
            frameData = new byte[count][];
            actionData = new byte[count][];
            spriteNames = new String[count];
            spriteTypes = new short[count];
            int i = 0;
            while (i < spriteTypes.length) {
                spriteTypes[i] = 1000;
                i++;
            }
        } catch (Exception e) {
            new StringBuffer().append("NewSpriteTypeList Err: ").append(e.toString()).toString();
        }
    }

    /**
     * With all false the loop starts at reservedCount, so with 2 reserved of 10 slots only slots 2
     * to 9 are cleared. Each cleared slot gets type 1000 again, so findFreeSlot can hand it out.
     */
    protected static void releaseCharacterData(boolean all) {
        try {
            if (spriteImages == null) {
                return;
            }
            int i = 0;
            if (!all) {
                i = reservedCount;
            }
            while (i < spriteImages.length) {
                frameData[i] = null;
                actionData[i] = null;
                spriteNames[i] = null;
                spriteTypes[i] = 1000;
                if (spriteImages[i] != null) {
                    spriteImages[i].release();
                    spriteImages[i] = null;
                    if (spriteStates[i] != -1) {
                        spriteStates[i] = -1;
                    }
                }
                ++i;
            }
        } catch (Exception e) {
            new StringBuffer().append("DestoryCharacterData Err: ").append(e.toString()).toString();
        }
    }

    /**
     * Loads only when no slot already has this type id; a match in any slot, not only in slot,
     * makes the call do nothing, and type 999 never counts as a match. The target slot must have a
     * null image, or nothing is loaded. Exceptions are swallowed, so a failing file can leave the
     * slot partly filled.
     */
    protected static void loadCharacter(short typeId, String name, int slot) {
        try {
            short id = typeId;
            byte existing = -1;
            int idx = 0;
            while (idx < spriteTypes.length) {
                if (spriteTypes[idx] == id && spriteTypes[idx] != 999) {
                    existing = (byte) idx;
                    break;
                }
                ++idx;
            }
            if (existing == -1) {
                if (spriteImages[slot] == null) {
                    spriteImages[slot] = DataImage.load(new StringBuffer().append(name).append(".dat").toString());
                    spriteStates[slot] = -1;
                    frameData[slot] = loadFrames(new StringBuffer().append(basePath).append(name).append(".frm").toString());
                    actionData[slot] = loadActions(new StringBuffer().append(basePath).append(name).append(".act").toString());
                    spriteNames[slot] = name;
                    spriteTypes[slot] = typeId;
                } else {
                    new StringBuffer().append("LoadCharacterData Err: SpriteImg[").append(slot).append("] is not empty").toString();
                }
            }
        } catch (Exception e) {
            new StringBuffer().append("LoadCharacterData Err").append(e.toString()).append("FileName: ").append(name).toString();
        }
    }

    /**
     * Scans upward from from and returns the first index whose type is 1000, or -1 when none is
     * found or from is at or past the end.
     */
    protected static int findFreeSlot(int from) {
        int result = -1;
        int idx = from;
        while (idx < spriteImages.length) {
            if (spriteTypes[idx] == 1000) {
                result = idx;
                break;
            }
            idx++;
        }
        return result;
    }

    /**
     * Reads the file twice: the first pass adds up the output size, the second copies. Output:
     * bytes 0-1 hold the frame count, then 3 bytes per frame (offset low, offset high, size), then
     * each frame's size*7+8 data bytes. E.g. two frames of sizes 1 and 2 give a header of 2+6=8
     * bytes, frame 0 at 8 (15 bytes), frame 1 at 23 (22 bytes), 45 in all. On an exception the
     * buffer is returned as it stands, null or partly filled.
     */
    private static byte[] loadFrames(String path) {
        byte[] nullData = null;
        byte[] arrFirst = new byte[2];
        try {
            DataReader reader = new DataReader();
            reader.open(path);
            // The first 20 bytes of the file are skipped in both passes.
            reader.skip(20);
            short frameCount = reader.readShort();
            // First pass: compute the total buffer size
            short totalSize = (short) (frameCount * 3 + 2);
            int k = 0;
            short frameDataSize = 0;
            while (k < frameCount) {
                frameDataSize = reader.readShortValue();
                totalSize = (short) (totalSize + (frameDataSize * 7 + 8));
                reader.skip(frameDataSize * 7 + 8);
                ++k;
            }
            reader.close();
            reader.open(path);
            nullData = new byte[totalSize];
            reader.skip(20);
            arrFirst[0] = reader.readByte();
            arrFirst[1] = reader.readByte();
            // Rebuilt from the two raw bytes, low byte first, so the loop count matches the header
            // bytes copied into the output.
            frameCount = (short) (arrFirst[1] << 8 | (arrFirst[0] & 0xFF));
            nullData[0] = arrFirst[0];
            nullData[1] = arrFirst[1];
            // Index entries: 2-byte offset and 1-byte size per frame
            int i = 0;
            short startIdx = (short) (frameCount * 3 + 2);
            while (i < frameCount) {
                frameDataSize = reader.readShortValue();
                // Low byte of the frame's offset; the high byte follows.
                nullData[i * 3 + 2] = (byte) (startIdx << 8 >> 8);
                nullData[i * 3 + 3] = (byte) (startIdx >> 8);
                nullData[i * 3 + 4] = (byte) frameDataSize;
                reader.readBytes(nullData, startIdx, frameDataSize * 7 + 8);
                startIdx = (short) (startIdx + (frameDataSize * 7 + 8));
                ++i;
            }
            reader.close();
        } catch (Exception e) {
            new StringBuffer().append("LoadFrames Err: ").append(e.toString()).append(path).toString();
        }
        return nullData;
    }

    /**
     * Same two-pass scheme as loadFrames. Output: bytes 0-1 the action count, then 8 bytes per
     * action (offset low, offset high, 5 bytes copied from the file, frame count), then 12 bytes
     * per frame. E.g. two actions of 3 and 1 frames give a header of 2+16=18 bytes, action 0's
     * frames at 18 (36 bytes), action 1's at 54, 66 in all.
     */
    private static byte[] loadActions(String path) {
        byte[] arr = null;
        byte[] arrFirst = new byte[2];
        try {
            DataReader reader = new DataReader();
            reader.open(path);
            reader.skip(20);
            short actionCount = reader.readShort();
            // First pass: compute the total buffer size
            short totalSize = (short) ((actionCount << 3) + 2);
            for (int i = 0; i < actionCount; i++) {
                reader.skip(20);
                short frameCount = reader.readShortValue();
                totalSize += frameCount * 12;
                // 5 header bytes plus 22 bytes per frame, exactly what the second pass reads for
                // each action.
                reader.skip(frameCount * 22 + 5);
            }
            reader.close();
            reader.open(path);
            arr = new byte[totalSize];
            reader.skip(20);
            arrFirst[0] = reader.readByte();
            arrFirst[1] = reader.readByte();
            short count = (short) (arrFirst[1] << 8 | (arrFirst[0] & 0xFF));
            arr[0] = arrFirst[0];
            arr[1] = arrFirst[1];
            int action = 0;
            short startIdx = (short) ((count << 3) + 2);
            while (action < count) {
                reader.skip(20);
                short frameCount = reader.readShortValue();
                arr[(action << 3) + 2] = (byte) (startIdx << 8 >> 8);
                arr[(action << 3) + 3] = (byte) (startIdx >> 8);
                reader.readBytes(arr, (action << 3) + 4, 5);
                arr[(action << 3) + 9] = (byte) frameCount;
                // Keep the low byte of each stored value and skip its high byte
                for (int i = 0; i < frameCount; i++) {
                    // Each 22-byte frame record keeps its first two bytes and then the first byte
                    // of each of the next ten 2-byte values, 12 bytes stored.
                    arr[startIdx + i * 12] = reader.readByte();
                    arr[(startIdx + i * 12) + 1] = reader.readByte();
                    arr[(startIdx + i * 12) + 2] = reader.readByte();
                    reader.readByte();
                    arr[(startIdx + i * 12) + 3] = reader.readByte();
                    reader.readByte();
                    arr[(startIdx + i * 12) + 4] = reader.readByte();
                    reader.readByte();
                    arr[(startIdx + i * 12) + 5] = reader.readByte();
                    reader.readByte();
                    arr[(startIdx + i * 12) + 6] = reader.readByte();
                    reader.readByte();
                    arr[(startIdx + i * 12) + 7] = reader.readByte();
                    reader.readByte();
                    arr[(startIdx + i * 12) + 8] = reader.readByte();
                    reader.readByte();
                    arr[(startIdx + i * 12) + 9] = reader.readByte();
                    reader.readByte();
                    arr[(startIdx + i * 12) + 10] = reader.readByte();
                    reader.readByte();
                    arr[(startIdx + i * 12) + 11] = reader.readByte();
                    reader.readByte();
                }
                startIdx = (short) (startIdx + (frameCount * 12));
                action++;
            }
            reader.close();
        } catch (Exception e) {
            new StringBuffer().append("LoadAction Err: ").append(e.toString()).append(path).toString();
        }
        return arr;
    }
}
