/*
 * Two tests run in name order for one logged-in user, with a second registered user on the server
 * to be found. Test a creates, refreshes, edits and deletes contacts, and checks both the contact
 * list (id 4) and the server's copy of the rows. Test b searches the user's own contacts and then
 * all users. The helpers poll instead of sleeping fixed times: quiet waits until the server call
 * log stops growing, list waits for a real List under an id, and onServer re-reads the server's
 * contact rows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Contacts (4) and searching them (5), from the main menu against the stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactsTest {
    /**
     * Control characters 30 and 31 separate records and fields in the scontacts bodies built
     * below.
     */
    static final char RS = 30, FS = 31;
    static final String ME = "+17135550600";

    @BeforeClass
    public static void logIn() throws Exception {
        Phone.register("+1", "7135550601", "secret", "zorro");
        Phone.register("+1", "7135550600", "secret", "me");
        Phone.start();
        Phone.logIn("+1", "7135550600", "secret");
        quiet();
    }

    /** Waits until the MIDlet's background syncs are done: no call for 700 ms. */
    static void quiet() throws Exception {
        // Because n starts at -1, the first pass only takes a reading and at least one 700 ms
        // sleep follows. The loop ends once two readings in a row agree.
        for (int n = -1; n != Phone.server.servlets().size(); Thread.sleep(700)) {
            n = Phone.server.servlets().size();
        }
    }

    /** The list showing the id (a task's form shows the same id before it). */
    static List list(int id) throws Exception {
        // Polls up to 200 times at 50 ms, about 10 s, until a List with the id is current. waitFor
        // is then asked for that id.
        for (int i = 0; i < 200 && !(Phone.screen() instanceof List
                && Phone.screen().getCommandId() == id); i++) {
            Thread.sleep(50);
        }
        return (List) Phone.waitFor(id);
    }

    private static boolean stored(String key) {
        // Opens the contact store and looks for the key in field 2. The store is closed again
        // before the result is returned.
        RecordStoreFields cnts = RecordStoreFields.openCntStore();
        boolean found = cnts.containsValue(2, key);
        cnts.close();
        return found;
    }

    static String text(Form form) {
        String s = "";
        for (int i = 0; i < form.size(); i++) {
            // Label and text are joined with nothing in between. Every item is cast to StringItem,
            // so a form holding any other item type throws ClassCastException here.
            s += form.get(i).getLabel() + ((StringItem) form.get(i)).getText();
        }
        return s;
    }

    /** Waits until the user's contacts on the stand-in hold the text, or no longer do. */
    static void onServer(String phone, String text, boolean held) throws Exception {
        String rows = "";
        // Up to 100 tries, 100 ms apart. Each try posts a contact request as the user and checks
        // whether the reply contains the text.
        for (int i = 0; i < 100 && rows.contains(text) != held; i++) {
            Thread.sleep(100);
            rows = Phone.post("scontacts", "J1" + RS + "en" + RS + phone + RS + "secret" + RS + RS
                    + "1" + RS + RS + RS);
        }
        // On failure, the searched text is the assertion message.
        assertEquals(text, held, rows.contains(text));
    }

    @Test
    public void a_newRefreshShowEditDelete() throws Exception {
        // The buddy form is opened and cancelled first. It shares id 14 with the contact form,
        // which is why the title of the New form is checked below.
        Phone.select("Instant");
        list(29);
        Phone.command(Berg.addBuddyCommand);
        Phone.waitFor(14);
        Phone.command(Berg.cancelCommand);
        list(29);
        Phone.command(Berg.backCommand);
        Phone.waitFor(3);
        Phone.select("Contacts");
        list(4);
        Phone.command(Berg.newCommand);
        assertEquals("Define new contact", Phone.waitFor(14).getTitle());   // not the buddy form
        Phone.fill((Form) Phone.waitFor(14), "Zed", "Stone", "", "+17135550601");
        Phone.command(Berg.saveCommand);
        // The list entry is the first and last name joined by a space.
        assertEquals("Zed Stone", list(4).getString(0));
        onServer(ME, "Zed", true);
        quiet();

        // the user's other phone adds a contact; Refresh brings it
        Phone.post("scontacts", "J1" + RS + "en" + RS + ME + RS + "secret" + RS + "0" + RS + "1"
                + RS + RS + "9" + FS + "1" + FS + "-9" + FS + "0" + FS + "Zoe" + FS + "Ray" + RS + RS);
        // Refresh has to fetch the row that was just posted as the user's other phone. It then
        // shows at index 1.
        Phone.command(Berg.refreshCommand);
        assertEquals("Zoe Ray", list(4).getString(1));
        Phone.select("Zed");
        // The detail form (15) gives each filled field as label, value and a blank line. The field
        // left empty in the fill does not appear.
        assertEquals("First name:  Zed \n \nLast name:  Stone \n \nMobile phone:  +17135550601 \n \n",
                text((Form) Phone.waitFor(15)));
        Phone.command(Berg.editCommand);
        Phone.fill((Form) Phone.waitFor(14), "Zed", "Stones");
        Phone.command(Berg.saveCommand);
        assertTrue(text((Form) Phone.waitFor(15)).contains("Stones"));
        onServer(ME, "Stones", true);
        onServer(ME, "Stone" + FS, false);   // the row took the server's id: no second Zed

        Phone.command(Berg.backCommand);
        // Index 1 is the contact that came from the other phone. Delete first asks for
        // confirmation on screen 41.
        list(4).setSelectedIndex(1, true);
        Phone.command(Berg.deleteCommand);
        Phone.waitFor(41);
        Phone.command(Berg.yesCommand);
        assertEquals(1, list(4).size());
        onServer(ME, "Zoe", false);
        quiet();

        synchronized (MailSyncClient.lock) {   // no sync uploads it meanwhile
            Phone.command(Berg.newCommand);
            Phone.fill((Form) Phone.waitFor(14), "Tim");
            Phone.command(Berg.saveCommand);
            // While the lock is held, the new row is found in the store under "-3". Deleting it
            // removes that row locally before any sync can run.
            assertTrue(stored("-3"));
            list(4).setSelectedIndex(0, true);
            Phone.command(Berg.deleteCommand);
            Phone.command(Berg.yesCommand);
            assertFalse(stored("-3"));
        }
        // Once the lock is released, only the edited contact is left.
        assertEquals(1, list(4).size());
        quiet();
    }

    @Test
    public void b_searchMyContactsAndAnybody() throws Exception {
        Phone.command(Berg.searchMailCommand);
        Phone.select("My Contacts");
        Form form = (Form) Phone.waitFor(11);
        // Two plus two characters is refused, since the rule needs one field of at least three.
        // The next try shows case does not matter: "STO" finds "Stones".
        Phone.fill(form, "ze", "st", "");
        Phone.command(Berg.searchCommand);
        assertEquals("Please complete at least one field with three or more characters.",
                Phone.alertText());
        Phone.fill(form, "", "STO", "");
        Phone.command(Berg.searchCommand);
        // The result entry is matched exactly, including its leading space.
        Phone.select(" (Stones, Zed)");
        assertTrue(text((Form) Phone.waitFor(13)).contains("Mobile phone:  +17135550601"));
        // OK on the detail (13) returns to the result list (12). Back from there returns to the
        // search form (11).
        Phone.command(Berg.okCommand);
        Phone.waitFor(12);
        Phone.command(Berg.backCommand);
        Phone.fill((Form) Phone.waitFor(11), "qqq", "", "");
        Phone.command(Berg.searchCommand);
        assertEquals("Nothing found", Phone.alertText());

        Phone.select("From anybody");
        form = (Form) Phone.waitFor(10);
        // The third field searches all users and finds the registered user by nickname.
        Phone.fill(form, "", "", "ZOR");
        Phone.command(Berg.searchCommand);
        Phone.select("zorro");
        assertTrue(text((Form) Phone.waitFor(13)).contains("Nickname:  zorro \n \nMobile phone:  +17135550601"));
        // Two Backs lead from the detail through the result list to this search form (10).
        Phone.command(Berg.backCommand);
        Phone.command(Berg.backCommand);
        Phone.fill((Form) Phone.waitFor(10), "xyzzy", "", "");
        Phone.command(Berg.searchCommand);
        assertEquals("Nothing found", Phone.alertText());
    }
}
