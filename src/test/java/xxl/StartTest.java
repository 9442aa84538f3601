/*
 * Starts the MIDlet and checks that the left soft key on the sound prompt replaces the MenuCanvas
 * with the GameCanvas in state 110, the state toTitle waits for after its prompt.
 */
package xxl;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class StartTest {

    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void soundPromptLeadsToTheGameCanvas() throws Exception {
        phone = Phone.start();
        assertEquals("app.game.screen.MenuCanvas", phone.screenClass());
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor("the game canvas", new Phone.Check() {
            public boolean ok() {
                return "app.game.screen.GameCanvas".equals(phone.screenClass());
            }
        }, 3000);
        assertEquals(110, phone.state());
    }
}
