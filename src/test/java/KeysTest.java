import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The phone's keys as the game reads them (GameData.getKeyCode), which every screen's keys rest on. */
public class KeysTest {
    @Test
    public void joystickSoftKeysAndDigitsMapToTheGameKeysAndOthersToNone() {
        // Paired index by index with game, so both arrays must keep the same length and order.
        int[] phone = {-1, -2, -3, -4, -5, -6, -7, Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM9,
            Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM5};
        int[] game = {0, 1, 2, 3, 4, 12, 13, 5, 6, 7, 8, 9, 14, 15, 16, 17, 18};
        for (int i = 0; i < phone.length; i++) {
            assertEquals("key " + phone[i], game[i], GameData.getKeyCode(phone[i]));
        }
        // any other key is no key (125), which the game loop never hands on
        assertEquals(125, GameData.getKeyCode(Canvas.KEY_STAR));
        assertEquals(125, GameData.getKeyCode(-8));
    }
}
