/**
 * Per-stage fight state, attached to the grid as TileGrid.session: enemyState per layer-1 slot,
 * effectState per layer-4 slot, and the boss fields.
 */
public final class StageLogic {
    /**
     * One row of 13 values for each layer-1 slot; clearCell zeroes entry 0 when the slot is freed,
     * so a reused slot starts afresh.
     */
    int[][] enemyState = new int[32][13];
    int[][] effectState = new int[64][5];
    int rewardSlot = 12;
    int pendingClears;
    int pendingCount;
    int targetLayer;
    int targetCell;
    boolean locked;

    /** A hit on an enemy: the hit spark shows where it was struck. */
    void spawnEnemies(int layer, int idx, int attackPhase) {
        TileGrid grid = GameData.cellGrid;
        // The spark goes on layer 4 at the struck sprite's own position.
        grid.spawn(4, grid.getPosX(layer, idx), grid.getPosY(layer, idx), (short) 104, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) -1);
    }

    /**
     * Removes a sprite from the grid with its behaviour; its slot starts afresh when reused. With
     * credit, a kill counts toward the missions that ask for it.
     */
    static void clearCell(int layer, int idx, boolean credit) {
        TileGrid grid = GameData.cellGrid;
        grid.setFree(layer, idx, true);
        SceneSprites.spriteCache[layer][idx] = null;
        // Only layer 1 has rows in enemyState, so the other layers have nothing to reset.
        if (layer == 1) {
            grid.session.enemyState[idx][0] = 0;
        }
        if (credit) {
            TaskPool.findByKind(grid.getTileId(layer, idx));
        }
    }
}
