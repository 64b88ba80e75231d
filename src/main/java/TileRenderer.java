/*
 * Wraps a Graphics target and its size, and draws DataImage frames with anchor alignment, region
 * clipping and flips through the Nokia DirectGraphics extension. setTarget (or of) must run first,
 * since every method draws through graphics. Fill and resetClip cover 0,0 to width,height.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public final class TileRenderer {
	Graphics graphics;
	public int width; // 绘制目标大小
	public int height;

	public final void setTarget(Graphics g, int width, int height) {
		this.graphics = g;
		this.width = width;
		this.height = height;
	}
	
	public final void setFont(FontMetrics metrics) {
		graphics.setFont(metrics.font);
	}

	/**
	 * Drawing goes into the first frame of the image. The target size comes from getWidth and
	 * getHeight, which resetClip and the fill methods use.
	 */
	public static TileRenderer of(DataImage img) {
		// 设置DataImage为canvas
		TileRenderer renderer = new TileRenderer();
		// 配置画布
		renderer.setTarget(img.frames[0].getGraphics(), img.getWidth(), img.getHeight());
		return renderer;
	}

	public final void drawTile(DataImage image, int frame, int x, int y, int anchor) {
		if (image == null) // 判断图片是否存在
			return;
		// An out-of-range frame is skipped silently; the anchor goes straight to drawImage, unlike
		// the aligned variants.
		if (frame < 0 || frame >= image.getFrameCount()) {
			return;
		}
		graphics.drawImage(image.frames[frame], x, y, anchor);
	}

	public final void drawTileAligned(DataImage image, int frame, int x, int y, int anchor, int transform) {
		if (image == null) {
			return;
		}
		// The region is the whole frame with zero offset.
		drawTileRegion(image, frame, x, y, anchor, transform, 0, 0, image.getFrameWidth(frame), image.getFrameHeight(frame));
	}

	public final void drawTileRegion(DataImage image, int frame, int x, int y, int anchor, int transform, int offsetX, int offsetY, int width, int height) {
		if (image == null) {
			return;
		}
		if (frame < 0 || frame >= image.getFrameCount()) {
			return;
		}

		DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
		// clipRect only narrows the current clip, so the old clip is saved here to be restored
		// after drawing.
		int clipX = graphics.getClipX(), clipY = graphics.getClipY(), clipWidth = graphics.getClipWidth(), clipHeight = graphics.getClipHeight();
		// Bits 1 and 8 match Graphics.HCENTER and RIGHT, and 2 and 32 match VCENTER and BOTTOM.
		// Alignment uses the full frame size, not the region's width and height.
		x = alignCoordinate(x, image.getFrameWidth(frame), anchor, 1, 8);
		y = alignCoordinate(y, image.getFrameHeight(frame), anchor, 2, 32);
		// Only the region, width by height from offsetX, offsetY of the frame, shows at x, y.
		graphics.clipRect(x, y, width, height);
		// A transform other than 0 to 3 draws nothing, but the clip is still restored.
		switch (transform) {
		case 0:
			// The frame is shifted back by the offset so its point offsetX, offsetY lands at x, y.
			// Anchor 0 is passed because alignment is already applied.
			graphics.drawImage(image.frames[frame], x - offsetX, y - offsetY, 0);
			break;
		case 1:
			dg.drawImage(image.frames[frame], x - offsetX, y - offsetY, 0, DirectGraphics.FLIP_VERTICAL);
			break;
		case 2:
			dg.drawImage(image.frames[frame], x - offsetX, y - offsetY, 0, DirectGraphics.FLIP_HORIZONTAL);
			break;
		case 3:
			dg.drawImage(image.frames[frame], x - offsetX, y - offsetY, 0, DirectGraphics.ROTATE_180);
			break;
		}
		// The clip is set back to the one read before drawing.
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public final void drawFrame(DataImage image, int x, int y, int anchor) {
		drawTile(image, 0, x, y, anchor);
	}
	
	public final void drawFrameAligned(DataImage image, int x, int y, int anchor, int transform) {
		drawTileAligned(image, 0, x, y, anchor, transform);
	}

	// 锚点参数anchor未被使用
	public final void drawFrameRegion(DataImage image, int x, int y, int anchor, int offsetX, int offsetY, int width, int height) {
		// The transform is also fixed at 0, so the region is never flipped.
		drawTileRegion(image, 0, x, y, 0, 0, offsetX, offsetY, width, height);
	}

	public final void setColor(int color) { // 设置物体颜色
		graphics.setColor(color);
	}

	public final void setColorRgb(int r, int g, int b) {
		graphics.setColor(r, g, b);
	}

	public final void setClip(int x, int y, int width, int height) { // 设置裁剪区域
		graphics.setClip(x, y, width, height);
	}

	public final void resetClip() {
		setClip(0, 0, width, height);
	}

	public final void drawLine(int sx, int sy, int ex, int ey) {
		graphics.drawLine(sx, sy, ex, ey);
	}

	public final void drawRect(int x, int y, int width, int height) {
		graphics.drawRect(x, y, width, height);
	}

	public final void fillRect(int x, int y, int width, int height) {
		graphics.fillRect(x, y, width, height);
	}

	public final void drawText(String str, int x, int y, int anchor) {
		graphics.drawString(str, x, y, anchor);
	}

	public final void fillBackgroundRgb(int r, int g, int b) {
		setColorRgb(r, g, b);
		fillRect(0, 0, width, height);
	}

	public final void fillBackground(int color) {
		setColor(color);
		fillRect(0, 0, width, height);
	}

	public static int alignCoordinate(int pos, int size, int flags, int centerFlag, int endFlag) {
		// The end flag is checked first, so it wins if both flags are set. For pos 100 and size
		// 30: end gives 70, center gives 85.
		if ((flags & endFlag) == endFlag) {
			pos -= size;
		} else if ((flags & centerFlag) == centerFlag) {
			// Halving rounds down, so a size of 31 shifts by 15.
			pos -= size >> 1;
		}
		return pos;
	}
}
