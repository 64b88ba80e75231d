/**
 * Sprites of depth-sorted layers, kept in y order by SpriteLayer.paintLayer and drawn by
 * flush once every layer has run: cellIndices holds the layer, cellLayers the slot.
 */
final class DrawQueue {
    RingList cellChain;
    int[] cellIndices;
    int[] cellLayers;
    boolean dirty = true;

    DrawQueue(int capacity) {
        this.cellChain = new RingList((short) capacity);
        this.cellIndices = new int[capacity];
        this.cellLayers = new int[capacity];
    }

    final void flush(TileRenderer g) {
        RingList chain = this.cellChain;
        int node = chain.head;
        // Only count nodes are drawn, following next from head.
        for (int i = 0; i < chain.count; i++) {
            GameData.cellGrid.paintCell(this.cellIndices[node], g, this.cellLayers[node]);
            node = chain.next[node];
        }
        // The chain is emptied by resetting count and tail, so the next frame's layers refill it
        // from head.
        chain.count = 0;
        chain.tail = chain.head;
    }
}
