/**
 * One attack of a behaviour: the phase it plays, its weight in a random pick, its cooldown and
 * the box it reaches.
 */
final class SpritePart {
    byte phase;
    byte weight;
    byte cooldown;
    short offsetX;
    short offsetY;
    short width;
    short height;
}
