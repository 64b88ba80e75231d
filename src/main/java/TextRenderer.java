/*
 * Draws text given as arrays of char codes, using a 12x12 one-bit font that initialize loads once,
 * inside a clipped box. Inline '#' tags set color, underline, rainbow, outline, tab and line
 * break, and codes below 127 are drawn half width (fontSize/2) while the rest are full width.
 * setText runs the three-argument draw twice without a canvas: the first pass counts lines, and
 * the second saves the formatting state at each page start into lineStates, which later draws
 * restore to begin mid-text. nextPage, prevPage and stepPageIsDone move between pages, with an
 * optional typewriter reveal of one more char per draw. The six-argument draw instead draws the
 * whole text and scrolls it vertically.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;

/**
 * Tags: c plus one digit picks colorTable[digit], u and b toggle underline and rainbow, s plus two
 * digits turns the outline on (fill, outline) or, when already on, off, n resets all, t adds a
 * 15-pixel tab and r breaks the line.
 */
public final class TextRenderer {

    // Formatting tag letters that may follow '#'
    private static char[] tagChars = {'c', 'u', 'b', 's', 'n', 't', 'r'};
    /**
     * Rainbow text uses one of these per frame, stepped by resetFrame.
     */
    private static int[] rainbowColors = {0x00ff0000, 0x0000ff00, 0x000000ff, 0x00ff00ff, 0x00ffff00, 0x0000ffff, 0x00f0f0f0, 0x00ffffff, 0x00000000};
    private static int[] colorTable;
    public static int fontSize = 0;
    private static int lineHeight = 0;
    /**
     * One row per page from page 2 on: start char index, color, underline and rainbow as 1 or -1,
     * then outline fill and outline colors or -1; row k holds the state at the start of page k+2.
     */
    public int[][] lineStates;
    private int lineIndex = 0;
    /**
     * True while setText measures; recordLine saves only then, and draw then ignores pageFull and
     * the typewriter.
     */
    private boolean initializing = true;
    private int totalLines = 0;
    private int lineCounter = 0;
    private int lineOffset = 0;
    private int linesPerPage = 0;
    public int pageCount = 0;
    public int currentPage = 0;
    public short[] text = null;
    private int cursorX = 0;
    private int cursorY = 0;
    private int viewWidth = 0;
    private int viewHeight = 0;
    private int viewX = 0;
    private int viewY = 0;
    private int colorIndex = 0;
    private int defaultColor = 0x00FFFFFF;
    private int currentColor = 0x00FFFFFF;
    private int xOffset = 0;
    private boolean underline = false;
    private boolean rainbow = false;
    private boolean shadow = false;
    private int shadowColor = 0;
    private int outlineColor = 0;
    /**
     * Chars in the run measureWord just gathered; drawn by drawRun and then zeroed.
     */
    private int pendingChars = 0;
    private int glyphWidth = 0;
    private boolean pageFull = false;
    private boolean typewriter = false;
    /**
     * In typewriter mode, text is drawn only up to this index, and each draw call adds one.
     */
    private int visibleCount = 0;
    /**
     * Page whose reveal has already started, so the reveal restarts only when the page changes.
     */
    private byte typewriterPage = -1;
    /**
     * Set when a line break leaves no room for another line in the box.
     */
    private boolean endReached = false;
    private int frameCount = 0;
    private int scrollOffset = 0;
    private boolean scrollWrapped = false;
    private static byte[][] glyphs;
    private static byte frameOffset = 0;
    private boolean ready = false;

    /**
     * Glyph file layout: a short row count, a byte row length, a byte frameOffset, then the glyph
     * bytes row by row. Must run before setText: while lineHeight is still 0, setText's division
     * throws and it returns false. An IOException is only printed, leaving glyphs unset or partly
     * filled.
     */
    public static void initialize(int[] colors, int unusedA, int unusedB) {
        String path = "/mWord/mWord.dat";
        DataReader reader = new DataReader();
        try {
            reader.open(path);
            short rows = reader.readShort();
            byte cols = reader.readByte();
            frameOffset = reader.readByte();
            glyphs = new byte[rows][cols];
            for (int row = 0; row < glyphs.length; row++) {
                for (int col = 0; col < glyphs[row].length; col++) {
                    glyphs[row][col] = reader.readByte();
                }
            }
            reader.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        colorTable = colors;
        fontSize = 14;
        lineHeight = 14;
    }

    /**
     * Returns false without change while text is still set, so reset must run first. The height is
     * rounded down to whole lines, e.g. 50 becomes 42 with 14-pixel lines. Pass one, with
     * lineStates null, only counts lines into lineCounter; pageCount is then rounded up, e.g. 7
     * lines at 3 per page give 3 pages. Pass two records each page's start state. Any exception
     * returns false.
     */
    public final boolean setText(short[] text, int width, int height, boolean typewriter, int scrollStart) {
        if (this.text != null) {
            return false;
        }
        try {
            this.text = text;
            viewWidth = width;
            viewHeight = (height / lineHeight) * lineHeight;
            this.typewriter = typewriter;
            typewriterPage = -1;
            visibleCount = 0;
            endReached = false;
            scrollOffset = scrollStart;
            frameCount = 0;
            scrollWrapped = false;
            TextRenderer instance = this;
            instance.initializing = true;
            if (instance.lineStates != null) {
                for (int i = 0; i < instance.lineStates.length; i++) {
                    if (instance.lineStates[i] != null) {
                        instance.lineStates[i] = null;
                    }
                }
                instance.lineStates = null;
            }
            instance.draw(null, 0, 0);
            instance.totalLines = instance.lineCounter;
            // A height under one line gives 0 here, so the division below throws and setText
            // returns false.
            instance.linesPerPage = (short) (instance.viewHeight / lineHeight);
            instance.pageCount = (short) (instance.totalLines / instance.linesPerPage);
            instance.pageCount += instance.totalLines % instance.linesPerPage != 0 ? 1 : 0;
            instance.currentPage = 1;
            instance.lineOffset = 0;
            instance.lineStates = new int[instance.pageCount + 1][6];
            instance.lineIndex = 0;
            instance.draw(null, 0, 0);
            instance.initializing = false;
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Clears the text so setText accepts new text; page and line state stay until the next
     * setText.
     */
    public final void reset() {
        text = null;
        viewX = 0;
        viewY = 0;
    }

    /**
     * Scrolling variant: walks the whole text from the start on every call and needs a non-null
     * canvas. After drawing, scrollOffset moves by scrollDelta only when this pass took more than
     * minLine lines, since lineCounter starts at 1 and counts each break.
     */
    public final void draw(TileRenderer canvas, int originX, int originY, int scrollDelta, int minLine, boolean unused) {
        if (text == null) {
            return;
        }
        canvas.setClip(viewX, viewY, viewWidth, viewHeight);
        resetFrame(canvas, originX, originY);

        for (int i = 0; i < text.length; i++) {
            int tagEnd;

            if (text[i] == '#') {
                if ((tagEnd = handleTag(i + 1)) != -1) {
                    i = tagEnd;
                    continue;
                }
            } else if (text[i] == '\n') {
                newLine(i, true);
                continue;
            }
            if (i > text.length - 1) {
                break;
            }
            i = measureWord(i);
            // Same as xOffset + glyphWidth > viewWidth: the run would overflow the box, so it
            // moves to the next line first.
            if (cursorX + xOffset + glyphWidth > cursorX + viewWidth) {
                newLine(i, false);
            }
            // Skips drawing a run whose line lies wholly above or below the view, but xOffset
            // still advances.
            if (!(cursorY + lineHeight < viewY) && !(cursorY > viewY + viewHeight)) {
                // measureWord returns the run's last index, so a multi-char run starts
                // pendingChars-1 before it.
                if (pendingChars > 1) {
                    drawRun(canvas, i - pendingChars + 1, pendingChars);
                } else {
                    drawRun(canvas, i, pendingChars);
                }
            }
            xOffset += glyphWidth;
            pendingChars = 0;
        }
        if (scrollDelta != 0 && lineCounter > minLine) {
            scrollOffset += scrollDelta;
            if (scrollDelta < 0) {
                // Scrolling up past the full text height restarts the text just below the box, and
                // scrolling down past the box height restarts it above; e.g. 5 lines of 14 pixels
                // wrap at -70.
                if (scrollOffset < 0 && Math.abs(scrollOffset) >= totalLines * lineHeight) {
                    scrollOffset = viewHeight;
                    scrollWrapped = true;
                }
            } else if (scrollDelta > 0) {
                if (scrollOffset > 0 && scrollOffset > viewHeight) {
                    scrollOffset = -totalLines * lineHeight;
                    scrollWrapped = true;
                }
            }
        }
        lineCounter++;
        canvas.resetClip();
    }

    /**
     * The first call on an unfinished page reveals it fully; later calls advance by linesPerPage
     * lines, wrapping from the last page back to page 1.
     */
    public final void nextPage() {
        if (isTextComplete()) {
            if (lineOffset + linesPerPage < totalLines) {
                lineOffset += linesPerPage;
                currentPage++;
            } else {
                lineOffset = 0;
                currentPage = 1;
            }
        } else {
            completeText();
        }
    }

    /**
     * Like nextPage, but returns true without moving once the last page is fully shown.
     */
    public final boolean stepPageIsDone() {
        if (isTextComplete()) {
            if (lineOffset + linesPerPage < totalLines) {
                lineOffset += linesPerPage;
                currentPage++;
                return false;
            }
            return true;
        } else {
            completeText();
            return false;
        }
    }

    /**
     * Before page 1 it wraps to the last page, whose start line is totalLines rounded down to a
     * page multiple, less one page when exact: 7 lines at 3 per page give 6, 6 lines give 3.
     */
    public final void prevPage() {
        if (lineOffset > 0) {
            lineOffset -= linesPerPage;
            currentPage--;
        } else if (lineOffset == 0) {
            lineOffset = (short) (totalLines / linesPerPage * linesPerPage);
            currentPage = pageCount;
            if (totalLines % linesPerPage == 0) lineOffset -= linesPerPage;
        }
    }

    /**
     * Complete when every char is revealed or the last draw filled the page.
     */
    private boolean isTextComplete() {
        if (visibleCount == text.length) return true;
        return endReached;
    }

    private void completeText() {
        visibleCount = text.length;
    }

    /**
     * Runs at each draw: line count back to 1, rainbow color one step on (wrapping after 9),
     * formatting off, cursor at the origin shifted by scrollOffset, and the default color taken
     * from the canvas so '#n' returns to it.
     */
    private void resetFrame(TileRenderer canvas, int originX, int originY) {
        lineCounter = 1;
        colorIndex = ++colorIndex > rainbowColors.length - 1 ? 0 : colorIndex;
        underline = false;
        rainbow = false;
        shadow = false;
        xOffset = 0;
        cursorX = originX;
        cursorY = originY + scrollOffset;
        pendingChars = 0;
        pageFull = false;
        if (canvas != null) {
            defaultColor = canvas.graphics.getColor();
            currentColor = defaultColor;
        }
        endReached = false;
        if (viewX == originX && viewY == originY) return;
        viewX = originX;
        viewY = originY;
    }

    /**
     * Paged variant: starts at the current page's saved char index and formatting (page 1 starts
     * at 0 with none) and returns at the first run after a break that filled the page. A null
     * canvas only measures, as setText does.
     */
    public final void draw(TileRenderer canvas, int originX, int originY) {
        int i;
        int charIndex = 0;
        boolean hasCanvas = canvas != null;
        if (text == null) return;
        resetFrame(canvas, originX, originY);

        // Restore the formatting state saved at the start of the current page
        if (currentPage <= 1 || initializing) {
            i = -1;
        } else {
            // Page n's state is row n-2, since recordLine fills row 0 at the start of page 2.
            i = currentPage - 2;
            currentColor = lineStates[i][1];
            underline = lineStates[i][2] == 1;
            rainbow = lineStates[i][3] == 1;
            shadow = lineStates[i][4] != -1;
            shadowColor = lineStates[i][4];
            outlineColor = lineStates[i][5];
            // On the first draw of a new page the typewriter reveal restarts at that page's first
            // char.
            if (!initializing && typewriter && typewriterPage != currentPage) {
                typewriterPage = (byte) currentPage;
                visibleCount = lineStates[i][0];
            }
            i = lineStates[i][0];
        }
        if (i != -1) {
            charIndex = i;
        }
        // Measuring passes and non-typewriter mode show everything; typewriter mode reveals one
        // more char per call.
        if (initializing || !typewriter) {
            visibleCount = text.length;
        } else {
            if (currentPage == 1 && typewriterPage != currentPage) {
                typewriterPage = (byte) currentPage;
                visibleCount = 0;
            }
            if (visibleCount < text.length) visibleCount++;
        }
        i = charIndex;
        while (i < visibleCount) {
            if (text[i] == '#') {
                int tagEnd;
                if ((tagEnd = handleTag(i + 1)) != -1) {
                    i = tagEnd;
                    // handleTag returns the tag's last char, so this step moves past it.
                    i++;
                    continue;
                }
            } else if (text[i] == '\n') {
                // newLine returns i, so this step moves past the newline.
                i = newLine(i, true);
                i++;
                continue;
            }
            if (i > text.length - 1) {
                return;
            }
            i = measureWord(i);
            if (cursorX + xOffset + glyphWidth > cursorX + viewWidth) {
                i = newLine(i, false);
            }
            if (!pageFull || initializing) {
                if (hasCanvas) {
                    if (pendingChars > 1) {
                        drawRun(canvas, i - pendingChars + 1, pendingChars);
                    } else {
                        drawRun(canvas, i, pendingChars);
                    }
                }
                xOffset += glyphWidth;
                pendingChars = 0;
                i++;
            } else {
                return;
            }
        }
    }

    /**
     * Gathers the run starting at startIndex, returns its last index and sets pendingChars and
     * glyphWidth. A wide char (code 127 or above) is a run of its own at fontSize. A half-width
     * run is cut to fit the view: before adding a char it checks (count+1)*7 against viewWidth, so
     * with viewWidth 70 the tenth char fits at 70, the eleventh at 77 does not, and a longer word
     * splits after 10 chars.
     */
    private int measureWord(int startIndex) {
        int i = startIndex;
        if (text[startIndex] < 127) {
            for (i = startIndex; i < text.length; i++) {
                // A word ends at a space, a '#', a newline or a wide char. A '#' followed by a tag
                // letter is left for handleTag, while any other '#' is drawn as text; a space is
                // drawn with the word it ends.
                if (text[i] >= 127 || text[i] == ' ' || text[i] == '#' || text[i] == '\n') {
                    if (text[i] >= 127 || text[i] == '\n') {
                        i--;
                    } else if (text[i] == '#') {
                        if (i + 1 <= text.length - 1) {
                            boolean b = false;
                            for (int k = 0; k < tagChars.length; k++) {
                                if (text[i + 1] == tagChars[k]) {
                                    i--;
                                    b = true;
                                    break;
                                }
                            }
                            if (b) break;
                        }
                        pendingChars++;
                    } else {
                        pendingChars++;
                    }
                    break;
                }
                if (pendingChars * (fontSize / 2) + fontSize / 2 > viewWidth) {
                    i--;
                    break;
                }
                pendingChars++;
            }
            // Running off the end leaves i at text.length, so it steps back to the last char.
            if (i > text.length - 1) i--;
            glyphWidth = pendingChars * (fontSize / 2);
            return i;
        }
        pendingChars++;
        glyphWidth = pendingChars * fontSize;
        return i;
    }

    /**
     * Reads the tag letter at i and returns the index of the tag's last char, or -1 for no tag so
     * the '#' is drawn as text. A digit argument indexes colorTable by its value: '#c3' uses
     * colorTable[3] and returns the digit's index. A second '#s' turns the outline off and takes
     * no digits.
     */
    private int handleTag(int i) {
        switch (text[i]) {
            default:
                return -1;
            case 'c':
                currentColor = colorTable[text[i + 1] - 48];
                i++;
                return i;
            case 'u':
                underline = !underline;
                return i;
            case 'b':
                rainbow = !rainbow;
                return i;
            case 's':
                i++;
                if (!shadow) {
                    shadow = true;
                    shadowColor = colorTable[text[i] - 48];
                    outlineColor = colorTable[text[i + 1] - 48];
                    i++;
                } else {
                    shadow = false;
                    shadowColor = -1;
                    outlineColor = -1;
                }
                return i;
            case 'n':
                shadow = false;
                rainbow = false;
                underline = false;
                shadowColor = -1;
                outlineColor = -1;
                currentColor = defaultColor;
                return i;
            case 't':
                // A fixed gap of fontSize+1, 15 pixels at the size initialize sets.
                xOffset += fontSize + 1;
                return i;
            case 'r':
                return newLine(i, true);
        }
    }

    /**
     * Starts a new line and records page-start state; b true means the break char itself was
     * consumed, so the next line starts after it. With a 42-pixel box at y 0, the third break puts
     * cursorY at 42, and 56 > 42 marks the page full, so three lines fit.
     */
    private int newLine(int i, boolean b) {
        xOffset = 0;
        cursorY += lineHeight;
        lineCounter++;
        if (b) {
            recordLine(i + 1);
        } else {
            recordLine(i);
        }
        if (cursorY + lineHeight > viewY + viewHeight) {
            pageFull = true;
            endReached = true;
        }
        return i;
    }

    /**
     * During the second setText pass only, stores the state for the line that begins a new page.
     */
    private void recordLine(int charIndex) {
        if (lineStates == null || !initializing) return;
        // Saves state only when a line is the first of a new page, e.g. lines 4 and 7 with 3 lines
        // per page (every line with 1 a page), and only during initializing.
        if ((lineCounter - 1) % linesPerPage == 0) {
            if (pendingChars > 1) {
                // A wrap leaves i on the last char of the word moved down, so the saved index
                // backs up to the word's first char: a 5-char word at 10-14 saves 10.
                charIndex = charIndex == text.length ? charIndex - pendingChars : charIndex - (pendingChars - 1);
            }
            lineStates[lineIndex][0] = charIndex;
            lineStates[lineIndex][1] = currentColor;
            lineStates[lineIndex][2] = underline ? 1 : -1;
            lineStates[lineIndex][3] = rainbow ? 1 : -1;
            lineStates[lineIndex][4] = shadow ? shadowColor : -1;
            lineStates[lineIndex][5] = shadow ? outlineColor : -1;
            lineIndex++;
        }
    }

    /**
     * Rainbow overrides currentColor. With an outline, the glyphs are drawn four times in
     * outlineColor, shifted one pixel each way, then once in shadowColor, so the first '#s' digit
     * is the fill. The underline uses the base or rainbow color on the line's last pixel row
     * across glyphWidth, and the canvas color is restored at the end.
     */
    private void drawRun(TileRenderer canvas, int charIndex, int length) {
        int canvasColor = canvas.graphics.getColor();
        int baseColor = currentColor;
        if (rainbow) baseColor = rainbowColors[colorIndex];
        canvas.setColor(baseColor);
        if (shadow) {
            int x = cursorX + xOffset;
            int y = cursorY;
            int outline = outlineColor;
            int shadow = this.shadowColor;
            // Outline drawn one pixel around in each direction, then the fill on top
            int[][] array = {{-1, 0}, {0, -1}, {1, 0}, {0, 1}};
            int color = canvas.graphics.getColor();
            canvas.setColor(outline);
            for (int i2 = 0; i2 < array.length; i2++) {
                drawChars(canvas, charIndex, length, x + array[i2][0], y + array[i2][1]);
            }
            canvas.setColor(shadow);
            drawChars(canvas, charIndex, length, x, y);
            canvas.setColor(color);
        } else {
            drawChars(canvas, charIndex, length, cursorX + xOffset, cursorY);
        }
        if (underline) {
            canvas.drawLine(cursorX + xOffset, cursorY + lineHeight - 1, cursorX + xOffset + glyphWidth, cursorY + lineHeight - 1);
        }
        canvas.setColor(canvasColor);
    }

    /**
     * Draws count chars, clamped to the end of text, advancing half or full width per char.
     */
    private void drawChars(TileRenderer canvas, int charIndex, int count, int x, int y) {
        int offsetX = 0;
        int end = charIndex + count;
        if (end >= text.length) {
            end = text.length;
        }
        for (int i = charIndex; i < end; i++) {
            drawGlyph(canvas, text[i], x + offsetX, y);
            if (text[i] < 127) {
                offsetX += fontSize / 2;
            } else {
                offsetX += fontSize;
            }
        }
    }

    /**
     * Draws a whole array on one line with no tags or wrapping. The anchor box counts every char
     * at full width, e.g. 4 chars as 56 pixels, even those drawn half width.
     */
    public static void drawString(TileRenderer canvas, short[] text, int ax, int ay, int anchor) {
        int offsetX = 0;
        int width = text.length * fontSize;
        int height = lineHeight;
        int x = TileRenderer.alignCoordinate(ax, width, anchor, 1, 8);
        int y = TileRenderer.alignCoordinate(ay, height, anchor, 2, 32);
        for (int i = 0; i < text.length; i++) {
            drawGlyph(canvas, text[i], x + offsetX, y);
            if (text[i] < 127) {
                offsetX += fontSize / 2;
            } else {
                offsetX += fontSize;
            }
        }
    }

    /**
     * Unpacks a 12x12 one-bit glyph into ARGB pixels in the current color, with 0 as transparent.
     * Codes below 33, such as the space, have no glyph and draw nothing.
     */
    private static void drawGlyph(TileRenderer canvas, int code, int x, int y) {
        if (code < 33) {
            return;
        }
        int glyphIndex = 0;
        int scanA = 0;
        int scanB = 0;
        int i = 0;
        int[] data = new int[12 * 12];
        // Codes below 128 start at '!'; the rest follow after frameOffset entries
        if (code < 128) {
            glyphIndex = code - 33;
        } else {
            // E.g. code 0x82 maps to row frameOffset+2.
            glyphIndex = code - 0x80 + frameOffset;
        }
        byte[] glyph = glyphs[glyphIndex];
        // Each 3-byte group holds 24 bits, i.e. two 12-pixel rows
        for (int line = 0; line < 12; line += 2) {
            // Bits are taken lowest first, filling one row left to right and then the next, so
            // each glyph uses 18 bytes.
            int rowBits = (glyph[scanA++] & 0xff) | ((glyph[scanA++] & 0xff) << 8) | ((glyph[scanA++] & 0xff) << 16);
            for (int col = 0; col < 24; col++) {
                int gx = scanB * 12 + i;
                if ((rowBits & 1) == 1) {
                    data[gx] = 0xFF000000 | canvas.graphics.getColor();
                } else {
                    data[gx] = 0;
                }
                rowBits >>= 1;
                if (++i >= 12) {
                    i = 0;
                    scanB++;
                }
            }
        }
        DirectGraphics directGraphics;
        (directGraphics = DirectUtils.getDirectGraphics(canvas.graphics)).drawPixels(data, true, 0, 12, x, y, 12, 12, 0, 8888);
    }

    /**
     * Converts to a String only when every code is below 127; any wide char gives null.
     */
    public static String toJavaString(short[] text) {
        String s = "";
        for (int i = 0; i < text.length; i++) {
            if (text[i] >= 127) {
                return null;
            }
            s = s + (char) text[i];
        }
        return s;
    }

    /**
     * File layout: a short row count, then per row a short length and that many shorts. An
     * IOException is printed and gives null.
     */
    public static short[][] loadShortTable(String s) {
        DataReader bb = new DataReader();
        try {
            bb.open(s);
            short rows;
            short[][] table = new short[rows = bb.readShort()][];
            for (int i = 0; i < table.length; i++) {
                table[i] = new short[bb.readShort()];
                for (int j = 0; j < table[i].length; j++) {
                    table[i][j] = bb.readShort();
                }
            }
            bb.close();
            return table;
        } catch (IOException exc) {
            exc.printStackTrace();
            return null;
        }
    }
}
