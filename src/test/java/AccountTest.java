/*
 * Registers an account through the welcome menu (43). A too-short nickname and an already
 * registered phone are each refused with an alert that leaves the form (id 1) in place. A valid
 * entry reaches the welcome screen (44) and creates the user on the server. After Continue it
 * shows the main menu (3), with the country code and number joined as AppState.userName.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class AccountTest {

    @Test
    public void registerShowsWelcomeThenMainMenu() throws Exception {
        Phone.register("+1", "7135550100", "secret", "taken");
        Phone.start();
        Phone.waitFor(43);
        Phone.select("New");
        Form form = (Form) Phone.waitFor(1);

        Phone.fill(form, "7135550101", "+1", "secret", "ab");
        Phone.command(Berg.continueCommand);
        assertEquals("Please enter the required field.", Phone.alertText());

        Phone.fill(form, "7135550100", "+1", "secret", "newbie");
        Phone.command(Berg.continueCommand);
        assertEquals("This phone number is already registered", Phone.alertText());
        assertEquals(1, Phone.screen().getCommandId());

        Phone.fill(form, "7135550101", "+1", "secret", "newbie");
        Phone.command(Berg.continueCommand);
        Phone.waitFor(44);
        assertTrue(Phone.server.hasUser("+17135550101"));
        Phone.command(Berg.continueCommand);
        Phone.waitFor(3);
        assertEquals("+17135550101", AppState.userName);
    }
}
