/**
 * Position, size and draw options of one piece of a sprite.
 */
final class SpritePart {
    byte image;
    byte weight;
    byte cooldown;
    short offsetX;
    short offsetY;
    short width;
    short height;
}
