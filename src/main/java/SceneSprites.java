/**
 * Enemy and NPC behaviour: sceneData holds the behaviour of each actor type (null for types
 * without one), spriteCache the state of each sprite that has one, by layer and slot.
 * CellUpdater drives them; TileGrid sizes the rows with its own layers.
 */
public class SceneSprites {
    static SpriteDef[] sceneData;
    static AnimState[][] spriteCache;

    static void allocateSpriteRows(int layers) {
        spriteCache = new AnimState[layers][];
    }

    static void allocateSprites(int layer, int slots) {
        spriteCache[layer] = new AnimState[slots];
    }

    static void releaseAll() {
        if (spriteCache != null) {
            for (int i = 0; i < spriteCache.length; i++) {
                spriteCache[i] = null;
            }
            spriteCache = null;
        }
    }

    /**
     * Gives a scene sprite its behaviour, reusing the slot's state object; a sprite whose type has
     * no behaviour keeps none.
     */
    static void setSprite(int layer, int idx, int type, int homeX, int homeY, byte moveMode, short areaX, short areaY, short areaWidth, short areaHeight, byte first, byte second) {
        // Clearing the slot stops a new sprite without behaviour from inheriting the previous
        // occupant's state. A type at or beyond sceneData's length throws.
        if (type < 0 || sceneData[type] == null) {
            spriteCache[layer][idx] = null;
            return;
        }
        if (spriteCache[layer][idx] == null) {
            // An existing state object is reused, and reset overwrites all of it.
            spriteCache[layer][idx] = new AnimState();
        }
        spriteCache[layer][idx].reset(type, homeX, homeY, moveMode, areaX, areaY, areaWidth, areaHeight, first, second);
    }

    /** A sprite spawned during play, roaming a width by height area centred on (x, y). */
    static void register(int layer, int idx, int type, int x, int y, int width, int height) {
        // A negative idx, meaning no slot was given, registers nothing.
        if (idx >= 0) {
            // The corner is the centre minus half the size. x 100 with width 40 gives areaX 80,
            // and width 41 also gives 80.
            setSprite(layer, idx, type, x, y, (byte) 0, (short) (x - width / 2), (short) (y - height / 2), (short) width, (short) height, (byte) 0, (byte) 0);
        }
    }
}
