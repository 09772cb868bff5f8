import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JadRefusedTest {

    @Test
    public void aRefusedJadPasswordShowsTheAlertOverTheWelcomeMenu() throws Exception {
        Phone.register("+1", "7135550310", "s3cret", "jad");
        // "wrong" encoded as the JAD carries it: reversed, each byte XOR 0x0B, in hex
        Phone.start("UserPhone: +17135550310", "UserPassword: 6c6564797c");
        assertEquals("Your login phone and/or password are wrong. Please correct it and try again.",
                Phone.alertText());
        assertEquals(43, Phone.screen().getCommandId());
    }
}
