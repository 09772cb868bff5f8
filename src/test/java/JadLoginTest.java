/*
 * Starts the MIDlet with phone and encoded password as JAD attributes. It must log in straight to
 * the main menu (3) with the decoded values in AppState.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JadLoginTest {

    /** The JAD's password: the bytes from last to first, each XOR 0x0B, in hex. */
    static String encode(String password) {
        StringBuilder hex = new StringBuilder();
        // Walking from the last index reverses the text. For "ab", 'b' gives 0x62 ^ 0x0b = 69 and
        // 'a' gives 6a, so the result is "696a".
        for (int i = password.length() - 1; i >= 0; i--) {
            hex.append(String.format("%02x", password.charAt(i) ^ 0x0b));
        }
        return hex.toString();
    }

    @Test
    public void credentialsInTheJadLogInAtStart() throws Exception {
        Phone.register("+1", "7135550300", "s3cret", "jad");
        Phone.start("UserPhone: +17135550300", "UserPassword: " + encode("s3cret"));
        Phone.waitFor(3);
        assertEquals("+17135550300", AppState.userName);
        assertEquals("s3cret", AppState.password);
    }
}
