/*
 * A wrong password on the Existing login form shows the failure alert and keeps the form (id 1)
 * current. The right one reaches the main menu (3) and sets firstStart to "false". The contact
 * sync also stores the own profile with its nickname.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class LoginTest {

    @Test
    public void loginSyncsContactsAndShowsMainMenu() throws Exception {
        Phone.register("+1", "7135550200", "secret", "anna");
        Phone.start();
        Phone.waitFor(43);
        Phone.select("Existing");
        Form form = (Form) Phone.waitFor(1);

        Phone.fill(form, "7135550200", "+1", "wrong");
        Phone.command(Berg.continueCommand);
        assertEquals("Your login phone and/or password are wrong. Please correct it and try again.",
                Phone.alertText());
        assertEquals(1, Phone.screen().getCommandId());

        Phone.fill(form, "7135550200", "+1", "secret");
        Phone.command(Berg.continueCommand);
        Phone.waitFor(3);
        assertEquals("false", AppState.firstStart);
        // the contact sync brought the own profile with the nickname given at sign-up
        RecordStoreFields contacts = RecordStoreFields.openCntStore();
        // The boolean result is discarded. getField(6) is read after this lookup for the row whose
        // field 2 is "0".
        contacts.containsValue(2, "0");
        assertEquals("anna", contacts.getField(6));
        contacts.close();
    }
}
