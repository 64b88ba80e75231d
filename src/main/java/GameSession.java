/*
 * Holds the mutable state of one play session as statics and resets it. reset allocates cellGrid
 * before calling clearCells, which fills it; on the first reset xPositions is still null, so
 * clearCells skips it and the position arrays are created afterwards. updateCell reads a cellGrid
 * row as x, y, a flag and a facing value and moves a layer 2 sprite of GameData.cellGrid onto it.
 */
import java.io.IOException;

public final class GameSession {

	static byte tempByte;

	public static int touchedSlot = -1;
	public static int touchedLayer = -1;

	static int tickCount = 0;
	static int scoreDelta;

	static int bonusA;
	static int bonusB;
	static int stageIndex;

	static int timerA;
	static int timerB;

	static int maxHealth = 200;
	public static int health = 0;
	public static int attack = 10;
	public static int defense = 5;
	static int pauseFlag = 0;

	public static boolean paused = false;
	public static int coins;
	public static boolean active = false;

	public static int[][] cellGrid;

	public static int combo;

	public static int streak;

	public static int hitCount;

	public static boolean finished = false;
	public static int moveCount = 0;
	static int dropCount = 0;
	public static int clearCount = 0;
	static boolean runEnding = false;
	static int hintCount = 0;
	static int retryCount = 0;
	static int errorCount = 0;
	static int spawnCount = 0;
	static int runEndScreen = 0;
	static final int[][] layoutTable = new int[][] { { 90, 35, 50, 10},
			{ 80, 25, 40, 15 }, { 70, 20, 30, 20 }, { 60, 15, 20, 25 } };
	public static int roundNumber = 0;
	public static DataImage[] animations;
	public static int[] xPositions;
	public static int[] yPositions;
	public static int[] colorIds;
	public static int itemCount;

	public static boolean soundOn;
	public static int pressCount;

	public static int lastTouchRow = -1;
	public static int lastTouchCol = -1;
	public static byte[] buffer;
	public static int invincibleTimer = 0;
	static int moveLimit;
	static int shopItemA;
	static int shopItemB;
	static int streakA;
	static int streakB;
	static int streakC;
	/**
	 * Marks the session active, rounds the screen height, spawns three sprites in layer 2 at
	 * indices 0 to 2, then zeroes the counters and rebuilds the grid, the position arrays and the
	 * animations.
	 */
	public final void reset(GameEngine world) {
		active = true;
		GameData.playerLayer = 2;

		// 高度对齐到16的倍数再减一
		ScreenConfig.screenHeight = ScreenConfig.screenHeight / 16;
		ScreenConfig.screenHeight <<= 4;
		ScreenConfig.screenHeight--;

		touchedSlot = -1;
		touchedLayer = -1;

		GameData.playerIndex = 0;
		// Outside demo mode the first sprite starts at (screenWidth, screenHeight + 30), using the
		// height rounded above; in demo mode it starts at (0, 0).
		if (!GameEngine.isDemo)
			GameData.cellGrid.spawnAt((byte) 2, (byte) 0,
					ScreenConfig.screenWidth, ScreenConfig.screenHeight + 30,
					(short)3, (byte) 0, (byte) 0, (byte) 35, (byte) 0, (byte) 0, (short)1);
		else
			GameData.cellGrid.spawnAt((byte) 2, (byte) 0,
					0, 0,
					(short)3, (byte) 0, (byte) 0, (byte) 35, (byte) 0, (byte) 0, (short)1);
		GameData.cellGrid.spawnAt((byte) 2, (byte) 1, 0, 0,
				(short)18, (byte) 0, (byte) 0, (byte) 36, (byte) 0, (byte) 0, (short)2);
		GameData.cellGrid.spawnAt((byte) 2, (byte) 2, 0, 0,
				(short)19, (byte) 0, (byte) 0, (byte) 37, (byte) 0, (byte) 0, (short)3);

		tickCount = 10;
		maxHealth = maxHealth + scoreDelta;
		attack = attack + 5;
		defense = defense + 1;

		// This overwrites the maxHealth, attack and defense changes made just above, so those
		// adjustments never survive reset.
		maxHealth = 200;
		health = 200;
		pauseFlag = 0;
		// 20 rows of 4 columns; clearCells indexes this array, so it must be allocated first.
		cellGrid = new int[20][4];
		clearCells(); // 初始化所有格子
		finished = false;
		moveCount = 0;
		clearCount = 0;
		dropCount = 0;
		hintCount = 0;
		runEnding = false;
		paused = false;
		runEndScreen = 0;
		retryCount = 0;
		errorCount = 0;
		spawnCount = 0;
		roundNumber = 0;

		// Ten slots are allocated, and the loop below fills indices 0 to 8 from b1.dat to b9.dat.
		// Index 9 stays null, as does any slot whose file fails to load.
		animations = new DataImage[10];
		xPositions = new int[100];
		yPositions = new int[100];
		colorIds = new int[100];
		itemCount = 0;
		invincibleTimer = 0;
		pressCount = 0;
		attack = 10;
		defense = 5;
		scoreDelta = 0;
		bonusA = 0;
		bonusB = 0;
		stageIndex = 0;

		timerA = 0;
		timerB = 0;
		for (int i = 1; i < 10; i++) {
			try {
				animations[i - 1] = DataImage.load("b" + i + ".dat");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		buffer = new byte[2];
	}

	/**
	 * Besides setting every grid cell to -1, resets the per-round counters, zeroes the 100
	 * position and colour entries when they exist, sets layer modes 1 and 2 of GameData.cellGrid
	 * to 0 and clears the touch selection.
	 */
	static void clearCells() {
		roundNumber = 0;
		combo = 0;
		streak = 0;
		hitCount = 0;
		for (int i = 0; i < cellGrid.length; i++)
			for (int j = 0; j < cellGrid[0].length; j++)
				cellGrid[i][j] = -1;// 设置每一格都是空, 空为-1.
		finished = false;
		paused = false;
		moveCount = 0;
		clearCount = 0;
		retryCount = 0;
		errorCount = 0;

		if (xPositions != null) {
			for (int k = 0; k < 100; k++) {
				xPositions[k] = 0;
				yPositions[k] = 0;
				colorIds[k] = 0;
			}
		}
		GameData.cellGrid.layerMode[2] = 0;
		GameData.cellGrid.layerMode[1] = 0;
		touchedSlot = -1;
		touchedLayer = -1;
	}

	/**
	 * Moves sprite spriteIndex of layer 2 to the stored cell position only when the layer has a
	 * non-zero offset and the sprite is elsewhere. With zero offset the sprite's phase is set to 0.
	 */
	static void updateCell(int spriteIndex, int cellIndex) {
		int x = GameData.cellGrid.getPosX((byte) 2, spriteIndex);
		int y = GameData.cellGrid.getPosY((byte) 2, spriteIndex);
		// The offset checked belongs to the player's sprite (playerIndex), not to spriteIndex, so
		// the player's movement decides whether spriteIndex is synced.
		int dx = GameData.cellGrid.getOffsetX(
				(byte) 2, GameData.playerIndex);
		int dy = GameData.cellGrid.getOffsetY(
				(byte) 2, GameData.playerIndex);
		if (dx != 0 || dy != 0) { // 有偏移时同步到格子位置
			if (x != cellGrid[cellIndex][0]
					|| y != cellGrid[cellIndex][1]) {
				GameData.cellGrid.setPosition((byte) 2,
						spriteIndex, cellGrid[cellIndex][0],
						cellGrid[cellIndex][1]);
				// Clears spriteIndex's own offset once it is placed on the stored cell.
				GameData.cellGrid.setOffset((byte) 2,
						spriteIndex, (byte) 0, (byte) 0);
				// A flag value of 1 in column 2 applies the stored facing from column 3 and sets
				// the phase to 1.
				if (cellGrid[cellIndex][2] == 1) {
					GameData.cellGrid.setFacing(
							(byte) 2, spriteIndex,
							(byte) cellGrid[cellIndex][3]);
					GameData.cellGrid.setPhase((byte) 2, spriteIndex,
							(byte) 1);
				}
			}
		} else {
			if (dx == 0 && dy == 0) {
				if (cellGrid[cellIndex][2] == 0 || dx == 0 && dy == 0) {
					GameData.cellGrid.setPhase((byte) 2, spriteIndex,
							(byte) 0);
				}
			}

		}
	}
}
