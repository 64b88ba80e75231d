import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class LaunchTest {
    @After
    public void stop() throws Exception {
        Emulator.stop();
    }

    /** The splash comes from /sms.dat, and the launch runs through the logos to the sound question. */
    @Test
    public void startsFromTheSplashToTheSoundQuestion() throws Exception {
        Emulator.launch();
        // The fields are read from /sms.dat before the first screen; entry 2 is the publisher.
        assertNotNull(Emulator.get("DataLoader", "fields"));
        assertEquals("PUBLISHER", ((String[]) Emulator.get("DataLoader", "fields"))[2]);
        // State 2 with menuScreen 2 is the sound question.
        assertTrue(Emulator.waitFor("GameController", "state", 2));
        assertTrue(Emulator.waitFor("GameState", "menuScreen", 2));
    }
}
