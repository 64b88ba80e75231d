/*
 * Loads a binary layout of framed boxes and draws them through a TileRenderer. load reads a color
 * palette, frames of nine parts each, six-byte paired-frame rows and groups of placement entries,
 * in that fixed order. It must run before any drawing, since the draw methods index the arrays it
 * fills. drawFrame walks one group's entries and hands boxes to drawCorners, which paints a
 * frame's center, then its four corners clipped to fit, then its four edges as repeated tiles or
 * colored lines. Corner sizes pass between these steps through instance fields, so concurrent
 * draws on one object share that scratch state.
 */
import java.io.IOException;

public final class NinePatchFrame {
    public byte frameTotal;
    /**
     * Per frame, nine byte arrays in a 3-by-3 layout read row by row: 0, 2, 6 and 8 are corners, 1
     * and 7 the top and bottom edges, 3 and 5 the left and right edges, and 4 the center; byte 0
     * of each is its type.
     */
    public byte[][][] partData;
    public byte frameCount;
    /**
     * Rows of six bytes read by drawSideEdges; a negative frame index in slot 0 or 1 skips that
     * side.
     */
    public byte[][] proFrameParts;
    public byte groupTotal;
    /**
     * Number of entries in each group; a group with a zero or negative count gets no row array in
     * groups.
     */
    private byte[] groupCounts;
    /**
     * Each entry holds six shorts: a kind (an entry of kind -1 or a null entry is skipped), an
     * index, an x and y offset, and two values whose use depends on the kind.
     */
    public short[][][] groups;
    public byte pageCount;
    public byte[] pageData;
    /**
     * Holds the length of each part's array in partData rather than its type; for line edges it is
     * the color count plus two.
     */
    public byte[][] partTypes;
    public DataImage tileSet;
    /**
     * Palette of packed RGB values; line edges store unsigned indexes into it.
     */
    public int[] colors;
    public byte colorCount;
    /**
     * Outputs of computeClipSizes, which the caller reads right after each call.
     */
    private int clipFirst;
    private int clipSecond;
    /**
     * Scratch corner sizes, recomputed on every drawCorners call and used both to draw the corners
     * and to bound the edges between them.
     */
    private int topLeftWidth;
    private int topLeftHeight;
    private int topRightWidth;
    private int topRightHeight;
    private int bottomLeftWidth;
    private int bottomLeftHeight;
    private int bottomRightWidth;
    private int bottomRightHeight;

    /**
     * Draws two frames side by side at the same y; with a left width of 20 and a gap of 6, the
     * right frame starts at x + 26.
     */
    private void drawSideEdges(TileRenderer renderer, int index, int x, int y) {
        // Slots 0 and 1 are the frames of the left and right sides; slots 2 and 3 are the widths,
        // 5 is the gap between them, and 4 is the shared height.
        if (proFrameParts[index][0] >= 0) {
            drawCorners(renderer, proFrameParts[index][0], x, y, proFrameParts[index][2], proFrameParts[index][4]);
        }
        if (proFrameParts[index][1] >= 0) {
            drawCorners(renderer, proFrameParts[index][1], x + proFrameParts[index][2] + proFrameParts[index][5], y, proFrameParts[index][3], proFrameParts[index][4]);
        }
    }

    // Repeats a tile along one axis between start and end; the last tile is cut to fit.
    private void drawTiles(TileRenderer renderer, int tile, int direction, int offset, int start, int end, int align, int corner) {
        // An empty or inverted span draws nothing.
        if (start >= end) {
            return;
        }
        int pos = start;
        int extent;
        // Direction 0 steps along x with offset as the fixed y; any other value steps along y with
        // offset as the fixed x.
        if (direction == 0) {
            extent = tileSet.getFrameWidth(tile);
        } else {
            extent = tileSet.getFrameHeight(tile);
        }
        // Whole tiles are drawn while they fit; for start 10, end 45 and a 16-pixel tile, tiles
        // land at 10 and 26 and the loop stops at 42.
        while (true) {
            if (pos + extent > end) {
                break;
            }
            if (direction == 0) {
                renderer.drawTileAligned(tileSet, tile, pos, offset, corner, align);
            } else {
                renderer.drawTileAligned(tileSet, tile, offset, pos, corner, align);
            }
            pos += extent;
        }
        int rem;
        // The leftover strip, 3 pixels in that example, is cut from the tile's top-left corner and
        // keeps the tile's full size across the other axis.
        if ((rem = (end - pos) % extent) > 0) {
            if (direction == 0) {
                renderer.drawTileRegion(tileSet, tile, pos, offset, corner, align, 0, 0, rem, tileSet.getFrameHeight(tile));
                return;
            }
            renderer.drawTileRegion(tileSet, tile, offset, pos, corner, align, 0, 0, tileSet.getFrameWidth(tile), rem);
        }
    }

    // Draws one line per stored color index, shifting each following line by the given step.
    private void drawSegments(TileRenderer renderer, int index, int seg, int x1, int y1, int x2, int y2, int stepH, int stepV) {
        int startX = x1;
        int startY = y1;
        int endX = x2;
        int endY = y2;
        // A span with no length, or with its end before its start on either axis, draws nothing.
        if (startX == endX && startY >= endY) {
            return;
        }
        if (startY == endY && startX >= endX) {
            return;
        }
        // Colors start at byte 2, so a length of 2 or less means no colors. With three colors on
        // the top edge, lines go at lineY, lineY + 1 and lineY + 2, since each caller passes a
        // step that moves inward.
        if (partTypes[index][seg] > 2) {
            for (int i = 2; i < partData[index][seg].length; i++) {
                renderer.setColor(colors[ByteUtil.unsignedByte(partData[index][seg][i])]);
                renderer.drawLine(startX, startY, endX, endY);
                startX += stepH;
                startY += stepV;
                endX += stepH;
                endY += stepV;
            }
        }
    }

    // Shrinks two opposite corner sizes so that together they fit into the total size.
    private void computeClipSizes(int first, int second, int total) {
        int firstSize = first;
        int secondSize = second;
        // Sizes that already fit are kept. Otherwise equal sizes each get half, and when they
        // differ the larger side gets the space the smaller does not need: 10 and 4 in 12 give 8
        // and 4, while 10 and 8 in 12 give 6 and 6.
        if (firstSize + secondSize > total) {
            if (firstSize == secondSize) {
                secondSize = firstSize = total / 2;
            } else if (firstSize > secondSize) {
                firstSize = total / 2;
                if (secondSize >= firstSize) {
                    secondSize = firstSize;
                } else {
                    firstSize += firstSize - secondSize;
                }
            } else {
                secondSize = total / 2;
                if (firstSize >= secondSize) {
                    firstSize = secondSize;
                } else {
                    secondSize += secondSize - firstSize;
                }
            }
        }
        clipFirst = firstSize;
        clipSecond = secondSize;
    }

    /**
     * Paints one nine-part frame from partData into the box at x, y of size w by h, in the order
     * center, corners, edges, so later parts cover the center. Nothing is drawn for a zero or
     * negative size or when no tile set is loaded.
     */
    private void drawCorners(TileRenderer renderer, int index, int x, int y, int w, int h) {
        if (w > 0 && h > 0 && tileSet != null) {
            // Center type 1 tiles one frame over the box shrunk by the insets in bytes 1 to 4
            // (left, top, right, bottom), with the tile in byte 5 and its transform in byte 6.
            if (partData[index][4][0] == 1) {
                byte tile = partData[index][4][5];
                byte transform = partData[index][4][6];
                int left = x + partData[index][4][1];
                int top = y + partData[index][4][2];
                int right = x + w - partData[index][4][3];
                int bottom = y + h - partData[index][4][4];
                int tileWidth = tileSet.getFrameWidth(tile);
                int tileHeight = tileSet.getFrameHeight(tile);
                for (int row = top; row < bottom; row += tileHeight) {
                    for (int col = left; col < right; col += tileWidth) {
                        boolean clipped = false;
                        int clipWidth = tileWidth;
                        int clipHeight = tileHeight;
                        // Tiles touching or crossing the bottom or right edge are cut; with left
                        // 0, right 20 and 8-pixel tiles, columns at 0 and 8 are whole and the one
                        // at 16 is cut to 4.
                        if (row + tileHeight >= bottom) {
                            clipped = true;
                            clipHeight = bottom - row;
                        }
                        if (col + tileWidth >= right) {
                            clipped = true;
                            clipWidth = right - col;
                        }
                        if (clipped) {
                            renderer.drawTileRegion(tileSet, tile, col, row, 0, transform, 0, 0, clipWidth, clipHeight);
                        } else {
                            renderer.drawTileAligned(tileSet, tile, col, row, 0, transform);
                        }
                    }
                }
            } else if (partData[index][4][0] == 2) {
                // Center type 2 fills the inset box with the RGB color in bytes 5 to 7.
                renderer.setColorRgb(partData[index][4][5] & 0xFF, partData[index][4][6] & 0xFF, partData[index][4][7] & 0xFF);
                renderer.fillRect(x + partData[index][4][1], y + partData[index][4][2], w - partData[index][4][1] - partData[index][4][3], h - partData[index][4][2] - partData[index][4][4]);
            }
            // A corner of type 1 takes its size from its tile; any other type counts as 0 wide and
            // high, so the neighboring edges reach into that corner.
            if (partData[index][0][0] == 1) {
                topLeftWidth = tileSet.getFrameWidth(partData[index][0][1]);
                topLeftHeight = tileSet.getFrameHeight(partData[index][0][1]);
            } else {
                topLeftWidth = 0;
                topLeftHeight = 0;
            }
            if (partData[index][6][0] == 1) {
                bottomLeftWidth = tileSet.getFrameWidth(partData[index][6][1]);
                bottomLeftHeight = tileSet.getFrameHeight(partData[index][6][1]);
            } else {
                bottomLeftWidth = 0;
                bottomLeftHeight = 0;
            }
            if (partData[index][2][0] == 1) {
                topRightWidth = tileSet.getFrameWidth(partData[index][2][1]);
                topRightHeight = tileSet.getFrameHeight(partData[index][2][1]);
            } else {
                topRightWidth = 0;
                topRightHeight = 0;
            }
            if (partData[index][8][0] == 1) {
                bottomRightWidth = tileSet.getFrameWidth(partData[index][8][1]);
                bottomRightHeight = tileSet.getFrameHeight(partData[index][8][1]);
            } else {
                bottomRightWidth = 0;
                bottomRightHeight = 0;
            }
            // Corners sharing a side are clipped in pairs against that side: top and bottom widths
            // against w, left and right heights against h. Each pair must be copied out before the
            // next call overwrites clipFirst and clipSecond.
            computeClipSizes(topLeftWidth, topRightWidth, w);
            topLeftWidth = clipFirst;
            topRightWidth = clipSecond;
            computeClipSizes(bottomLeftWidth, bottomRightWidth, w);
            bottomLeftWidth = clipFirst;
            bottomRightWidth = clipSecond;
            computeClipSizes(topLeftHeight, bottomLeftHeight, h);
            topLeftHeight = clipFirst;
            bottomLeftHeight = clipSecond;
            computeClipSizes(topRightHeight, bottomRightHeight, h);
            topRightHeight = clipFirst;
            bottomRightHeight = clipSecond;
            // Corner bytes are tile, transform, x offset and y offset; right and bottom corners
            // measure their offsets back from the far side of the box, and each draws only its
            // clipped size from the tile's top-left.
            if (partData[index][0][0] == 1) {
                renderer.drawTileRegion(tileSet, partData[index][0][1], x + partData[index][0][3], y + partData[index][0][4], 0, partData[index][0][2], 0, 0, topLeftWidth, topLeftHeight);
            }
            if (partData[index][2][0] == 1) {
                renderer.drawTileRegion(tileSet, partData[index][2][1], x + w - partData[index][2][3], y + partData[index][2][4], 24, partData[index][2][2], 0, 0, topRightWidth, topRightHeight);
            }
            if (partData[index][6][0] == 1) {
                renderer.drawTileRegion(tileSet, partData[index][6][1], x + partData[index][6][3], y + h - partData[index][6][4], 36, partData[index][6][2], 0, 0, bottomLeftWidth, bottomLeftHeight);
            }
            if (partData[index][8][0] == 1) {
                renderer.drawTileRegion(tileSet, partData[index][8][1], x + w - partData[index][8][3], y + h - partData[index][8][4], 40, partData[index][8][2], 0, 0, bottomRightWidth, bottomRightHeight);
            }
            if (partData[index][1][0] == 1) {
                // Edges, tiled or lines, run between the clipped corner sizes, 0 where a corner is
                // not tiled.
                drawTiles(renderer, partData[index][1][1], 0, y + partData[index][1][3], x + topLeftWidth, x + w - topRightWidth, partData[index][1][2], 0);
            } else if (partData[index][1][0] == 2) {
                // Byte 1 is the line edge's distance from the box edge, less 1 for the first line.
                int lineY = y + partData[index][1][1] - 1;
                drawSegments(renderer, index, 1, x + topLeftWidth, lineY, x + w - topRightWidth, lineY, 0, 1);
            }
            if (partData[index][7][0] == 1) {
                // The bottom edge's tile offset in byte 3 is measured up from the bottom of the
                // box.
                drawTiles(renderer, partData[index][7][1], 0, y + h - partData[index][7][3], x + bottomLeftWidth, x + w - bottomRightWidth, partData[index][7][2], 36);
            } else if (partData[index][7][0] == 2) {
                int lineY = y + h - partData[index][7][1] - 1;
                drawSegments(renderer, index, 7, x + bottomLeftWidth, lineY, x + w - bottomRightWidth, lineY, 0, -1);
            }
            if (partData[index][3][0] == 1) {
                // Side edges tile downward (direction 1) between the clipped corner heights of
                // their own side.
                drawTiles(renderer, partData[index][3][1], 1, x + partData[index][3][3], y + topLeftHeight, y + h - bottomLeftHeight, partData[index][3][2], 0);
            } else if (partData[index][3][0] == 2) {
                int lineX = x + partData[index][3][1] - 1;
                drawSegments(renderer, index, 3, lineX, y + topLeftHeight, lineX, y + h - bottomLeftHeight, 1, 0);
            }
            if (partData[index][5][0] == 1) {
                drawTiles(renderer, partData[index][5][1], 1, x + w - partData[index][5][3], y + topRightHeight, y + h - bottomRightHeight, partData[index][5][2], 24);
            } else if (partData[index][5][0] == 2) {
                // The right line edge is measured in from x + w and steps left once per color.
                int lineX = x + w - partData[index][5][1] - 1;
                drawSegments(renderer, index, 5, lineX, y + topRightHeight, lineX, y + h - bottomRightHeight, -1, 0);
            }
        }
    }

    /**
     * Draws every entry of one group at positions offset from x and y. Kind 1 draws partData frame
     * [1] into a box [4] wide and [5] high; kind 0 draws tile [1] with [4] as its transform. The
     * group must be below groupTotal, and groupCounts is only filled by load.
     */
    public final void drawFrame(TileRenderer renderer, int group, int[] argv, int x, int y) {
        for (int part = 0; part < groupCounts[group]; part++) {
            Object target = null;
            // Null entries and entries of kind -1 are skipped.
            if (!(groups[group][part] == null || groups[group][part][0] == -1)) {
                if (groups[group][part][0] == 1) {
                    drawCorners(renderer, groups[group][part][1], x + groups[group][part][2], y + groups[group][part][3], groups[group][part][4], groups[group][part][5]);
                } else if (groups[group][part][0] == 0) {
                    renderer.drawTileAligned(tileSet, groups[group][part][1], x + groups[group][part][2], y + groups[group][part][3], 0, groups[group][part][4]);
                } else if (groups[group][part][0] == 2) {
                    if (target != null) {
                        drawSideEdges(renderer, groups[group][part][1], x + groups[group][part][2], y + groups[group][part][3]);
                    }
                }
            }
        }
    }

    /**
     * Reads the tile image and then the layout file; nothing past the header is read unless the
     * file starts with the UTF string SEUI followed by the short 10000, and tileSet is set either
     * way.
     */
    public final void load(String imageName, String path) throws IOException {
        tileSet = DataImage.load(imageName);
        DataReader reader = new DataReader();
        reader.open(path);
        if (reader.readUtf8String().equals("SEUI")) {
            if (reader.readShort() == 10000) {
                // Counts are signed bytes, so a count above 127 reads as negative and that
                // section's array is not allocated.
                colorCount = reader.readByte();
                new StringBuffer().append("color count:").append(colorCount).toString();
                if (colorCount > 0) {
                    colors = new int[colorCount];
                    int color = 0;
                    while (color < colorCount) {
                        // Each color is three read bytes packed into an int after a zero high
                        // byte.
                        colors[color] = ByteUtil.bytesToInt((byte) 0, reader.readByte(), reader.readByte(), reader.readByte(), true);
                        color++;
                    }
                }
                frameTotal = reader.readByte();
                new StringBuffer().append("SEUiFrame:").append(frameTotal).toString();
                if (frameTotal > 0) {
                    partData = new byte[frameTotal][9][];
                    partTypes = new byte[frameTotal][9];
                    int frame = 0;
                    while (frame < frameTotal) {
                        int part = 0;
                        while (part < 9) {
                            // Each part starts with a type byte, and type 0 keeps just that byte.
                            // Corners of other types read four more bytes, edges of type 2 read an
                            // offset and a color count and then that many color indexes, other
                            // edge types read three bytes, and the center reads four insets plus
                            // two bytes for type 1 or three for type 2.
                            byte type = reader.readByte();
                            int headerLength = 1;
                            byte lineOffset = 0;
                            if (type == 0) {
                                partTypes[frame][part] = 1;
                            } else if (part == 0 || part == 2 || part == 6 || part == 8) {
                                partTypes[frame][part] = 5;
                            } else if (part == 3 || part == 5 || part == 1 || part == 7) {
                                if (type == 2) {
                                    lineOffset = reader.readByte();
                                    partTypes[frame][part] = (byte) (reader.readByte() + 2);
                                    headerLength = 2;
                                } else {
                                    partTypes[frame][part] = 4;
                                }
                            } else if (part == 4) {
                                if (type == 2) {
                                    partTypes[frame][part] = 8;
                                } else if (type == 1) {
                                    partTypes[frame][part] = 7;
                                }
                            }
                            // Header bytes (the type, and for line edges the offset) are written
                            // first so reading starts after them; a line edge with three colors
                            // gets length 5 and reads indexes 2 to 4.
                            partData[frame][part] = new byte[partTypes[frame][part]];
                            partData[frame][part][0] = type;
                            if (headerLength == 2) {
                                partData[frame][part][1] = lineOffset;
                            }
                            if (partTypes[frame][part] > headerLength) {
                                partData[frame][part] = reader.readBytes(partData[frame][part], headerLength, partTypes[frame][part] - headerLength);
                            }
                            ++part;
                        }
                        ++frame;
                    }
                }
                frameCount = reader.readByte();
                new StringBuffer().append("SEUiProFrame:").append(frameCount).toString();
                if (frameCount > 0) {
                    proFrameParts = new byte[frameCount][6];
                    int proFrame = 0;
                    while (proFrame < frameCount) {
                        // Each row is six raw bytes in the order drawSideEdges expects.
                        proFrameParts[proFrame] = reader.readBytes(proFrameParts[proFrame], 0, 6);
                        ++proFrame;
                    }
                }
                groupTotal = reader.readByte();
                if (groupTotal > 0) {
                    groups = new short[groupTotal][][];
                    groupCounts = new byte[groupTotal];
                    int group = 0;
                    while (group < groupTotal) {
                        // Each group has a count byte, then six shorts per entry in the order
                        // drawFrame reads them.
                        groupCounts[group] = reader.readByte();
                        if (groupCounts[group] > (byte) 0) {
                            groups[group] = new short[groupCounts[group]][6];
                            int entry = 0;
                            while (entry < groupCounts[group]) {
                                int field = 0;
                                while (field < 6) {
                                    groups[group][entry][field] = reader.readShort();
                                    ++field;
                                }
                                ++entry;
                            }
                        }
                        ++group;
                    }
                }
                pageCount = reader.readByte();
                new StringBuffer().append("mTapPageCount:").append(pageCount).toString();
                if (pageCount > 0) {
                    // The page block holds seven bytes more than its count.
                    pageData = new byte[pageCount + 7];
                    pageData = reader.readBytes(pageData, 0, pageCount + 7);
                }
            }
        }
        reader.close();
    }
}
