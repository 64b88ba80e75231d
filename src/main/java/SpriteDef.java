final class SpriteDef {
    SpritePart[] parts;
    byte partCount;
    byte rowIndex;
    byte colIndex;
    byte spriteKind;
    byte kind;
    byte style;
    byte align;
    byte shape;
    byte colorIndex;
    public short originX;
    public short originY;
    public short sizeW;
    public short sizeH;
    byte ttl;
    byte speed;
    byte repeat;

    /**
     * Clears every part reference and then the array, so parts is null afterwards.
     */
    public final void clearParts() {
        int i = 0;
        if (this.parts != null) {
            while(i < this.parts.length) {
                if (this.parts[i] != null) {
                    this.parts[i] = null;
                }

                ++i;
            }

            this.parts = null;
        }
    }
}
