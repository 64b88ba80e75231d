import javax.microedition.lcdui.Font;

/**
 * The system font with the metrics the text layout uses: the advance of a CJK character, the
 * widest advance, and the line height. measureFont takes fallback values and, when
 * useMeasuredMetrics is set, measures the font instead.
 */
final class FontMetrics {
    Font font;
    boolean useMeasuredMetrics;
    int height;
    int cjkWidth;
    int charWidth;
    int lineHeight;

    FontMetrics(Font font) {
        this.font = font;
    }

    final void measureFont(byte height, byte cjkWidth, byte charWidth, byte lineHeight) {
        // The fallback values stand whenever measuring is off or there is no font.
        this.height = height;
        this.cjkWidth = cjkWidth;
        this.charWidth = charWidth;
        this.lineHeight = lineHeight;
        if (this.useMeasuredMetrics && this.font != null) {
            // The line gap of the fallback values is kept on top of the measured height.
            this.lineHeight = this.font.getHeight() + (lineHeight - height);
            this.height = this.font.getHeight();
            this.cjkWidth = this.font.charWidth('中');
            // charWidth is never less than the CJK advance, so it can serve as the widest advance.
            this.charWidth = Math.max(this.cjkWidth, this.font.charWidth('W'));
        }
    }

    final int stringWidth(String text) {
        return this.font.stringWidth(text);
    }
}
