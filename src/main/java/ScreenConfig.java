/**
 * Holds shared, mutable screen size, cell size and drawing offset values as static fields.
 */
public final class ScreenConfig {
	public static int screenWidth = 120;
	public static int screenHeight = 160;
	public static int cellWidth = 16;
	public static int cellHeight = 16;
	
	
	public static int offsetX = 0;
	public static int offsetY = 0;
}
