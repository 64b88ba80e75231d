/**
 * Loads one item record from an indexed data file and keeps its fields; clear drops the string and
 * data references but leaves the numbers. load uses an offset table at the start of the file to
 * reach the record, reads fixed fields, then reads extra data into data depending on the item
 * type.
 */
public final class ItemInfo {
    private String name;
    private String description;
    private String category;
    public int id;
    public byte type;
    public short cost;
    public byte level;
    public short power;
    public String scriptName;
    public short[] data;

    public final void clear() {
        if (this.name != null) {
            this.name = null;
        }

        if (this.description != null) {
            this.description = null;
        }

        if (this.data != null) {
            this.data = null;
        }

        if (this.category != null) {
            this.category = null;
        }

        if (this.scriptName != null) {
            this.scriptName = null;
        }

    }

    public final void load(String file, int index) throws Exception {
        this.id = index;

        DataReader reader = new DataReader();
        reader.open(file);
        reader.readShort();
        reader.skip(index << 2);
        // offset table entry points at the record; skip from the current position
        int offset = reader.readInt();
        // Offsets count from the start of the file: for index 3, 2 + 12 + 4 = 18 bytes are already
        // read, so an offset of 100 skips 82 more.
        reader.skip(offset - ((index << 2) + 2 + 4));
        this.name = reader.readUtf8String();
        this.type = reader.readByte();
        this.cost = reader.readShort();
        this.level = reader.readByte();
        this.power = reader.readShort();
        this.scriptName = reader.readUtf8String();
        // The literal "n" marks a missing script.
        if (this.scriptName.equals("n")) {
            this.scriptName = null;
        }

        this.description = reader.readUtf8String();
        this.category = "none";
        // The two bytes after the description are read and discarded.
        reader.readByte();
        reader.readByte();
        // Types 0 and 1 store count pairs of (short, byte) interleaved, so a count of 3 gives six
        // entries with the third pair at 4 and 5; type 3 stores five values; any other type leaves
        // data as it was before the call.
        if (this.type == 0 || this.type == 1) {
            byte count = reader.readByte();
            this.data = new short[count << 1];

            for(int i = 0; i < count; ++i) {
                this.data[i << 1] = reader.readShort();
                this.data[(i << 1) + 1] = reader.readByte();
            }
        } else if (this.type == 3) {
            this.data = new short[5];
            this.data[0] = reader.readByte();
            this.data[1] = reader.readByte();
            this.data[2] = reader.readShort();
            this.data[3] = reader.readShort();
            this.data[4] = reader.readByte();
        }

        reader.close();
    }
}
