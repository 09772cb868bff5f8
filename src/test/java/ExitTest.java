import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitTellsTheServerAndDestroysTheMidlet() throws Exception {
        Phone.register("+1", "7135550400", "secret", "bye");
        Phone.start();
        Phone.logIn("+1", "7135550400", "secret");
        Phone.command(Berg.exitCommand);
        long end = System.currentTimeMillis() + 20000;
        while ((Berg.instance != null || MIDletBridge.getCurrentMIDlet() instanceof Berg)
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertNull(Berg.instance);
        assertTrue(Phone.server.servlets().contains("sexit"));
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Berg);
    }
}
