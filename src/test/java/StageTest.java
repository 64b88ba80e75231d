/*
 * Drives the game through the Emulator helper, pressing keys and reading its classes' fields and
 * methods by name, to check the stage: a new game, walking, walls, saving by talking, continuing
 * and pausing. The hero's position comes from the cell grid's getPosX and getPosY for layer 2 and
 * the player index, and walkTo and talkTo build on those readings. A new game goes from the main
 * menu to menu screen 12, then DOWN and FIRE to screen 14, and ends when GameController.state
 * reaches 3. The emulator is stopped after every test, so each test begins again with toMenu or
 * newGame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The stage: a new game, walking the map, continuing a save, and back to the menu. */
public class StageTest {
    /**
     * Stopping after every test keeps the tests independent of each other's game state.
     */
    @After
    public void stop() throws Exception {
        Emulator.stop();
    }

    static Object grid() throws Exception {
        return Emulator.get("GameData", "cellGrid");
    }

    static int heroX() throws Exception {
        // The grid is fetched twice per reading, once to find the Method and once as its target.
        return (Integer) grid().getClass().getMethod("getPosX", int.class, int.class).invoke(grid(), 2, Emulator.getInt("GameData", "playerIndex"));
    }

    static int heroY() throws Exception {
        return (Integer) grid().getClass().getMethod("getPosY", int.class, int.class).invoke(grid(), 2, Emulator.getInt("GameData", "playerIndex"));
    }

    /** From the main menu: start, new game, through the intro (skipped or not) to the stage. */
    static void newGame(boolean skipIntro) throws Exception {
        Emulator.toMenu(false);
        newGameFromMenu(skipIntro);
    }

    static void newGameFromMenu(boolean skipIntro) throws Exception {
        // Screen 12 follows the start choice; from there FIRE alone leads to screen 10 (continue),
        // while DOWN then FIRE leads to screen 14, the intro of a new game.
        Emulator.choose(0);
        Emulator.waitFor("GameState", "menuScreen", 12);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("GameState", "menuScreen", 14);
        // RIGHT_SOFT skips the intro; without it the wait below also spans the three story
        // pictures, hence its limit of 30 against the 20 the intro test gives each step.
        if (skipIntro) {
            Emulator.press(Emulator.RIGHT_SOFT);
        }
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.getInt("GameController", "state") == 3;
            }
        }, 30);
    }

    /** Walks the hero to a point, a step at a time, first across, then up or down. */
    static void walkTo(int x, int y) throws Exception {
        // At most 60 rounds, so a point the hero cannot reach ends the walk instead of hanging; it
        // returns quietly, and callers such as talkTo check the result themselves.
        for (int i = 0; i < 60; i++) {
            int dx = x - heroX();
            int dy = y - heroY();
            // Each axis counts as reached within 3 pixels. The hold is 30 a pixel, capped at 500:
            // dx = 10 holds 300, dx = 40 holds 500 and the rest is walked in later rounds, which
            // also correct any overshoot.
            if (Math.abs(dx) > 3) {
                Emulator.hold(dx > 0 ? Emulator.RIGHT : Emulator.LEFT, Math.min(500, 30 * Math.abs(dx)));
            } else if (Math.abs(dy) > 3) {
                Emulator.hold(dy > 0 ? Emulator.DOWN : Emulator.UP, Math.min(500, 30 * Math.abs(dy)));
            } else {
                return;
            }
            // Lets the step finish before the position is read again.
            Thread.sleep(100);
        }
    }

    /** Walks to a townsman until the marker shows over him, then talks to him. */
    static void talkTo(int x, int y) throws Exception {
        walkTo(x, y);
        // FIRE only starts a talk once the marker is up, so touchedLayer is awaited before
        // pressing it.
        assertTrue(Emulator.waitFor("GameSession", "touchedLayer", 0));
        Emulator.press(Emulator.FIRE);
        // ScenePlayer.paused turning true shows the dialog has opened and is waiting for keys.
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return ((Boolean) Emulator.get("ScenePlayer", "paused")).booleanValue();
            }
        }));
    }

    @Test
    public void newGameWalksThroughTheIntroIntoTheStage() throws Exception {
        Emulator.toMenu(false);
        Emulator.choose(0);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor("GameState", "menuScreen", 14));
        // the three story pictures, one after the other
        final Object menu = Emulator.get(Emulator.controller(), "menu");
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return ((Number) Emulator.get(menu, "storyPage")).intValue() == 2;
            }
        }, 20));
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.getInt("GameController", "state") == 3;
            }
        }, 20));
        assertEquals(0, Emulator.getInt("GameEngine", "screenId"));
        assertTrue(((Boolean) grid().getClass().getMethod("isVisible", int.class, int.class).invoke(grid(), 2, 0)).booleanValue());
    }

    @Test
    public void directionKeysWalkTheHero() throws Exception {
        newGame(true);
        int x = heroX();
        // viewParams[0][3] follows the camera's x, so walking right must scroll the view as well.
        int cameraX = view()[0][3];
        Emulator.hold(Emulator.RIGHT, 600);
        Thread.sleep(200);
        assertTrue(heroX() > x);
        assertTrue(view()[0][3] > cameraX);
        int y = heroY();
        Emulator.hold(Emulator.DOWN, 400);
        Thread.sleep(200);
        assertTrue(heroY() > y);
    }

    private static short[][] view() throws Exception {
        return (short[][]) Emulator.get("TileMapRenderer", "viewParams");
    }

    @Test
    public void theWallAndTheMapEdgeStopTheHero() throws Exception {
        newGame(true);
        // Walking right first puts the hero under the wall before walking up into it.
        Emulator.hold(Emulator.RIGHT, 600);
        // under the wall of row 6 (pixels 96 to 111), walking up stops below it
        Emulator.hold(Emulator.UP, 3000);
        Thread.sleep(200);
        int y = heroY();
        // The wall's lowest pixel is 111, so the hero must stop below it and not far under.
        assertTrue("stopped at " + y, y > 111 && y < 130);
        Emulator.hold(Emulator.LEFT, 5000);
        Thread.sleep(200);
        int x = heroX();
        assertTrue("stopped at " + x, x >= 0 && x < 12);
    }

    /** Talks to the first townsman of scene 1, whose entry saves the game, to its end. */
    static void talkToTheTownsman() throws Exception {
        talkTo(40, 189);
        // The condition presses FIRE on every poll, paging through the dialog until ScenePlayer
        // leaves its paused state.
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                Emulator.press(Emulator.FIRE);
                return !((Boolean) Emulator.get("ScenePlayer", "paused")).booleanValue();
            }
        }));
    }

    static boolean saved() throws Exception {
        // A record store named baozi that opens for reading is taken as a save.
        return ((Boolean) Emulator.call("RecordStoreIO", "openForRead", new Class<?>[] {String.class}, "baozi")).booleanValue();
    }

    @Test
    public void continueRestoresTheSavedPositionAfterGoingBackToTheMenu() throws Exception {
        newGame(true);
        assertTrue(!saved());
        talkToTheTownsman();
        assertTrue(saved());
        int x = heroX();
        int y = heroY();
        // Moving after the save makes the checks below prove the saved position is restored, not
        // the current one.
        Emulator.hold(Emulator.RIGHT, 500);
        // RIGHT_SOFT leaves the stage for the menu, state 2, on screen 5.
        Emulator.press(Emulator.RIGHT_SOFT);
        assertTrue(Emulator.waitFor("GameController", "state", 2));
        assertEquals(5, Emulator.getInt("GameState", "menuScreen"));
        Emulator.choose(0);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor("GameController", "state", 3));
        assertEquals(x, heroX());
        assertEquals(y, heroY());
        assertEquals(1, Emulator.getInt("GameEngine", "sceneId"));
    }

    @Test
    public void continueWithoutASaveSaysSoAndGoesBack() throws Exception {
        Emulator.toMenu(false);
        Emulator.choose(0);
        Emulator.press(Emulator.FIRE);
        // Screen 10 is reached because no save exists; RIGHT_SOFT there returns to screen 12.
        assertTrue(Emulator.waitFor("GameState", "menuScreen", 10));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertTrue(Emulator.waitFor("GameState", "menuScreen", 12));
    }

    @Test
    public void hidingTheGameInTheStagePausesItAndAKeyResumesPlay() throws Exception {
        newGame(true);
        // pauseApp through MicroEmulator's bridge acts as hiding the game; state 0 is the paused
        // state, and FIRE after startApp brings back state 3.
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(Emulator.waitFor("GameController", "state", 0));
        org.microemu.MIDletBridge.getMIDletAccess().startApp();
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor("GameController", "state", 3));
        int x = heroX();
        // The hero must walk again after resuming.
        Emulator.hold(Emulator.RIGHT, 400);
        Thread.sleep(100);
        assertTrue(heroX() > x);
    }
}
