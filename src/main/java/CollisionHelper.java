/**
 * Movement against the map: each map cell has an attribute byte whose low bits block a move
 * up (1), down (2), left (4) or right (8); outside the map every move is blocked.
 */
final class CollisionHelper {

    private static int attributeAt(int x, int y) {
        TileMapRenderer map = GameData.tileMap;
        // -1 has every bit set, so any mask reports a block outside the map, negative coordinates
        // included.
        if (x < 0 || y < 0 || x >= TileMapRenderer.viewParams[0][2] || y >= TileMapRenderer.viewParams[1][2]) {
            return -1;
        }
        // The row comes from dividing y by header[2], and the column from dividing x by header[1].
        return map.tileMap[y / map.header[2]][x / map.header[1]];
    }

    static boolean hasTileAttribute(int x, int y, int mask) {
        return (attributeAt(x, y) & mask) != 0;
    }

    /** Whether the vertical line at edgeX from top to bottom, sampled every step pixels, is blocked. */
    static boolean hitsHorizontalEdge(int edgeX, int top, int bottom, int step, int mask) {
        for (int y = top; y < bottom; y += step) {
            if (hasTileAttribute(edgeX, y, mask)) {
                return true;
            }
        }
        // The far end is always tested, even when the steps skip it. Top 0, bottom 20 and step 8
        // sample 0, 8, 16 and 20.
        return hasTileAttribute(edgeX, bottom, mask);
    }

    /** Whether the horizontal line at edgeY from left to right, sampled every step pixels, is blocked. */
    static boolean hitsVerticalEdge(int edgeY, int left, int right, int step, int mask) {
        for (int x = left; x < right; x += step) {
            if (hasTileAttribute(x, edgeY, mask)) {
                return true;
            }
        }
        return hasTileAttribute(right, edgeY, mask);
    }

    /** Cancels this frame's move of a sprite on each axis where its scene box would enter a blocked cell. */
    static void moveEntity(int layer, int slot) {
        TileGrid grid = GameData.cellGrid;
        int dx = grid.getOffsetX(layer, slot);
        int dy = grid.getOffsetY(layer, slot);
        int left = grid.getMinX(layer, slot);
        int right = grid.getMaxX(layer, slot);
        int top = grid.getMinY(layer, slot);
        int bottom = grid.getMaxY(layer, slot);
        // The edge is tested where it would be after the move. A block zeroes only this axis's
        // offset and leaves the box untouched.
        if (dx > 0 && hitsHorizontalEdge(right + dx, top, bottom, 8, 8) || dx < 0 && hitsHorizontalEdge(left + dx, top, bottom, 8, 4)) {
            grid.setOffsetX(layer, slot, (byte) 0);
        }
        // This test spans the box's x range from before any horizontal move.
        if (dy > 0 && hitsVerticalEdge(bottom + dy, left, right, 8, 2) || dy < 0 && hitsVerticalEdge(top + dy, left, right, 8, 1)) {
            grid.setOffsetY(layer, slot, (byte) 0);
        }
    }
}
