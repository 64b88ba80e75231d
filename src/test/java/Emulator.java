import java.lang.reflect.Field;
import java.lang.reflect.Method;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs MainMid in MicroEmulator without a window, with record stores in memory, and reaches the
 * game's classes, which live in the MIDlet's class loader, by reflection. Keys go in as MIDP key
 * codes through the emulator's display, as a phone's keypad sends them.
 */
final class Emulator {
    /**
     * These are MIDP key codes as the emulator's display takes them. The joystick and the soft
     * keys are negative.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static ClassLoader loader;
    private static MIDlet midlet;

    /** Starts the MIDlet afresh: a new class loader, so every static of the game starts over. */
    static void launch() throws Exception {
        launch("memory");
    }

    /** With record stores "file", they last from one launch to the next, in the tests' home folder. */
    static void launch(String recordStores) throws Exception {
        // The MIDlet running before this launch, so the wait below can tell when the new one has
        // taken its place.
        MIDlet previous = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", recordStores, "--propertiesjad", "src/main/jad/MainMid.jad", "MainMid"});
        // Starting from the previous MIDlet keeps the loop waiting for a different one. It waits
        // at most 200 tries of 50 ms, ten seconds. If no MIDlet ever came, the next line fails on
        // null.
        midlet = previous;
        for (int i = 0; i < 200 && (midlet == null || midlet == previous); i++) {
            Thread.sleep(50);
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        // Every class and static the tests read must come through this loader. A class of the same
        // name from the test class path is a different class with statics of its own.
        loader = midlet.getClass().getClassLoader();
    }

    /** Launches and goes through the sound question, with the music on or off, and the title to the main menu. */
    static void toMenu(boolean music) throws Exception {
        launch();
        toMenuFromLaunch(music);
    }

    static void toMenuFromLaunch(boolean music) throws Exception {
        // Screen 2 is the sound question, where the left soft key answers music on and the right
        // one off. Screen 4 is the title, and 5 is the main menu.
        waitFor("GameState", "menuScreen", 2);
        press(music ? LEFT_SOFT : RIGHT_SOFT);
        waitFor("GameState", "menuScreen", 4);
        press(FIRE);
        waitFor("GameState", "menuScreen", 5);
    }

    /** Moves the main menu's cursor right to a position and selects the entry there. */
    static void choose(int position) throws Exception {
        for (int i = 0; i < position; i++) {
            press(RIGHT);
        }
        press(FIRE);
    }

    /** Stops the game loop, as the game's own exit does. */
    static void stop() throws Exception {
        if (loader != null) {
            set("GameCanvas", "running", Boolean.FALSE);
            // Gives the game loop time to see the flag and end before a later launch starts.
            Thread.sleep(200);
            loader = null;
        }
    }

    /** The controller of the running game, and through it the menu or the stage. */
    static Object controller() throws Exception {
        return get(get(midlet, "game"), "controller");
    }

    static Class<?> type(String name) throws Exception {
        return loader.loadClass(name);
    }

    /**
     * getDeclaredField finds only fields declared on that very class, never inherited ones.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static Object get(String type, String name) throws Exception {
        return field(type(type), name).get(null);
    }

    static Object get(Object owner, String name) throws Exception {
        return field(owner.getClass(), name).get(owner);
    }

    static int getInt(String type, String name) throws Exception {
        return ((Number) get(type, name)).intValue();
    }

    static void set(String type, String name, Object value) throws Exception {
        field(type(type), name).set(null, value);
    }

    /**
     * Only static methods. The parameter types must match the declared signature exactly.
     */
    static Object call(String type, String name, Class<?>[] params, Object... args) throws Exception {
        Method method = type(type).getDeclaredMethod(name, params);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    /** Presses and lets go of a key, each held for a few frames of the game loop. */
    static void press(int key) throws Exception {
        // The key is held down 150 ms, then left up 150 ms, so the game loop sees both the press
        // and the release.
        hold(key, 150);
        Thread.sleep(150);
    }

    static void hold(int key, long millis) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Thread.sleep(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /** Activates the one command of the screen now shown, as its soft key does. */
    static void command() throws Exception {
        Displayable current = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        // MIDP's Displayable offers no public way to list its commands, so the emulator's own
        // method is reached by reflection. A screen with no command fails at elementAt(0).
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Command command = (Command) ((Vector<?>) commands.invoke(current)).elementAt(0);
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(command, current);
        Thread.sleep(150);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to ten seconds for the condition and tells whether it came. */
    static boolean waitFor(Condition condition) throws Exception {
        return waitFor(condition, 10);
    }

    static boolean waitFor(Condition condition, int seconds) throws Exception {
        // Polls every 50 ms, 20 times a second. A condition that already holds returns before any
        // sleep, and time spent inside holds() adds to the wait.
        for (int i = 0; i < seconds * 20; i++) {
            if (condition.holds()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    static boolean waitFor(final String type, final String name, final int value) throws Exception {
        return waitFor(new Condition() {
            public boolean holds() throws Exception {
                // Read as a Number, so byte, short and int fields all compare.
                return getInt(type, name) == value;
            }
        });
    }
}
