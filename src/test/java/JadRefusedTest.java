/*
 * A JAD password that encodes a wrong value brings the login failure alert, over the welcome menu
 * (43) rather than the login form.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JadRefusedTest {

    @Test
    public void aRefusedJadPasswordShowsTheAlertOverTheWelcomeMenu() throws Exception {
        Phone.register("+1", "7135550310", "s3cret", "jad");
        Phone.start("UserPhone: +17135550310", "UserPassword: " + JadLoginTest.encode("wrong"));
        assertEquals("Your login phone and/or password are wrong. Please correct it and try again.",
                Phone.alertText());
        assertEquals(43, Phone.screen().getCommandId());
    }
}
