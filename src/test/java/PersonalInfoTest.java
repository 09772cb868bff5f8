import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** My personal info (6): diverts, IM setup, profile, password, other options, developers menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PersonalInfoTest {
    /**
     * Login phone as the server keys it: the country code joined to the number.
     */
    private static final String ME = "+17135550700";

    /**
     * The user is registered on the server first so that logging in as an existing user succeeds,
     * and the tests expect to begin on the personal-info list selected here.
     */
    @BeforeClass
    public static void logIn() throws Exception {
        Phone.register("+1", "7135550700", "secret", "me");
        Phone.start();
        Phone.logIn("+1", "7135550700", "secret");
        ContactsTest.quiet();
        Phone.select("My personal info");
    }

    private static List list(int id) throws Exception {
        return ContactsTest.list(id);
    }

    @Test
    public void a_emailDiverts() throws Exception {
        Phone.select("Email Diverts");
        // A new user has no diverts, so the list shows only its placeholder entry.
        assertEquals("No diverts configured", list(45).getString(0));
        Phone.command(Berg.newCommand);
        Form form = (Form) Phone.waitFor(47);
        // An empty email password is refused with the required-field alert.
        Phone.fill(form, "bob@mail.example", "");
        Phone.command(Berg.continueCommand);
        assertEquals("Please enter the required field.", Phone.alertText());
        // mail.example is an automatic domain for the server and pass1 has at least four
        // characters, so the divert is made without mail server settings.
        Phone.fill(form, "bob@mail.example", "pass1");
        Phone.command(Berg.continueCommand);
        assertEquals("bob@mail.example", list(45).getString(0));

        Phone.command(Berg.newCommand);
        // corp.example is not an automatic domain, so the server asks for settings and the client
        // offers a list of protocols.
        Phone.fill((Form) Phone.waitFor(47), "me@corp.example", "pw");
        Phone.command(Berg.continueCommand);
        assertEquals("The mail server settings for corp.example are needed", Phone.alertText());
        Phone.select("IMAP4");
        form = (Form) Phone.waitFor(49);
        // The IMAP4 form comes with port 143 in its fifth item.
        assertEquals("143", ((TextField) form.get(4)).getString());
        // The full divert needs a host containing a dot and a non-empty server user and password.
        Phone.fill(form, "me2@corp.example", "pw", "me", "imap.corp.example"); // corrected
        Phone.command(Berg.continueCommand);
        assertEquals("me2@corp.example", list(45).getString(1));

        list(45).setSelectedIndex(0, true);
        Phone.command(Berg.deleteCommand);
        Phone.waitFor(46);
        Phone.command(Berg.yesCommand);
        assertEquals(1, list(45).size());
        // Queries the server directly with phone and password as tokens 2 and 3. Each divert is
        // listed with its email as label, so only me2 should remain.
        String onServer = Phone.post("sdivertslist", "J1\36en\36" + ME + "\36secret\36\36");
        assertTrue(onServer.contains("me2@corp.example"));
        assertFalse(onServer.contains("bob@"));
        Phone.command(Berg.backCommand);
    }

    @Test
    public void b_imSetupAndProfileWithDebug() throws Exception {
        Phone.select("IM Setup");
        Phone.fill((Form) Phone.waitFor(14), "aimuser", "aimpass");
        Phone.command(Berg.saveCommand);
        // Saving returns to the personal-info list.
        list(6);
        ContactsTest.onServer(ME, "aimuser\37\37\37\37\37aimpass", true);   // fields 15 and 20

        Phone.select("My Profile");
        Phone.fill((Form) Phone.waitFor(14), "Ann", "SmithDebug", "annie");
        Phone.command(Berg.saveCommand);
        // With the last name SmithDebug, the seventh entry is the developers menu that e_ uses.
        assertEquals("Developers Menu ;)", list(6).getString(6));
        ContactsTest.onServer(ME, "Ann\37SmithDebug\37annie", true);
        // The flag is cleared and reloaded under the sync lock, showing that debug mode comes back
        // from the stored settings.
        synchronized (MailSyncClient.lock) {   // what the next start reads
            AppState.debugMode = false;
            AppState.loadSettings();
        }
        assertTrue(AppState.debugMode);
    }

    @Test
    public void c_password() throws Exception {
        Phone.select("Setup - Password");
        Form form = (Form) Phone.waitFor(7);
        // A two-character password is refused with the required-field alert.
        Phone.fill(form, "ab");
        Phone.command(Berg.saveCommand);
        assertEquals("Please enter the required field.", Phone.alertText());
        // The wrong password is saved locally and only fails on the next server request, here the
        // divert list.
        Phone.fill(form, "wrong");
        Phone.command(Berg.saveCommand);
        Phone.select("Email Diverts");
        assertEquals("Your password is wrong. You can change it in the menu 'My personal info'",
                Phone.alertText());
        Phone.select("Setup - Password");
        // With the real password back, a_'s me2 divert is reachable again, now first because bob's
        // was deleted.
        Phone.fill((Form) Phone.waitFor(7), "secret");
        Phone.command(Berg.saveCommand);
        Phone.select("Email Diverts");
        assertEquals("me2@corp.example", list(45).getString(0));
        Phone.command(Berg.backCommand);
    }

    @Test
    public void d_otherOptions() throws Exception {
        Phone.select("Other Options Setup");
        Form form = (Form) Phone.waitFor(36);
        ChoiceGroup im = (ChoiceGroup) form.get(1), messages = (ChoiceGroup) form.get(3);
        // Defaults: 25 stored emails, IM refresh every 30 seconds and message refresh every 5
        // minutes, both switched on.
        assertEquals("25", ((TextField) form.get(0)).getString());
        assertTrue(im.isSelected(0) && messages.isSelected(0));
        assertEquals("30", ((TextField) form.get(2)).getString());
        assertEquals("5", ((TextField) form.get(4)).getString());
        // The three text fields are filled in order; the empty IM interval is refused.
        Phone.fill(form, "40", "", "3");
        Phone.command(Berg.saveCommand);
        assertEquals("Please enter the required field.", Phone.alertText());
        Phone.fill(form, "40", "7", "3");
        im.setSelectedIndex(0, false);
        messages.setSelectedIndex(0, false);
        Phone.command(Berg.saveCommand);
        list(6);
        for (int i = 0; i < 2; i++) {   // as the poller reads them, then as the next start does
            assertFalse(AppState.imAutorefresh || AppState.messageAutorefresh);
            // 7 seconds gives 7 × 1000 = 7000 ms, and 3 minutes gives 3 × 60 × 1000 = 180000 ms.
            assertEquals(7000L, AppState.imIntervalMillis);
            assertEquals(180000L, AppState.messageIntervalMillis);
            synchronized (MailSyncClient.lock) {
                // The values are overwritten before loadSettings, so the second pass proves they
                // come back from storage.
                AppState.imAutorefresh = AppState.messageAutorefresh = true;
                AppState.imIntervalSeconds = AppState.messageIntervalMinutes = "1";
                AppState.loadSettings();
            }
        }

        Phone.select("Refresh");   // a contact sync sends the profile's stored emails (field 11)
        list(6);
        // 40 is the count typed into the first field above, replacing the default 25.
        ContactsTest.onServer(ME, "\037\037\03740\037", true);
    }

    @Test
    public void e_developersMenu() throws Exception {
        Phone.select("Developers Menu");
        list(39);
        Phone.select("Last HTTP call info");
        // Sending the call info opens screen 18, and two backs return to the developers menu.
        assertTrue(((TextBox) Phone.waitFor(32)).getString().startsWith("Servlet "));
        Phone.command(Berg.sendCommand);
        Phone.waitFor(18);
        Phone.command(Berg.backCommand);
        Phone.command(Berg.backCommand);
        list(39);
        Phone.select("Mobile info");
        assertTrue(((TextBox) Phone.waitFor(42)).getString().startsWith(">phone=" + ME));
        Phone.command(Berg.sendCommand);
        Phone.waitFor(18);
        Phone.command(Berg.backCommand);
        Phone.command(Berg.backCommand);
        list(39);

        // About is a command of the screen rather than a list entry, so it is found through
        // Displayable's private command list by reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object about : (java.util.Vector) commands.invoke(Phone.screen())) {
            if (((Command) about).getLabel().equals("About")) {
                Phone.command((Command) about);
            }
        }
        // The version matches the MIDlet-Version line that Phone.start writes into the JAD, and
        // the alert carries the app icon.
        assertTrue(Phone.alertText().startsWith("Berggi J1 v3.9"));
        assertNotNull(Berg.iconLong);
        assertSame(Berg.iconLong, ((Alert) Display.getDisplay(Berg.instance).getCurrent()).getImage());
        synchronized (MailSyncClient.lock) {   // no sync makes stores meanwhile
            Phone.select("Drop table Messages");
            assertEquals("Table Messages deleted!", Phone.alertText());
            // Dropping the messages table removes the MS2 record store.
            assertFalse(java.util.Arrays.asList(RecordStore.listRecordStores()).contains("MS2"));
            Phone.select("Reset RMS");
            // After a full reset no record store is left, and listRecordStores then returns null.
            assertNull(RecordStore.listRecordStores());
        }
    }
}
