/**
 * Position, size and draw options of one piece of a sprite.
 */
final class SpritePart {
    byte partType;
    byte partFlip;
    byte partPalette;
    short partX;
    short partY;
    short partW;
    short partH;
}
