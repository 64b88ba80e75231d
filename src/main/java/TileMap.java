/*
 * Two tables are loaded from files, and getRow looks up rows[indices[top][stackIndex]], so both
 * loads must run before getRow.
 */
import java.io.IOException;

public final class TileMap {
	short[][] indices;
	private short[][] rows;

	public final void loadRows(String path) throws IOException {
		rows = TextRenderer.loadShortTable(path); // 内容存入rows[][]
	}

	public final void loadIndices(String path) throws IOException {
		DataReader reader = new DataReader();
		reader.open(path);
		short rowCount = reader.readCompactShort();
		indices = new short[rowCount][];
		for (int row = 0; row < rowCount; row++) {
			// The stored size is one more than the entry count, so 4 gives 3 entries; a value of 1
			// or less leaves that row null.
			int rowSize = reader.readCompactShort() - 1;
			if (rowSize > 0) {
				indices[row] = new short[rowSize];
				for (int col = 0; col < rowSize; col++) {
					indices[row][col] = reader.readCompactShort();
				}
			}
		}
		reader.close();
	}

	public final short[] getRow( int top, int stackIndex) {
		return rows[indices[top][stackIndex]];
	}
}
