/**
 * Tracks a scrolling window over slots, with offset as the scroll start and amount as a position
 * after it; subclasses give the slot count and each slot's type. setMapKind can limit the view to
 * slots of one type through indexMap. mapIndex and currentIndex turn window positions into real
 * slot numbers, giving -1 past the mapped range.
 */
public abstract class SlotTable {
    public short offset = 0;

    public short amount = 0;

    public byte itemSize;

    public byte mapKind = -1;
    short[] indexMap;
    short mappedLength;

    public byte slotsPerRow;

    public boolean locked;

    public final int getCount() {
        return amount / itemSize;
    }

    /**
     * Takes n from amount first, else from offset, else resets both to 0.
     */
    public final void consume(int n) {
        if (amount >= n){
            amount -= n;
        }
        else if (offset >= n){
            offset -= n;
        }
        else{
            offset = 0;
            amount = 0;
        }
    }

    /**
     * With itemSize 2 and slotsPerRow 4 a row spans 8; reaching maxSize while unlocked pins amount
     * at 7 and offset at maxSize minus 8, otherwise a move staying under 8 changes amount and a
     * larger one scrolls offset.
     */
    public final void addAmount(int n) {
        int rowbuf = itemSize * slotsPerRow;
        int totalbuf = maxSize();
        if (offset + amount + n >= totalbuf && !locked){
            if (rowbuf <= totalbuf){
                amount = (short)(rowbuf - 1);
                offset = (short)(totalbuf - rowbuf);
            }
        }
        else if (amount + n < rowbuf){
            amount += n;
        }
        else{
            offset += n;
        }
    }

	abstract int capacity();

    abstract int typeAt(int n);

    protected final int mapIndex(int n) {
        return this.lookup(this.offset + n);
    }

    private int lookup(int n) {
        if (mapKind == -1){
            return n;
        }
        if (mappedLength != 0 && n < mappedLength){
            return indexMap[n];
        }
        return -1;
    }

    protected final int currentIndex() {
        return this.lookup(this.offset + this.amount);
    }

    protected final int maxSize() {
        if (this.mapKind == -1){
            return this.capacity();
        }
        return this.mappedLength;
    }

    public final void setMapKind(int n) {
        mapKind = (byte)n;
        offset = 0;
        amount = 0;
        if (indexMap != null){
            indexMap = null;
        }
        mappedLength = 0;
        if (mapKind >= 0){
            for (int i = 0;i < this.capacity();i++){
                if (this.typeAt(i) == n){
                    this.mappedLength++;
                }
            }
            if (mappedLength > 0){
                indexMap = new short[mappedLength];
                int a = 0;
                for (int i = 0;i < this.capacity();i++){
                    if (this.typeAt(i) == n){
                        indexMap[a++] = (short)i;
                    }
                }
            }
        }
    }
}
