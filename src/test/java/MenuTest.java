/*
 * Checks the main menu's entries by launching the game, answering the sound question and pressing
 * keys as a player would, then reading the game's fields by reflection. Entries are chosen by
 * cursor position with Emulator.choose. Each test waits for GameState.menuScreen or the controller
 * state to reach the screen it expects, and many leave with a soft key that goes back to
 * menuScreen 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/** The main menu's entries, each reached from the launch as a player reaches it. */
public class MenuTest {
    @After
    public void stop() throws Exception {
        Emulator.stop();
    }

    /**
     * Fetched afresh on each call through the MIDlet's game, so it follows whichever controller is
     * current.
     */
    private static Object menu() throws Exception {
        return Emulator.get(Emulator.controller(), "menu");
    }

    /**
     * Holds once GameCanvas.running is false, which is the flag the game loop runs on and the one
     * Emulator.stop clears.
     */
    private static Emulator.Condition gameEnds() {
        return new Emulator.Condition() {
            public boolean holds() throws Exception {
                return !((Boolean) Emulator.get("GameCanvas", "running")).booleanValue();
            }
        };
    }

    /**
     * A null player, as before any music is loaded, counts as silent; otherwise only the STARTED
     * state counts as playing.
     */
    private static boolean musicPlays() throws Exception {
        Player player = (Player) Emulator.get("MidiPlayer", "player");
        return player != null && player.getState() == Player.STARTED;
    }

    @Test
    public void launchReachesTheMainMenuWithMusicAndMovesItsCursor() throws Exception {
        Emulator.toMenu(true);
        assertEquals(5, Emulator.getInt("GameState", "menuScreen"));
        assertTrue(musicPlays());
        Object menu = menu();
        // The cursor wraps both ways over the 8 entries: LEFT from 0 lands on 7, and two RIGHTs
        // from 7 land on 0 and then 1.
        assertEquals(8, ((int[]) Emulator.get(menu, "order")).length);
        Emulator.press(Emulator.LEFT);
        assertEquals(7, ((Number) Emulator.get(menu, "state")).intValue());
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, ((Number) Emulator.get(menu, "state")).intValue());
    }

    @Test
    public void soundOffAtTheQuestionLeavesTheMusicSilent() throws Exception {
        Emulator.toMenu(false);
        assertFalse(((Boolean) Emulator.get("GameState", "musicOn")).booleanValue());
        assertFalse(musicPlays());
    }

    @Test
    public void startOpensTheNewGameOrContinueChooser() throws Exception {
        Emulator.toMenu(false);
        Emulator.choose(0);
        assertTrue(Emulator.waitFor("GameState", "menuScreen", 12));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertTrue(Emulator.waitFor("GameState", "menuScreen", 5));
    }

    @Test
    public void moreGamesAsksForTheGameCenterPageAndEnds() throws Exception {
        Emulator.toMenu(false);
        // The property comes from the JAD file passed to the emulator at launch.
        assertEquals("http://localhost:8080/games", org.microemu.MIDletBridge.getCurrentMIDlet().getAppProperty("GameCenterUrl"));
        Emulator.choose(1);
        assertTrue(Emulator.waitFor(gameEnds()));
    }

    @Test
    public void rankingWithoutScoresShowsTheFailedConnection() throws Exception {
        Emulator.toMenu(false);
        Emulator.choose(3);
        assertTrue(Emulator.waitFor("GameState", "menuScreen", 17));
        final Object forum = Emulator.get("DataLoader", "loader");
        // With no scores the loader is ready, and its message field holds the text null.
        assertTrue(((Boolean) Emulator.get(forum, "ready")).booleanValue());
        assertEquals("null", Emulator.get(forum, "message"));
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return ((Number) Emulator.get(menu(), "phase")).intValue() == 1;
            }
        }));
        assertNull(Emulator.get(forum, "items"));
        // a reply that is a plain error text, with no record in it, lists none
        Object client = Emulator.get(forum, "forum");
        // Sets the client's private response field and calls notifyInfo(1) directly, so the loader
        // handles the reply as if the connection had returned it.
        java.lang.reflect.Field response = client.getClass().getDeclaredField("response");
        response.setAccessible(true);
        response.set(client, new String[] {"-1", "timeout"});
        forum.getClass().getMethod("notifyInfo", int.class).invoke(forum, 1);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.get(forum, "items") != null;
            }
        }));
        // Empty but not null, because the wait above ends only once items is set.
        assertEquals(0, ((String[][]) Emulator.get(forum, "items")).length);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertTrue(Emulator.waitFor("GameState", "menuScreen", 5));
    }

    @Test
    public void soundSettingTurnsTheMusicOnAndOff() throws Exception {
        Emulator.toMenu(false);
        Emulator.choose(4);
        assertTrue(Emulator.waitFor("GameState", "menuScreen", 6));
        // The question was answered with sound off, so the first left soft key turns the music on
        // and the second turns it off again.
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue(((Boolean) Emulator.get("GameState", "musicOn")).booleanValue());
        assertTrue(musicPlays());
        Emulator.press(Emulator.LEFT_SOFT);
        assertFalse(((Boolean) Emulator.get("GameState", "musicOn")).booleanValue());
        assertFalse(musicPlays());
        Emulator.press(Emulator.RIGHT_SOFT);
        assertTrue(Emulator.waitFor("GameState", "menuScreen", 5));
    }

    @Test
    public void helpTurnsItsPages() throws Exception {
        Emulator.toMenu(false);
        Emulator.choose(5);
        assertTrue(Emulator.waitFor("GameState", "menuScreen", 7));
        final Object text = Emulator.get("GameEngine", "textRenderer");
        // Pages are counted only after the help text is laid out, so pageCount is awaited before
        // the page keys are pressed; DOWN and UP then turn one page each.
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return ((Number) Emulator.get(text, "pageCount")).intValue() == 2;
            }
        }));
        assertEquals(1, ((Number) Emulator.get(text, "currentPage")).intValue());
        Emulator.press(Emulator.DOWN);
        assertEquals(2, ((Number) Emulator.get(text, "currentPage")).intValue());
        Emulator.press(Emulator.UP);
        assertEquals(1, ((Number) Emulator.get(text, "currentPage")).intValue());
    }

    @Test
    public void aboutShowsThePublisherPhoneAndMailOfSmsDat() throws Exception {
        Emulator.toMenu(false);
        Emulator.choose(6);
        assertTrue(Emulator.waitFor("GameState", "menuScreen", 8));
        String about = (String) Emulator.get("DataLoader", "aboutText");
        // Requiring indexOf above 0 means each of the three values from sms.dat must appear inside
        // the text, not at its very start.
        assertTrue(about.indexOf("PUBLISHER") > 0 && about.indexOf("10086") > 0 && about.indexOf("kf@bz.cn") > 0);
        final Object helper = Emulator.get(menu(), "aboutText");
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.get(helper, "text") != null;
            }
        }));
    }

    @Test
    public void exitAsksFirstThenEnds() throws Exception {
        Emulator.toMenu(false);
        // LEFT from entry 0 wraps to the last entry, exit, whose question is screen 19.
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor("GameState", "menuScreen", 19));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertTrue(Emulator.waitFor("GameState", "menuScreen", 5));
        // The right soft key backed out and left the cursor on exit, so FIRE asks the question
        // again without the cursor being moved.
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor("GameState", "menuScreen", 19));
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue(Emulator.waitFor(gameEnds()));
    }

    @Test
    public void forumShowsItsPageAndLeavingItReturnsToTheMenu() throws Exception {
        Emulator.toMenu(false);
        Emulator.choose(2);
        final Object forum = Emulator.get(Emulator.get("DataLoader", "loader"), "forum");
        assertTrue(((Boolean) forum.getClass().getMethod("isInForumBBS").invoke(forum)).booleanValue());
        // The controller stays in state 0 while the forum page is shown; the page's command leaves
        // it, and FIRE brings back state 2 on menu screen 5.
        assertTrue(Emulator.waitFor("GameController", "state", 0));
        Emulator.command();
        assertFalse(((Boolean) forum.getClass().getMethod("isInForumBBS").invoke(forum)).booleanValue());
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor("GameController", "state", 2));
        assertEquals(5, Emulator.getInt("GameState", "menuScreen"));
    }

    @Test
    public void hidingTheGamePausesItAndAKeyResumes() throws Exception {
        Emulator.toMenu(false);
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(Emulator.waitFor("GameController", "state", 0));
        // Resuming takes startApp and then a FIRE press before state 2 is awaited.
        org.microemu.MIDletBridge.getMIDletAccess().startApp();
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor("GameController", "state", 2));
    }
}
