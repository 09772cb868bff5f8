/*
 * Checks that a fresh start shows the welcome menu, and that choosing an existing user opens a
 * login form with phone, country code and password fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class StartTest {

    @Test
    public void startShowsWelcomeMenuAndExistingUserOpensLogin() throws Exception {
        Phone.start();
        // Screen 43 is the welcome menu; its first two entries are the new-user and existing-user
        // choices.
        List menu = (List) Phone.waitFor(43);
        assertTrue(menu.getString(0).startsWith("New "));
        assertTrue(menu.getString(1).startsWith("Existing "));

        Phone.select("Existing");
        Form login = (Form) Phone.waitFor(1);
        // Phone.logIn relies on this field order when it fills the form.
        assertEquals(3, login.size());
        assertTrue(((TextField) login.get(0)).getLabel().startsWith("Phone"));
        assertTrue(((TextField) login.get(1)).getLabel().startsWith("Country code"));
        assertTrue(((TextField) login.get(2)).getLabel().startsWith("Password"));
    }
}
