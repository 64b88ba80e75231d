/**
 * The item table: one row of values per item id (column 0 the item type, 5 the largest stack, 6
 * the number of extra values a slot keeps), loaded by GameData.loadConfig.
 */
final class MapAccess {
    static short[][] table;

    static int getMapValue(int itemId, int column) {
        // An out-of-range id or column throws. The table is null after GameData.unloadAll.
        return table[itemId][column];
    }
}
