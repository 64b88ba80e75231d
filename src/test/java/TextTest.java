import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The game's text as its screens lay it out: the bitmap font's runs (dialogs, panels, help) and
 * the markup pages (about, prompts), drawn into an image of their own and compared pixel by pixel.
 */
public class TextTest {
    /**
     * WIDTH is both the layout width and the scanline used when reading pixels back.
     */
    private static final int WIDTH = 120, HEIGHT = 30;

    @BeforeClass
    public static void launch() throws Exception {
        Emulator.launch();
        // Every test starts only once the game has reached state 2.
        assertTrue(Emulator.waitFor("GameController", "state", 2));
    }

    @AfterClass
    public static void stop() throws Exception {
        Emulator.stop();
    }

    /** A black image and the game's renderer on it, drawing in white. */
    private static Object[] canvas() throws Exception {
        Object image = Emulator.call("DataImage", "createBlank", new Class<?>[] {int.class, int.class}, WIDTH, HEIGHT);
        Object renderer = Emulator.call("TileRenderer", "of", new Class<?>[] {Emulator.type("DataImage")}, image);
        // The background is black and the drawing white, so only drawn pixels differ from the
        // background.
        invoke(renderer, "fillBackground", 0);
        invoke(renderer, "setColor", 0xffffff);
        return new Object[] {image, renderer};
    }

    private static int[] pixels(Object[] canvas) throws Exception {
        Image image = ((Image[]) Emulator.get(canvas[0], "frames"))[0];
        int[] pixels = new int[WIDTH * HEIGHT];
        // Offset 0 and scanlength WIDTH give one row per WIDTH ints, matching how the array was
        // sized.
        image.getRGB(pixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
        return pixels;
    }

    private static Object invoke(Object owner, String name, Object... args) throws Exception {
        // Matches by name and argument count only, so the first overload with that count wins.
        for (Method method : owner.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                return method.invoke(owner, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static short[] codes(String text) {
        short[] codes = new short[text.length()];
        for (int i = 0; i < codes.length; i++) {
            // The char is cast to short, so any code above 0x7FFF would turn negative. The test
            // texts are plain ASCII.
            codes[i] = (short) text.charAt(i);
        }
        return codes;
    }

    private static void drawString(Object renderer, String text, int x) throws Exception {
        Emulator.call("TextRenderer", "drawString", new Class<?>[] {Emulator.type("TileRenderer"), short[].class, int.class, int.class, int.class},
                renderer, codes(text), x, 0, 0);
    }

    /** A text of the bitmap font, laid out in the given height and drawn on the page asked for. */
    private static Object[] page(String text, int height, int page) throws Exception {
        Object[] canvas = canvas();
        Object layout = Emulator.type("TextRenderer").newInstance();
        invoke(layout, "setText", codes(text), WIDTH, height, false, 0);
        // Page 1 is the first page, so nextPage runs page - 1 times.
        for (int i = 1; i < page; i++) {
            invoke(layout, "nextPage");
        }
        invoke(layout, "draw", canvas[1], 0, 0);
        return canvas;
    }

    @Test
    public void aSpaceStandsBetweenTheWordsItSeparatesAndTheCanvasKeepsItsColour() throws Exception {
        Object[] drawn = page("AB CD", HEIGHT, 1);
        Object[] expected = canvas();
        drawString(expected[1], "AB", 0);
        // 21 is where the layout puts the word after "AB " in this font. A change to the space or
        // glyph widths moves it and fails the comparison.
        drawString(expected[1], "CD", 21);
        assertArrayEquals(pixels(expected), pixels(drawn));
        // a colour tag colours its text, not what the screen draws next
        Object[] canvas = canvas();
        // The canvas is set to green first, so after the tagged text is drawn the colour must be
        // green again.
        invoke(canvas[1], "setColor", 0x00ff00);
        Object layout = Emulator.type("TextRenderer").newInstance();
        invoke(layout, "setText", codes("#c0AB"), WIDTH, HEIGHT, false, 0);
        invoke(layout, "draw", canvas[1], 0, 0);
        assertEquals(0x00ff00, ((javax.microedition.lcdui.Graphics) Emulator.get(canvas[1], "graphics")).getColor());
    }

    @Test
    public void aViewOfOneLineTurnsToItsSecondPage() throws Exception {
        // the bitmap font, 14 pixels a line
        Object[] expected = canvas();
        drawString(expected[1], "CD", 0);
        // A height of 14 holds one line, so after #r the second page shows "CD" alone.
        assertArrayEquals(pixels(expected), pixels(page("AB#rCD", 14, 2)));
        // the markup text, in the screen's font
        int line = Emulator.getInt("MarkupText", "lineHeight");
        Object[] second = canvas();
        Object markup = Emulator.type("MarkupText").newInstance();
        invoke(markup, "layout", "AB#rCD", WIDTH, line, false, 0);
        invoke(markup, "nextPage");
        invoke(markup, "draw", second[1], 0, 0);
        Object[] alone = canvas();
        Object other = Emulator.type("MarkupText").newInstance();
        invoke(other, "layout", "CD", WIDTH, line, false, 0);
        invoke(other, "draw", alone[1], 0, 0);
        assertArrayEquals(pixels(alone), pixels(second));
    }
}
