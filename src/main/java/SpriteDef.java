/**
 * Holds one sprite definition as plain fields: attack parts with a byte count, phase numbers, a
 * sight box given by offset and size, an attack cooldown and timer bounds; clearParts is its only
 * method and drops the attack parts.
 */
final class SpriteDef {
    SpritePart[] attacks;
    byte attackCount;
    byte idlePhase;
    byte walkPhase;
    byte alertPhase;
    byte retreatPhase;
    byte attackMode;
    byte align;
    byte shape;
    byte colorIndex;
    public short sightOffsetX;
    public short sightOffsetY;
    public short sightWidth;
    public short sightHeight;
    byte attackCooldown;
    byte minTimer;
    byte maxTimer;

    /**
     * Clears every part reference and then the array, so attacks is null afterwards.
     */
    public final void clearParts() {
        int i = 0;
        if (this.attacks != null) {
            while(i < this.attacks.length) {
                if (this.attacks[i] != null) {
                    this.attacks[i] = null;
                }

                ++i;
            }

            this.attacks = null;
        }
    }
}
