/**
 * Static drawing helpers for the HUD. drawNumber prints a value digit by digit from a strip image
 * that holds ten glyphs of equal width. drawFrame tiles a bordered box from edge and corner images
 * around a filled rectangle. Both methods finish by resetting the renderer's clip to the full
 * GameData screen size, so callers get a whole-screen clip back.
 */
public final class HudRenderer
{
	public static int[] widths;
	public static int[] heights;
	public static int[] offsetX;
	public static int[] offsetY;
	public static int[] colors;
	public static int[] frameIds;
	public static int frameCount;
	public static DataImage[] sprites;

	/**
	 * Digits are drawn right to left: slot i sits at x + (digits-1-i) * glyphWidth. The strip is
	 * shifted left by glyphWidth times the digit, so the one-glyph clip window shows that digit.
	 * Example: value 305, digits 4 and padZeros false draws 5, 0 and 3 in the last three slots and
	 * skips the first one. A value of 0 still draws a single 0.
	 */
	static void drawNumber(TileRenderer renderer, DataImage dataImage, int value,
			int x, int y, int digits, int anchor, boolean padZeros) {
		int place = 1;
		int i = 0;
		byte b = 0;
		while (i < digits) {
			if (value >= place)
				b = (byte) (value / place % 10);
			if (padZeros || place <= value || (value == 0 && i == 0)) {
				renderer.setClip(x + (digits - 1 - i) * dataImage.getWidth() / 10,
						y, dataImage.getWidth() / 10,
						dataImage.getHeight());
				renderer.drawFrame(dataImage,
						x + (digits - 1 - i) * dataImage.getWidth() / 10
								- dataImage.getWidth() / 10 * b,
						y, 0);
			}
			place *= 10;
			// b is reset on each pass, so a place above the value's top digit draws as 0 when
			// padZeros is set.
			b = 0;
			++i;
		}
		renderer.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
	}

	/**
	 * The top and bottom rows repeat LoadingScreen.images[7] in 16-pixel steps, leaving 16 pixels
	 * at each end for the corners. The fill is inset by 5 pixels, the sides repeat edgeImage, and
	 * the four corners use cornerImage with frame indexes 0 to 3.
	 */
	public static void drawFrame(TileRenderer renderer, int color, int x, int y,
			int width, int height, DataImage edgeImage, DataImage cornerImage) {
		int i = 0;
		while (i < width / 16 - 2) {
			renderer.drawFrameAligned(LoadingScreen.images[7],
					0 + (i << 4) + 16, y + 16, 0x24, 0);
			renderer.drawFrameAligned(LoadingScreen.images[7],
					0 + (i << 4) + 16, y + height, 0x24, 1);
			++i;
		}
		renderer.setColor(color);
		renderer.fillRect(5, y + 5, width - 18, height - 10);
		i = 0;
		while (i < height / 16 - 2) {
			renderer.drawFrame(edgeImage, 0, y + (i << 4) + 16, 0);
			renderer.drawFrameAligned(edgeImage, 0 + width, y + (i << 4) + 16,
					0x18, 3);
			++i;
		}
		renderer.drawFrame(cornerImage, 0, y, 0);
		renderer.drawFrameAligned(cornerImage, 0, y + height, 0x24, 1);
		renderer.drawFrameAligned(cornerImage, 0 + width, y, 0x18, 2);
		renderer.drawFrameAligned(cornerImage, 0 + width, y + height, 0x28, 3);
		renderer.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
	}
}
