import java.io.IOException;

import javax.microedition.lcdui.Canvas;

/**
 * The world shared by every part of the game: the sprite grid, the map and the scene loader, the
 * screen size, the controlled hero, the key mapping and the per-actor-type tables that
 * loadConfig reads from /config.dat.
 */
public final class GameData {
    static TileGrid cellGrid;
    static TileMapRenderer tileMap;
    static SceneLoader stageManager;
    static DrawQueue renderQueue;
    static boolean hasCellFlags;
    static boolean[] cellFlags;

    /**
     * The half sizes must match the full sizes, and setScreen keeps all four in step.
     */
    static int screenWidth = 176;
    static int screenHeight = 208;
    static int halfScreenWidth = 88;
    static int halfScreenHeight = 104;
    static boolean resizePending = true;
    static boolean debugMode;
    static int particleRange;

    /** The keys that confirm and go back in the stage's panels: the left and right soft keys. */
    static int leftSoftKey = 12;
    static int rightSoftKey = 13;

    /** The layer of the heroes and the slot of the one the player controls. */
    static byte playerLayer = 2;
    static byte playerIndex = 0;

    /** Per actor type: the scene box, relative to the position, with its width and height. */
    static short[] sceneMinX;
    static short[] sceneMinY;
    static short[] sceneMaxX;
    static short[] sceneMaxY;
    /** Per actor type and phase: the action played, how it faces, the phase after it, the phase on a hit. */
    static byte[][] phaseFrames;
    static byte[][] phaseVariants;
    static byte[][] phaseValues;
    static byte[][] nextPhase;
    /** Per actor type: its character slot, and the extra values each of its sprites carries. */
    static byte[] typeSprites;
    static byte[] extraCounts;
    static short[][] extraDefaults;

    /**
     * Maps a MIDP key code to the game's key: 0-3 up, down, left, right; 4 fire; 5-9 the digits
     * 0, 1, 3, 7, 9; 12 and 13 the left and right soft keys; 14-18 the digits 2, 8, 4, 6, 5; 125
     * no key.
     */
    static int getKeyCode(int key) {
        switch (key) {
            case -1: return 0;
            case -2: return 1;
            case -3: return 2;
            case -4: return 3;
            case -5: return 4;
            case -6: return 12;
            case -7: return 13;
            case Canvas.KEY_NUM0: return 5;
            case Canvas.KEY_NUM1: return 6;
            case Canvas.KEY_NUM3: return 7;
            case Canvas.KEY_NUM7: return 8;
            case Canvas.KEY_NUM9: return 9;
            case Canvas.KEY_NUM2: return 14;
            case Canvas.KEY_NUM8: return 15;
            case Canvas.KEY_NUM4: return 16;
            case Canvas.KEY_NUM6: return 17;
            case Canvas.KEY_NUM5: return 18;
            default: return 125;
        }
    }

    static void setScreen(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        halfScreenWidth = width / 2;
        halfScreenHeight = height / 2;
        // particleRange follows the screen width on every resize.
        particleRange = width;
        // The view is put back at the origin with the new size.
        TileMapRenderer.setViewParams(0, 0, width, height);
    }

    /**
     * Creates the world objects and reads /config.dat: the number of actor types and of resident
     * character slots, then one record per configured type: the type, its character ("" for
     * none, loaded for good), the scene box, the phases (action, facing mode, next phase, phase on
     * a hit), the extra values and, for types that act by themselves, their behaviour.
     */
    static void loadConfig() throws IOException {
        cellGrid = new TileGrid();
        tileMap = new TileMapRenderer();
        stageManager = new SceneLoader();
        renderQueue = new DrawQueue(72);
        // Six entries, matching the six grid layers that GameEngine allocates.
        cellFlags = new boolean[]{true, true, true, false, false, false};
        hasCellFlags = true;
        MapAccess.table = TextRenderer.loadShortTable("/item.str");
        CharacterDataManager.basePath = "/ch/";
        CharacterDataManager.auxBytes = new byte[8];
        CharacterDataManager.spareBytes = new byte[12];
        CharacterDataManager.extraBytes = new byte[8];

        DataReader reader = new DataReader();
        reader.open("/config.dat");
        int types = reader.readShortValue();
        // The second short is the number of resident character slots.
        CharacterDataManager.allocate(32, reader.readShortValue());
        sceneMinX = new short[types];
        sceneMinY = new short[types];
        sceneMaxX = new short[types];
        sceneMaxY = new short[types];
        phaseFrames = new byte[types][];
        phaseVariants = new byte[types][];
        phaseValues = new byte[types][];
        nextPhase = new byte[types][];
        typeSprites = new byte[types];
        extraCounts = new byte[types];
        extraDefaults = new short[types][];
        SceneSprites.sceneData = new SpriteDef[types];
        // -1 marks a type with no character slot. It stays -1 for types that are never listed or
        // whose name is empty.
        for (int i = 0; i < types; i++) {
            typeSprites[i] = -1;
        }
        // Records may cover only some types. Unlisted types keep zero boxes, null phase arrays and
        // no behaviour. Every listed type must be below the count read first, or the array store
        // throws.
        for (int records = reader.readShortValue(); records > 0; records--) {
            int type = reader.readShortValue();
            String name = reader.readUtf8String();
            if (name.length() > 0) {
                // Config characters search from slot 0, so they can take the resident slots below
                // reservedCount, which unloadResidentScenes never forgets.
                loadCharacter(type, name, 0);
            }
            sceneMinX[type] = reader.readShort();
            sceneMinY[type] = reader.readShort();
            sceneMaxX[type] = reader.readShort();
            sceneMaxY[type] = reader.readShort();
            int phases = reader.readShortValue();
            phaseFrames[type] = new byte[phases];
            phaseVariants[type] = new byte[phases];
            phaseValues[type] = new byte[phases];
            nextPhase[type] = new byte[phases];
            for (int p = 0; p < phases; p++) {
                phaseFrames[type][p] = reader.readByte();
                phaseVariants[type][p] = reader.readByte();
                phaseValues[type][p] = reader.readByte();
                nextPhase[type][p] = reader.readByte();
            }
            extraCounts[type] = reader.readByte();
            // The count is a signed byte: a value above 127 reads as negative and the array
            // allocation throws.
            extraDefaults[type] = new short[extraCounts[type]];
            for (int e = 0; e < extraCounts[type]; e++) {
                extraDefaults[type][e] = reader.readShort();
            }
            // A non-zero flag byte means a behaviour record follows. Otherwise the type acts only
            // when driven from elsewhere.
            if (reader.readByte() != 0) {
                SceneSprites.sceneData[type] = readBehaviour(reader);
            }
        }
        reader.close();
    }

    /**
     * A behaviour: idle, walk, alert and retreat phases, attack mode and cooldown, the wait
     * range, the sight box, then each attack: phase, weight, cooldown and its box.
     */
    private static SpriteDef readBehaviour(DataReader reader) throws IOException {
        SpriteDef def = new SpriteDef();
        def.idlePhase = reader.readByte();
        def.walkPhase = reader.readByte();
        def.alertPhase = reader.readByte();
        def.retreatPhase = reader.readByte();
        def.attackMode = reader.readByte();
        def.attackCooldown = reader.readByte();
        def.minTimer = reader.readByte();
        def.maxTimer = reader.readByte();
        def.sightOffsetX = reader.readShort();
        def.sightOffsetY = reader.readShort();
        def.sightWidth = reader.readShort();
        def.sightHeight = reader.readShort();
        // Same signed-byte limit as the extra count: at most 127 attacks.
        def.attackCount = reader.readByte();
        def.attacks = new SpritePart[def.attackCount];
        for (int i = 0; i < def.attackCount; i++) {
            SpritePart attack = new SpritePart();
            attack.phase = reader.readByte();
            attack.weight = reader.readByte();
            attack.cooldown = reader.readByte();
            attack.offsetX = reader.readShort();
            attack.offsetY = reader.readShort();
            attack.width = reader.readShort();
            attack.height = reader.readShort();
            def.attacks[i] = attack;
        }
        return def;
    }

    /** Loads a type's character into the first free slot from the given one, unless it is loaded. */
    private static void loadCharacter(int type, String name, int from) {
        int slot = CharacterDataManager.findFreeSlot(from);
        CharacterDataManager.loadCharacter((short) type, name, slot);
        // typeSprites is set only when the slot ends up holding this name. If not, the type keeps
        // its previous slot or -1.
        if (name.equals(CharacterDataManager.spriteNames[slot])) {
            typeSprites[type] = (byte) slot;
        }
    }

    /** One resource entry of a scene file: the character of actor type id, by name. */
    static void loadSceneResources(DataReader reader, byte id) throws IOException {
        // Scene characters search from reservedCount so that the resident characters below it keep
        // their slots.
        loadCharacter(id, reader.readUtf8String(), CharacterDataManager.reservedCount);
    }

    /** Forgets the characters of the scene, whose slots are about to be freed. */
    static void unloadResidentScenes() {
        for (int i = 0; i < typeSprites.length; i++) {
            // -1 is below reservedCount, so types without a character are left as they are.
            if (typeSprites[i] >= CharacterDataManager.reservedCount) {
                typeSprites[i] = -1;
            }
        }
    }

    static void unloadAll() {
        // depthOrder being null means the grid's arrays were never allocated, so there is nothing
        // to release.
        if (cellGrid != null && cellGrid.depthOrder != null) {
            cellGrid.releaseArrays();
        }
        if (tileMap != null) {
            tileMap.destroy();
        }
        // Arrays are released before the references are dropped. Afterwards loadConfig must run
        // again before any stage.
        CharacterDataManager.clearAll();
        cellGrid = null;
        tileMap = null;
        stageManager = null;
        renderQueue = null;
        SceneSprites.sceneData = null;
        MapAccess.table = null;
    }
}
