/**
 * Markup-aware text layout used for dialog text.
 *
 * <p>Text is word-wrapped to a fixed width and split into pages of a fixed
 * number of lines. Supported inline markup tags: {@code #c} colour,
 * {@code #u} underline, {@code #b} blink, {@code #s} highlight,
 * {@code #n} reset, {@code #t} tab and {@code #r} line break.
 *
 * <p>{@link #layout} runs a measure pass that records, for every page,
 * where the page starts in the text and which attributes (colour,
 * underline, blink, highlight and border colour) are active there, so that
 * {@link #draw} can start rendering at a later page.
 *
 * <p>{@link #tabSpacing}, {@link #lineHeight}, {@link #digitColors} and
 * {@link #font} are shared by every instance.
 */
public final class MarkupText {

        /** The seven supported inline markup tag letters (see class doc). */
        private static char[] tagCodes = new char[] { 'c', 'u', 'b', 's', 'n', 't', 'r' };
        /** RGB colours cycled through for blinking text. */
        private static int[] colorPalette = new int[] { 0xFF0000, 0x00FF00, 0x0000FF, 0xFF00FF, 0xFFFF00,
                        0x00FFFF, 0xF0F0F0, 0xFFFFFF, 0x000000 };
        /** Colours selected by the digits that follow the {@code #c} and {@code #s} tags. */
        public static int[] digitColors;
        /** A {@code #t} tab tag advances the cursor by this value plus one pixel. Shared across all instances. */
        public static int tabSpacing = 0;
        /** Pixel height of a single text line. Shared across all instances. */
        public static int lineHeight = 0;

        /**
         * Per-page save state: {@code [pageStartCharIndex, color, underlined,
         * flashing, bgColor, borderColor]} rows, one per page, filled by the
         * measure pass.
         */
        private int[][] lineTable;
        /**
         * Next free row in lineTable while the measure pass records page starts.
         */
        private int recordCount = 0;
        /** {@code true} while {@link #layout} measures the text, {@code false} when drawing. */
        private boolean measureOnly = true;
        private int totalHeight = 0;
        /** Number of the line being laid out, starting at 1. */
        private int lineCounter = 0;
        /** Current first line of the visible page (lines, not chars). */
        private int pageOffset = 0;
        /** Lines per page, computed from {@link #viewHeight}/{@code lineHeight}. */
        private int linesPerPage = 0;
        /** Number of pages of the laid-out text. */
        public int pageCount = 0;
        /** 1-based number of the visible page. */
        public int currentPage = 0;
        public char[] text = null;
        /** Left x of the text block in absolute coordinates. */
        private int startX = 0;
        /** y of the current line in absolute coordinates. */
        private int startY = 0;
        /** Pixel budget for a wrapped line before a forced line break. */
        private int maxWidth = 0;
        /** Pixel budget for the entire text block, snapped to a multiple of {@code lineHeight}. */
        private int viewHeight = 0;
        private int clipX = 0;
        private int clipY = 0;
        private int colorIndex = 0;
        private int defaultColor = 0xFFFFFF;
        private int currentColor = 0xFFFFFF;
        /** Pixel x-cursor inside the current line, advanced by tabs and character widths. */
        private int xOffset = 0;
        private boolean underlined = false;
        private boolean flashing = false;
        private boolean highlighted = false;
        private int backColor = 0;
        private int borderColor = 0;
        private String currentLine = "";
        private boolean lineBreakPending = false;
        private boolean reversePass = false;
        private int charIndex = 0;
        private byte pageMarker = -1;
        private boolean overflow = false;
        private int yOffset = 0;
        public static FontMetrics font;

        /**
         * Clears the page table and text so layout can be used again.
         */
        public final void release() {
                if (lineTable != null) {
                        for (int i = 0; i < lineTable.length; i++) {
                                if (lineTable[i] != null) {
                                        lineTable[i] = null;
                                }
                        }
                        lineTable = null;
                }
                text = null;
        }

        /**
         * Prepares a new line table and runs the measure pass to assign text to pages.
         *
         * @param newText        the full markup string
         * @param viewWidth      pixel width of one line's content area
         * @param viewH          pixel height of the whole text block (snapped down to a
         *                       multiple of {@code lineHeight})
         * @param unused         unused
         * @param verticalOffset extra y offset applied when drawing
         * @return {@code true} if the layout was set up
         */
        public final boolean layout(String newText, int viewWidth, int viewH, boolean unused, int verticalOffset) {
                // A second layout while text is still attached is refused; call stop or release
                // first so the old table is not overwritten.
                if (text != null) {
                        return false;
                }
                try {
                        text = newText.toCharArray();
                        maxWidth = viewWidth;
                        // Snaps the height down to whole lines, e.g. viewH 50 with lineHeight 12
                        // gives 48, four lines. A lineHeight of 0 throws here and layout returns
                        // false.
                        viewHeight = (viewH / lineHeight) * lineHeight;
                        reversePass = false;
                        pageMarker = -1;
                        charIndex = 0;
                        overflow = false;
                        yOffset = verticalOffset;
                        measureOnly = true;
                        if (lineTable != null) {
                                for (int i = 0; i < lineTable.length; i++) {
                                        if (lineTable[i] != null) {
                                                lineTable[i] = null;
                                        }
                                }
                                lineTable = null;
                        }
                        // First measure pass runs with lineTable null, so recordLine stores
                        // nothing; it only counts lines into lineCounter to size the table.
                        draw(null, 0, 0);
                        totalHeight = lineCounter;
                        linesPerPage = (short) (viewHeight / lineHeight);
                        // Pages round up, e.g. 10 lines at 4 per page give 2 plus 1 for the
                        // remainder, so 3 pages.
                        pageCount = (short) (totalHeight / linesPerPage);
                        pageCount += totalHeight % linesPerPage != 0 ? 1 : 0;
                        currentPage = 1;
                        pageOffset = 0;
                        // One spare row beyond pageCount, since a line break may be recorded after
                        // the last page start.
                        lineTable = new int[pageCount + 1][6];
                        recordCount = 0;
                        // Second measure pass, now with a table, records the start index and
                        // attributes of each page's first line.
                        draw(null, 0, 0);
                        // Cleared only after both passes; draw and recordLine use this flag to
                        // tell measuring from painting.
                        measureOnly = false;
                        return true;
                } catch (Exception e) {
                        return false;
                }
        }

        /** Detaches the text and clipping origin without freeing the line table. */
        public final void stop() {
                text = null;
                clipX = 0;
                clipY = 0;
        }

        /** Advances to the next page if more text remains, otherwise wraps back to the first. */
        public final void nextPage() {
                // If the page is fully revealed or has overflowed, a press turns the page;
                // otherwise it first reveals the rest of the page at once.
                if (charIndex == text.length ? true : overflow) {
                        if (pageOffset + linesPerPage < totalHeight) {
                                pageOffset += linesPerPage;
                                currentPage++;
                        } else {
                                pageOffset = 0;
                                currentPage = 1;
                        }
                } else {
                        // Jumping charIndex to the end makes the next draw show the whole page.
                        charIndex = text.length;
                }
        }

        /**
         * Steps to the previous page, or wraps from the first page to the last.
         */
        public final void previousPage() {
                if (pageOffset > 0) {
                        pageOffset -= linesPerPage;
                        currentPage--;
                } else if (pageOffset == 0) {
                        // Lands on the start of the last partial page, e.g. 10 lines at 4 per page
                        // gives offset 8; when the lines divide evenly, one page is stepped back
                        // so the last page is not empty.
                        pageOffset = (short) ((totalHeight / linesPerPage) * linesPerPage);
                        currentPage = pageCount;
                        if (totalHeight % linesPerPage == 0) {
                                pageOffset -= linesPerPage;
                        }
                }
        }

        /**
         * Lays out (and, if {@code renderer} is non-null, also draws) the current page.
         * {@link #layout} calls it with a {@code null} renderer to measure the text
         * and build the line table.
         *
         * @param renderer target of the draw, or {@code null} for a pure measure pass
         * @param originX  absolute x of the text block's top-left corner
         * @param originY  absolute y of the text block's top-left corner
         */
        public final void draw(TileRenderer renderer, int originX, int originY) {
                int paintEnabled = renderer == null ? 0 : 1;
                if (text == null) {
                        return;
                }

                lineCounter = 1;
                // Steps the blink colour once per draw call, wrapping after the last palette
                // entry.
                colorIndex = ++colorIndex > colorPalette.length - 1 ? 0 : colorIndex;
                underlined = false;
                flashing = false;
                highlighted = false;
                xOffset = 0;
                startX = originX;
                startY = originY + yOffset;
                currentLine = "";
                lineBreakPending = false;
                if (renderer != null) {
                        defaultColor = renderer.graphics.getColor();
                        currentColor = defaultColor;
                }
                overflow = false;
                // The clip origin follows the draw origin; newLine measures overflow against clipY
                // plus viewHeight.
                if (clipX != originX || clipY != originY) {
                        clipX = originX;
                        clipY = originY;
                }

                int searchStart = -1;

                // Restore the attribute state saved for the start of the current page
                if (currentPage > 1 && !measureOnly) {
                        // Row n holds the state at the first line of page n+2, because line 1 is
                        // never recorded as a page start; page 2 therefore reads row 0.
                        int row = currentPage - 2;
                        currentColor = lineTable[row][1];
                        underlined = lineTable[row][2] == 1;
                        flashing = lineTable[row][3] == 1;
                        highlighted = lineTable[row][4] != -1;
                        backColor = lineTable[row][4];
                        borderColor = lineTable[row][5];
                        // Only a reveal pass restarts the reveal cursor, and only once per page
                        // change, tracked by pageMarker.
                        if (!measureOnly && reversePass && pageMarker != currentPage) {
                                pageMarker = (byte) currentPage;
                                charIndex = lineTable[row][0];
                        }
                        searchStart = lineTable[row][0];
                }

                int i = searchStart != -1 ? searchStart : 0;
                // A reveal pass shows one more character per draw call; otherwise the whole text
                // up to the end is processed.
                if (!measureOnly && reversePass) {
                        if (currentPage == 1 && pageMarker != currentPage) {
                                pageMarker = (byte) currentPage;
                                charIndex = 0;
                        }
                        charIndex = charIndex < text.length ? charIndex + 1 : charIndex;
                } else {
                        charIndex = text.length;
                }
                for (; i < charIndex; i++) {
                        if (text[i] == '#') {
                                int tagPos = i + 1;
                                int continueAt = -1;
                                // Reads past '#' with no bounds check, so a trailing '#' throws
                                // out of bounds; the digits after c and s must be 0 to 9 and index
                                // into digitColors.
                                switch (text[tagPos]) {
                                case 'c':
                                        currentColor = digitColors[text[tagPos + 1] - '0'];
                                        continueAt = tagPos + 1;
                                        break;
                                case 'u':
                                        underlined = !underlined;
                                        continueAt = tagPos;
                                        break;
                                case 'b':
                                        flashing = !flashing;
                                        continueAt = tagPos;
                                        break;
                                case 's':
                                        if (!highlighted) {
                                                highlighted = true;

                                                // A first s tag reads two digits, background then
                                                // border, and skips both; a second s tag turns
                                                // highlighting off and skips one following char.
                                                backColor = digitColors[text[tagPos + 1] - 48];
                                                borderColor = digitColors[text[tagPos + 2] - 48];
                                                continueAt = tagPos + 2;
                                        } else {
                                                highlighted = false;
                                                backColor = -1;
                                                borderColor = -1;
                                                continueAt = tagPos + 1;
                                        }
                                        break;
                                case 'n':
                                        highlighted = false;
                                        flashing = false;
                                        underlined = false;
                                        backColor = -1;
                                        borderColor = -1;
                                        currentColor = defaultColor;
                                        continueAt = tagPos;
                                        break;
                                case 'r':
                                        // Line break tag: newLine records the line after the tag
                                        // letter and the loop resumes past it.
                                        continueAt = newLine(tagPos, true);
                                        break;
                                case 't':
                                        xOffset += tabSpacing + 1;
                                        continueAt = tagPos;
                                        break;
                                default:
                                        break;
                                }

                                // Tags skip to their last char; the for loop's i++ steps past it.
                                // An unknown tag letter leaves '#' to be drawn as text.
                                if (continueAt != -1) {
                                        i = continueAt;
                                        continue;
                                }

                        } else if (text[i] == '\n') {
                                newLine(i, true);
                                continue;
                        }

                        // Guards the end when a tag skip ran past the text.
                        if (i > text.length - 1) {
                                return;
                        }

                        int scanPos = i;
                        // Collect the next word into currentLine; stop at a space, newline,
                        // non-ASCII glyph or markup tag, or when the line would exceed maxWidth.
                        if (text[scanPos] < 127) {
                                for (; scanPos < text.length; scanPos++) {
                                        if (text[scanPos] >= 127 || text[scanPos] == ' ' || text[scanPos] == '#'
                                                        || text[scanPos] == '\n') {
                                                if (text[scanPos] < 127 && text[scanPos] != '\n') {
                                                        if (text[scanPos] == '#') {
                                                                // A '#' counts as a word break only when a known tag
                                                                // letter follows; otherwise it is added to the word
                                                                // and ends it.
                                                                if (scanPos + 1 <= text.length - 1) {
                                                                        boolean isTag = false;

                                                                        for (int t = 0; t < tagCodes.length; t++) {
                                                                                if (text[scanPos + 1] == tagCodes[t]) {
                                                                                        isTag = true;
                                                                                        // scanPos steps back so the tag is read on the next
                                                                                        // loop step after i++.
                                                                                        scanPos--;
                                                                                        break;
                                                                                }
                                                                        }
                                                                        if (isTag) {
                                                                                break;
                                                                        }
                                                                }
                                                                currentLine = currentLine + text[scanPos];
                                                        }
                                                } else {
                                                        scanPos--;
                                                }
                                                break;
                                        }
                                        int lineWidth = font.stringWidth(currentLine);
                                        int glyphWidth = font.stringWidth(new StringBuffer().append("")
                                                        .append(text[scanPos]).toString());
                                        // The plus one matches the one-pixel gap added after every
                                        // word; a word that will not fit is cut mid-word here.
                                        if (lineWidth + glyphWidth + 1 > maxWidth) {
                                                scanPos--;
                                                break;
                                        }

                                        currentLine = new StringBuffer().append(currentLine).append(text[scanPos])
                                                        .toString();
                                }
                                i = scanPos;
                        } else {
                                StringBuffer glyph = new StringBuffer().append("").append(text[i]);
                                currentLine = glyph.toString();
                        }
                        // The word still does not fit after the current x cursor, so it moves to
                        // the next line before drawing.
                        if (startX + xOffset + font.stringWidth(currentLine) + 1 > startX + maxWidth) {
                                newLine(i, false);
                        }
                        // When drawing, text past the bottom of the view stops the pass; the
                        // measure pass keeps going so every line is counted.
                        if (lineBreakPending && !measureOnly) {
                                return;
                        }

                        if (paintEnabled != 0) {
                                // Blinking text takes its colour from colorPalette via colorIndex;
                                // highlighted text is drawn with a border.
                                TileRenderer r = renderer;
                                int drawColor = currentColor;
                                if (flashing) {
                                        drawColor = colorPalette[colorIndex];
                                }

                                r.setColor(drawColor);
                                if (highlighted) {
                                        drawOutlined(r, currentLine, startX + xOffset, startY, backColor,
                                                        borderColor, 0);
                                } else {
                                        r.drawText(currentLine, startX + xOffset, startY, 0);
                                }
                                if (underlined) {
                                        r.drawLine(startX + xOffset, startY + lineHeight - 1,
                                                        startX + xOffset + font.stringWidth(currentLine),
                                                        startY + lineHeight - 1);
                                }
                        }
                        // One pixel of spacing after each piece; spaces are not added to
                        // currentLine, so this gap is the only word gap.
                        xOffset += font.stringWidth(currentLine) + 1;
                        currentLine = "";
                }

        }

        /**
         * Moves the cursor to the start of the next line and records the line
         * in the line table during the measure pass. Sets {@link #lineBreakPending}
         * when the new line falls past the bottom of the view.
         *
         * @param index    current text index
         * @param skipChar whether the recorded line starts at the char after {@code index}
         * @return {@code index}
         */
        private int newLine(int index, boolean skipChar) {
                xOffset = 0;
                // startY moves before recordLine so overflow is tested for the new line.
                startY += lineHeight;
                lineCounter++;
                if (skipChar) {
                        // A line from a tag or newline char starts after that char; a wrapped line
                        // starts at the pending word.
                        recordLine(index + 1);
                } else {
                        recordLine(index);
                }
                // Overflow means the next line would not fit fully inside the view.
                if (startY + lineHeight > clipY + viewHeight) {
                        lineBreakPending = true;
                        overflow = true;
                }
                return index;
        }

        /**
         * Records the current line's start index plus the active attribute state
         * into the line table during the measure pass. Only the lines that begin
         * a page (i.e. {@code lineCounter % linesPerPage == 1}) are recorded,
         * since the rest of the page can be reconstructed from the page's first
         * line.
         *
         * @param index current text index; moved back by the length of the
         *              pending word in {@link #currentLine} when it is longer
         *              than one char
         */
        private void recordLine(int index) {
                if (lineTable != null && measureOnly) {
                        // Lines count from 1, so with 4 lines per page lines 5, 9 and 13 start
                        // pages 2, 3 and 4 (with 1 line a page, every line starts one).
                        if ((lineCounter - 1) % linesPerPage == 0) {
                                if (currentLine.length() > 1) {
                                        if (index == text.length) {
                                                // Moves the saved index back to where the pending
                                                // word starts, so the next page draws it again; at
                                                // the end of the text there is no trailing char to
                                                // allow for.
                                                index -= currentLine.length();
                                        } else {
                                                index -= currentLine.length() - 1;
                                        }
                                }

                                lineTable[recordCount][0] = index;
                                lineTable[recordCount][1] = currentColor;
                                // Flags are stored as 1 or -1; a colour of -1 in columns 4 and 5
                                // marks no highlight.
                                lineTable[recordCount][2] = underlined ? 1 : -1;
                                lineTable[recordCount][3] = flashing ? 1 : -1;
                                lineTable[recordCount][4] = highlighted ? backColor : -1;
                                lineTable[recordCount][5] = highlighted ? borderColor : -1;
                                recordCount++;
                        }
                        return;
                }

        }

        /**
         * Draws highlighted text by drawing {@code text} four times at one-pixel
         * offsets in {@code borderColorValue}, then a final pass in {@code color}.
         *
         * @param renderer         renderer that paints both colours
         * @param text             glyph string to draw
         * @param x                absolute x
         * @param y                absolute y
         * @param color            interior colour (the "fill" used by the final pass)
         * @param borderColorValue colour used by the four outline offsets
         * @param depth            unused
         */
        private static void drawOutlined(TileRenderer renderer, String text, int x, int y, int color,
                        int borderColorValue, int depth) {
                int offset = 1;
                // Draws the text shifted one pixel left, up, right and down to form the outline.
                int[][] offsets = new int[][] { { -offset, 0 }, { 0, -offset }, { offset, 0 }, { 0, offset } };
                renderer.setColor(borderColorValue);
                for (int i = 0; i < offsets.length; i++) {
                        renderer.drawText(text, x + offsets[i][0], y + offsets[i][1], 0);
                }

                renderer.setColor(color);
                renderer.drawText(text, x, y, 0);
        }

}
