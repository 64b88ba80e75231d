/*
 * Drives the running game through Emulator to check fights in the field, game over and the upload
 * of a run's points. Helpers reach the stage's grid through StageTest and call its layer-and-slot
 * methods by name. The hero is steered with one short key hold per poll inside waitFor conditions,
 * so each poll both moves him and checks the outcome. Each test starts its own game, and the
 * @After stop ends the loop before the next launch.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;

/** Fights in the field (scene 2), game over, and the upload of a run's points. */
public class FightTest {
    @After
    public void stop() throws Exception {
        Emulator.stop();
    }

    /**
     * Uses getMethod, so only a public grid method taking two ints, a layer and a slot, can be
     * called; the result comes back boxed, as an Integer or Boolean that the callers cast.
     */
    private static Object invoke(String name, int layer, int slot) throws Exception {
        Object grid = StageTest.grid();
        Method method = grid.getClass().getMethod(name, int.class, int.class);
        return method.invoke(grid, layer, slot);
    }

    private static int health() throws Exception {
        return Emulator.getInt("GameSession", "health");
    }

    /** Through the gatekeeper of scene 1 to the field, where the hero arrives at (32, 32). */
    private static void toField() throws Exception {
        StageTest.newGame(true);
        StageTest.walkTo(296, 130);
        // FIRE is pressed only once touchedLayer reads 0, so the press reaches the gatekeeper and
        // is not spent while the hero is still walking.
        assertTrue(Emulator.waitFor("GameSession", "touchedLayer", 0));
        Emulator.press(Emulator.FIRE);
        // Controller state 3 and scene id 2 must both hold within 20 seconds, so the wait cannot
        // end on the old scene before the field has loaded.
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                Object loader = Emulator.get("GameData", "stageManager");
                return Emulator.getInt("GameController", "state") == 3
                        && ((Number) loader.getClass().getMethod("getSceneId").invoke(loader)).intValue() == 2;
            }
        }, 20));
        assertEquals(32, StageTest.heroX());
    }

    /**
     * Reads one cell of the stage's enemyState table, which has one int[13] row per layer-1 slot
     * and 32 rows, so slot must be below 32 and index below 13.
     */
    private static int enemyState(int slot, int index) throws Exception {
        Object stage = Emulator.get(StageTest.grid(), "session");
        return ((int[][]) Emulator.get(stage, "enemyState"))[slot][index];
    }

    private static int enemyX(int slot) throws Exception {
        return (Integer) invoke("getPosX", 1, slot);
    }

    /** Steps the hero to the enemy's left, level with it, facing it; true once it stands there. */
    private static boolean besideEnemy(int slot) throws Exception {
        // Aims 14 pixels left of the enemy. Each call makes one move: vertical first until within
        // 3 pixels, then horizontal. A move is held 30 ms per pixel but at most 300 ms, so a gap
        // of 5 gives 150 ms and a gap of 40 gives 300 ms. Callers repeat the call inside waitFor
        // until it returns true.
        int x = enemyX(slot) - 14;
        int y = (Integer) invoke("getPosY", 1, slot);
        int dx = x - StageTest.heroX();
        int dy = y - StageTest.heroY();
        if (Math.abs(dy) > 3) {
            Emulator.hold(dy > 0 ? Emulator.DOWN : Emulator.UP, Math.min(300, 30 * Math.abs(dy)));
        } else if (Math.abs(dx) > 3) {
            Emulator.hold(dx > 0 ? Emulator.RIGHT : Emulator.LEFT, Math.min(300, 30 * Math.abs(dx)));
        } else {
            // A 20 ms tap to the right turns the hero toward the enemy while hardly moving him.
            Emulator.hold(Emulator.RIGHT, 20);
            return true;
        }
        return false;
    }

    @Test
    public void anEnemySeesTheHeroComesAndHitsHim() throws Exception {
        toField();
        final int slot = (Integer) invoke("findTileSlot", 1, 1);
        int x = enemyX(slot);
        StageTest.walkTo(60, 60);
        // in its sight, the enemy leaves its place for the hero
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return enemyX(slot) != x;
            }
        }, 20));
        // Polls besideEnemy for up to 40 seconds, and any drop below the full 200 health counts as
        // a hit.
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                besideEnemy(slot);
                return health() < 200;
            }
        }, 40));
        assertEquals(7, ((Number) invoke("getPhase", 2, 0)).intValue());
        // Every strike costs 38, so the loss is a whole multiple of it: one hit leaves 162 and two
        // leave 124.
        assertEquals(0, (200 - health()) % 38);
    }

    /** What the enemy chooses with the hero at an offset from it; asked twice, as a first sight may answer a pass (7). */
    private static int enemyChoice(int slot, int dx, int dy) throws Exception {
        // nextState is called directly as a static method, which is why the caller pauses the game
        // first, since a running loop could move either sprite between setPosition and the choice.
        Object grid = StageTest.grid();
        int hero = Emulator.getInt("GameData", "playerIndex");
        grid.getClass().getMethod("setPosition", int.class, int.class, int.class, int.class)
                .invoke(grid, 2, hero, enemyX(slot) + dx, (Integer) invoke("getPosY", 1, slot) + dy);
        Class<?>[] params = {int.class, int.class, int.class, int.class};
        Emulator.call("CellUpdater", "nextState", params, 1, slot, 2, hero);
        return (Integer) Emulator.call("CellUpdater", "nextState", params, 1, slot, 2, hero);
    }

    @Test
    public void anEnemyStrikesOnlyAHeroInsideItsReach() throws Exception {
        toField();
        int slot = (Integer) invoke("findTileSlot", 1, 1);
        // the game held, so that nothing moves between the placing and the choice
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(Emulator.waitFor("GameController", "state", 0));
        // below it, in sight but 50 pixels away: the enemy comes (1); 20 below, it strikes (3)
        assertEquals(1, enemyChoice(slot, 0, 50));
        assertEquals(3, enemyChoice(slot, 0, 20));
        // beside it, level with it
        assertEquals(3, enemyChoice(slot, -14, 0));
    }

    @Test
    public void theHeroStrikesAnEnemyDownForItsCoins() throws Exception {
        toField();
        final int slot = (Integer) invoke("findTileSlot", 1, 1);
        StageTest.walkTo(100, 60);
        // A one-element array lets the anonymous condition keep the lowest value seen at
        // enemyState index 5, starting from 100.
        final int[] lowest = {100};
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                if (besideEnemy(slot)) {
                    Emulator.press(Emulator.FIRE);
                }
                // The freed slot ends the wait before its row is read, so values from the emptied
                // slot never enter the minimum.
                if (((Boolean) invoke("isFree", 1, slot)).booleanValue()) {
                    return true;
                }
                lowest[0] = Math.min(lowest[0], enemyState(slot, 5));
                return false;
            }
        }, 40));
        assertTrue(lowest[0] < 100);
        assertTrue(Emulator.getInt("GameSession", "coins") > 0);
    }

    @Test
    public void theHerosDeathEndsTheGameAndGoesBackToTheMenu() throws Exception {
        toField();
        final int slot = (Integer) invoke("findTileSlot", 1, 1);
        StageTest.walkTo(100, 60);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                // Once health is gone no more moves are made, so no key holds reach the game-over
                // screen.
                if (health() > 0) {
                    besideEnemy(slot);
                }
                return Emulator.getInt("GameEngine", "screenId") == 6;
            }
        }, 90));
        assertTrue(health() <= 0);
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue(Emulator.waitFor("GameController", "state", 2));
    }

    @Test
    public void theRunsPointsAreUploadedAndTheRankingShowsThem() throws Exception {
        StageTest.newGame(true);
        StageTest.talkTo(120, 290);
        assertTrue(Emulator.waitFor("GameSession", "runEndScreen", 5));
        assertEquals(5, Emulator.getInt("GameEngine", "score"));
        Emulator.press(Emulator.LEFT_SOFT);
        // The first left soft key starts the upload, and uploadState 2 is awaited before the
        // second press opens the forum page.
        assertTrue(Emulator.waitFor("DataLoader", "uploadState", 2));
        Emulator.press(Emulator.LEFT_SOFT);
        Object forum = Emulator.get(Emulator.get("DataLoader", "loader"), "forum");
        assertTrue(((Boolean) forum.getClass().getMethod("isInForumBBS").invoke(forum)).booleanValue());
        assertEquals(0, Emulator.getInt("GameEngine", "score"));
        // After the upload the score is back at 0, and the points record store can be opened for
        // reading.
        assertTrue(((Boolean) Emulator.call("RecordStoreIO", "openForRead", new Class<?>[] {String.class}, "baozijifen")).booleanValue());
        Emulator.command();
        Emulator.press(Emulator.RIGHT_SOFT);
        assertTrue(Emulator.waitFor("GameSession", "runEndScreen", 4));
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue(Emulator.waitFor("GameSession", "runEndScreen", 0));
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return !((Boolean) Emulator.get("ScenePlayer", "paused")).booleanValue();
            }
        }));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertTrue(Emulator.waitFor("GameController", "state", 2));
        // Position 3 of the main menu opens the ranking, whose list is fetched; its first row's
        // first column must show the 5 points uploaded.
        Emulator.choose(3);
        assertTrue(Emulator.waitFor("GameState", "menuScreen", 17));
        final Object loader = Emulator.get("DataLoader", "loader");
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.get(loader, "items") != null;
            }
        }));
        assertEquals("5", ((String[][]) Emulator.get(loader, "items"))[0][0]);
    }
}
