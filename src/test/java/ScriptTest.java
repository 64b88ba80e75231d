/*
 * Plays scene 1's scripted entries by walking the hero to townsmen and pressing keys, then checks
 * the script player's flags, the session's coins and attempts, and the mission pool.
 * ScenePlayer.paused stays true while an entry runs, so its return to false marks the entry's end.
 * Helpers press a key again on every poll until a condition holds, because dialogs and panels take
 * presses over several frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Scripted play in scene 1: each townsman's entry of the scene script. */
public class ScriptTest {
    @After
    public void stop() throws Exception {
        Emulator.stop();
    }

    /**
     * The flags read by name below, such as active, dialogOpen and showingResult, are booleans on
     * this host object.
     */
    private static Object player() throws Exception {
        return Emulator.get("GameEngine", "host");
    }

    private static boolean flag(String name) throws Exception {
        return ((Boolean) Emulator.get(player(), name)).booleanValue();
    }

    private static boolean is(String type, String name) throws Exception {
        return ((Boolean) Emulator.get(type, name)).booleanValue();
    }

    private static Emulator.Condition flagSet(final String name) {
        return new Emulator.Condition() {
            public boolean holds() throws Exception {
                return flag(name);
            }
        };
    }

    private static Emulator.Condition scriptEnded() {
        return new Emulator.Condition() {
            public boolean holds() throws Exception {
                return !is("ScenePlayer", "paused");
            }
        };
    }

    /** Presses a key until the condition holds. */
    private static void pressUntil(final int key, final Emulator.Condition condition) throws Exception {
        // Each poll presses before it checks, so at least one press is always sent. A press takes
        // about 300 ms and waitFor makes up to 200 polls, so the whole wait can run past a minute
        // before it fails.
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                Emulator.press(key);
                return condition.holds();
            }
        }));
    }

    @Test
    public void dialogTypesItsTextAndTheScriptGoesOnWhenClosed() throws Exception {
        StageTest.newGame(true);
        StageTest.talkTo(40, 189);
        assertTrue(Emulator.waitFor(flagSet("active")));
        // Coins are 0 as the dialog opens and 3000 once the script has ended.
        assertEquals(0, Emulator.getInt("GameSession", "coins"));
        pressUntil(Emulator.FIRE, scriptEnded());
        assertEquals(3000, Emulator.getInt("GameSession", "coins"));
        assertFalse(flag("active"));
    }

    @Test
    public void cutSceneMovesTheCameraShakesFadesWalksAndCaptions() throws Exception {
        StageTest.newGame(true);
        StageTest.talkTo(40, 260);
        // The cut scene takes input away as soon as the talk starts and gives it back at its end.
        assertTrue(is("GameEngine", "pauseInput"));
        final short[][] view = (short[][]) Emulator.get("TileMapRenderer", "viewParams");
        final Object map = Emulator.get("GameData", "tileMap");
        // the camera goes to tile (15, 10), its view 56 from the top, and from there (each move
        // done within 8 pixels) 32 pixels up; then the view shakes, fades out and in
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return ((Number) Emulator.get(map, "shakeMode")).intValue() != 0;
            }
        }));
        assertTrue(view[0][3] > 100);
        int target = ((short[][]) Emulator.get(map, "lockParams"))[5][1];
        // The target's row is 56 from the top less the 32 pixels up, so 56 − 32 = 24, and it may
        // be off by less than 8.
        assertTrue("camera target " + target, Math.abs(target - 24) < 8);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.getInt("ScenePlayer", "timer") == 45;
            }
        }));
        // the townsman walks to column 5 and the caption runs
        final Object grid = StageTest.grid();
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return is("ScenePlayer", "scrolling");
            }
        }));
        int slot = (Integer) grid.getClass().getMethod("findTileSlot", int.class, int.class).invoke(grid, 0, 2);
        // The townsman is the layer-0 sprite found by tile 2, and dividing its x by 16 gives its
        // column, so column 5 covers x from 80 to 95.
        assertEquals(5, ((Integer) grid.getClass().getMethod("getPosX", int.class, int.class).invoke(grid, 0, slot)) / 16);
        assertEquals(0, Emulator.getInt("ScenePlayer", "timer"));
        assertTrue(Emulator.waitFor(scriptEnded()));
        assertFalse(is("GameEngine", "pauseInput"));
        // The map's mode reads 2 once the scene has ended.
        assertEquals(2, ((Number) Emulator.get(map, "mode")).intValue());
    }

    /** Talks to the quiz master and waits out the quiz's first moments, which take no keys. */
    private static void openQuiz() throws Exception {
        StageTest.talkTo(260, 189);
        assertTrue(Emulator.waitFor(flagSet("dialogOpen")));
        Thread.sleep(1300);
    }

    @Test
    public void quizCountsWrongAnswersAndRevealsOpensTheShopThenTakesTheRightAnswer() throws Exception {
        StageTest.newGame(true);
        openQuiz();
        Emulator.press(Emulator.FIRE);
        assertEquals(3, Emulator.getInt("ScenePlayer", "mode"));
        // After one wrong answer the attempts counter reads 8, and the choice four places down
        // brings it to 6.
        assertEquals(8, Emulator.getInt("GameSession", "tickCount"));
        Emulator.press(Emulator.FIRE);
        assertEquals(0, Emulator.getInt("ScenePlayer", "mode"));
        for (int i = 0; i < 4; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        assertEquals(2, Emulator.getInt("ScenePlayer", "mode"));
        assertEquals(6, Emulator.getInt("GameSession", "tickCount"));
        Emulator.press(Emulator.FIRE);
        // buying the answer without 3000 coins opens the shop
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertEquals(8, Emulator.getInt("GameEngine", "screenId"));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(0, Emulator.getInt("GameEngine", "screenId"));
        Emulator.press(Emulator.RIGHT_SOFT);
        // Four UPs move the cursor back from the buy choice, and the answer chosen there closes
        // the dialog and shows the result.
        for (int i = 0; i < 4; i++) {
            Emulator.press(Emulator.UP);
        }
        Emulator.press(Emulator.FIRE);
        assertFalse(flag("dialogOpen"));
        assertTrue(Emulator.waitFor(flagSet("showingResult")));
        pressUntil(Emulator.LEFT_SOFT, scriptEnded());
    }

    @Test
    public void quizAnswerBoughtWithCoins() throws Exception {
        StageTest.newGame(true);
        StageTest.talkTo(40, 189);
        // The townsman's 3000 coins come first so the bought answer can be paid for, and 3000 −
        // 3000 leaves 0.
        pressUntil(Emulator.FIRE, scriptEnded());
        openQuiz();
        for (int i = 0; i < 5; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertEquals(1, Emulator.getInt("ScenePlayer", "mode"));
        assertEquals(0, Emulator.getInt("GameSession", "coins"));
    }

    @Test
    public void quizWithNoAttemptsLeftFailsTheGame() throws Exception {
        StageTest.newGame(true);
        openQuiz();
        // Five wrong answers, each a FIRE to choose and a FIRE to close, use the attempts up to 0
        // and end the game on screen 6.
        for (int i = 0; i < 5; i++) {
            Emulator.press(Emulator.FIRE);
            Emulator.press(Emulator.FIRE);
        }
        assertEquals(0, Emulator.getInt("GameSession", "tickCount"));
        assertTrue(Emulator.waitFor("GameEngine", "screenId", 6));
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue(Emulator.waitFor("GameController", "state", 2));
    }

    /** The mission panel, mission 18 taken, the picture menu's task taken with its script. */
    private static void takeMissions() throws Exception {
        StageTest.talkTo(200, 260);
        assertTrue(Emulator.waitFor(flagSet("panelOpen")));
        pressUntil(Emulator.LEFT_SOFT, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return is("ScenePlayer", "menuOpen");
            }
        });
        assertTrue(Emulator.waitFor(scriptEnded()));
        // In slotFlags a taken mission reads 2; a later check sees 4 once it is finished.
        byte[] flags = (byte[]) Emulator.get("TaskPool", "slotFlags");
        assertEquals(2, flags[18]);
        // The left soft key at the picture menu takes its task as a second mission, which brings
        // activeCount to 2.
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(2, Emulator.getInt("TaskPool", "activeCount"));
        pressUntil(Emulator.FIRE, scriptEnded());
    }

    @Test
    public void missionsAreTakenAndReachingTheTargetRunsTheFinishEntry() throws Exception {
        StageTest.newGame(true);
        takeMissions();
        // Reaching (248, 56) finishes mission 18 and frees one of the two held slots.
        StageTest.walkTo(248, 56);
        assertTrue(Emulator.waitFor(flagSet("showingResult")));
        assertEquals(4, ((byte[]) Emulator.get("TaskPool", "slotFlags"))[18]);
        assertEquals(1, Emulator.getInt("TaskPool", "activeCount"));
        // the result panel, then the letter, each closed with the left soft key
        pressUntil(Emulator.LEFT_SOFT, flagSet("showingImage"));
        pressUntil(Emulator.LEFT_SOFT, scriptEnded());
        assertFalse(flag("showingImage"));
    }

    @Test
    public void saveKeepsPositionMissionsAndItemsForContinue() throws Exception {
        StageTest.newGame(true);
        takeMissions();
        StageTest.talkTo(40, 189);
        pressUntil(Emulator.FIRE, scriptEnded());
        // The second talk to the coin townsman ends with the game saved.
        assertTrue(StageTest.saved());
        int x = StageTest.heroX();
        int y = StageTest.heroY();
        Emulator.press(Emulator.RIGHT_SOFT);
        assertTrue(Emulator.waitFor("GameController", "state", 2));
        // Start on the main menu opens the chooser, where FIRE takes Continue back to the stage.
        Emulator.choose(0);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor("GameController", "state", 3));
        assertEquals(x, StageTest.heroX());
        assertEquals(y, StageTest.heroY());
        assertEquals(2, Emulator.getInt("TaskPool", "activeCount"));
        assertEquals(2, ((byte[]) Emulator.get("TaskPool", "slotFlags"))[18]);
        Object bag = Emulator.get("GameEngine", "itemBag");
        // The save also keeps one of item 9 and the 3000 coins.
        assertEquals(1, bag.getClass().getMethod("countOf", int.class).invoke(bag, 9));
        assertEquals(3000, Emulator.getInt("GameSession", "coins"));
        // with both mission slots held, the picture menu's mission is not taken, and its task runs
        StageTest.talkTo(200, 260);
        pressUntil(Emulator.LEFT_SOFT, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return is("ScenePlayer", "menuOpen");
            }
        });
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue(Emulator.waitFor(flagSet("active")));
        assertEquals(2, Emulator.getInt("TaskPool", "activeCount"));
        assertEquals(2, ((byte[]) Emulator.get("TaskPool", "slotFlags"))[18]);
    }
}
