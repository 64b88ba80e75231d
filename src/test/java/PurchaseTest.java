/*
 * Checks buying an item by SMS from the stage's shop: the confirm screen, a refused send and an
 * accepted one. Sends go through org.microemu's SMS Connection, whose static accepting flag the
 * tests set and whose sent vector records each message. The purchase flow's state is read from
 * DataLoader.painter: it shows 1 on the confirm screen, 3 after a refused send and 5 once all
 * messages are sent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** Buying in the stage's shop by SMS, through the SMS gateway stand-in. */
public class PurchaseTest {
    @After
    public void stop() throws Exception {
        // Connection's flag and list are static, so they are reset here and the next test starts
        // with sends refused and none recorded.
        Connection.accepting = false;
        Connection.sent.removeAllElements();
        Emulator.stop();
    }

    private static Object painter() throws Exception {
        return Emulator.get("DataLoader", "painter");
    }

    private static int purchaseState() throws Exception {
        return ((Number) Emulator.get(painter(), "state")).intValue();
    }

    private static Emulator.Condition purchaseStateIs(final int state) {
        return new Emulator.Condition() {
            public boolean holds() throws Exception {
                return purchaseState() == state;
            }
        };
    }

    /** Buying the quiz's answer without coins opens the shop; its first item, then yes. */
    private static void chooseFirstItem() throws Exception {
        // Follows the quiz path: five DOWNs reach the choice of buying the answer, and without
        // coins the two FIREs open the shop, screen 8.
        StageTest.talkTo(260, 189);
        Thread.sleep(1300);
        for (int i = 0; i < 5; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertEquals(8, Emulator.getInt("GameEngine", "screenId"));
        // FIRE picks the first item and the left soft key asks for it, which moves the controller
        // to state 4.
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue(Emulator.waitFor("GameController", "state", 4));
        assertEquals(0, Emulator.getInt("GameEngine", "selectedItem"));
    }

    private static int unitsOf(int item) throws Exception {
        return (Integer) painter().getClass().getMethod("getUnitCount", int.class).invoke(painter(), item);
    }

    @Test
    public void theConfirmScreenTellsTheMessagesAndPriceAndTheRightKeyCancels() throws Exception {
        StageTest.newGame(true);
        chooseFirstItem();
        assertEquals(1, purchaseState());
        // Item 0 takes two messages, and getSmsPrice gives it a price of 2.
        assertEquals(2, unitsOf(0));
        assertEquals(2, ((Number) painter().getClass().getMethod("getSmsPrice", int.class).invoke(painter(), 0)).intValue());
        Emulator.press(Emulator.RIGHT_SOFT);
        assertTrue(Emulator.waitFor("GameController", "state", 3));
    }

    @Test
    public void aRefusedMessageFailsAgainOnResendAndGrantsNothing() throws Exception {
        StageTest.newGame(true);
        chooseFirstItem();
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue(Emulator.waitFor(purchaseStateIs(3)));
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue(Emulator.waitFor(purchaseStateIs(3)));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertTrue(Emulator.waitFor(purchaseStateIs(1)));
        // Nothing of the refused sends is kept: there is no count in memory, the character '0'
        // starts the PaymentDB record, and there are no coins, no clue and no message in the sent
        // list.
        assertEquals(0, ((byte[]) Emulator.get(painter(), "purchaseCounts"))[0]);
        byte[] counted = (byte[]) Emulator.call("RecordStoreIO", "readRecord", new Class<?>[] {String.class}, "PaymentDB");
        assertEquals('0', counted[0]);
        assertEquals(0, Emulator.getInt("GameSession", "coins"));
        assertEquals(0, Emulator.getInt("GameEngine", "clueState"));
        assertEquals(0, Connection.sent.size());
    }

    @Test
    public void acceptedMessagesAreCountedAndTheItemIsGrantedAndKept() throws Exception {
        // The two record files are deleted so counts from an earlier run cannot carry over, since
        // with "file" record stores they otherwise last between launches.
        new File("target/test-home/.microemulator/suite-null/baozishop.rs").delete();
        new File("target/test-home/.microemulator/suite-null/PaymentDB.rs").delete();
        Connection.accepting = true;
        Emulator.launch("file");
        Emulator.toMenuFromLaunch(false);
        StageTest.newGameFromMenu(true);
        chooseFirstItem();
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue(Emulator.waitFor(purchaseStateIs(1)));
        // One accepted message counts 1 of the 2 needed and returns to the confirm screen. The
        // second left soft key sends the other message, and only then is the item granted.
        assertEquals(1, ((byte[]) Emulator.get(painter(), "purchaseCounts"))[0]);
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue(Emulator.waitFor(purchaseStateIs(5)));
        assertEquals(2, Connection.sent.size());
        assertTrue(((String) Connection.sent.elementAt(0)).startsWith("sms://017:122 "));
        assertEquals(5000, Emulator.getInt("GameSession", "coins"));
        assertEquals(1, Emulator.getInt("GameEngine", "clueState"));
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue(Emulator.waitFor("GameController", "state", 3));
        assertEquals(0, Emulator.getInt("GameEngine", "screenId"));
        Emulator.stop();
        // A fresh launch with the same files shows that the granted clue was kept.
        Emulator.launch("file");
        Emulator.toMenuFromLaunch(false);
        StageTest.newGameFromMenu(true);
        assertEquals(1, Emulator.getInt("GameEngine", "clueState"));
    }
}
