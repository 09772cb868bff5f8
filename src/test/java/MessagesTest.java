/*
 * Eight tests run in name order on one MIDlet session of user A. They cover sending and reading
 * texts, and sending and reading emails across A's own address and a divert account. They also
 * cover completing a long email's download, listing other recipients, and the sender account of a
 * new email. Other users act by posting syncmail requests as themselves (mail, send), and receive
 * reads a user's mailbox so each test can check what A's actions put on the server. The list and
 * titled helpers wait for screens whose id alone is ambiguous, and the last test calls
 * RecordStoreFields directly on a closed store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Texts and emails between the MIDlet's user A and the users B, E and F of other phones. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessagesTest {

    private static final String A = "+17135550600", B = "+17135550601", E = "+17135550602",
            F = "+17135550603", A_MAIL = "17135550600@messaging.example",
            B_MAIL = "17135550601@messaging.example", E_MAIL = "17135550602@messaging.example",
            F_MAIL = "17135550603@messaging.example";
    /**
     * Record and field separators for the scontacts and snewdivertauto bodies.
     */
    private static final char RS = 30, FS = 31;

    /** Posts to syncmail as the user, what that user's other phone would send. */
    private static String mail(String user, String rest) throws Exception {
        // The request starts with a tab-separated head line, then the user and the password
        // "secret", then the command lines in rest.
        return Phone.post("syncmail", "1.0\tx\n" + user + "\nsecret\n" + rest);
    }

    private static String receive(String user) throws Exception {
        // Every user's mailbox is read with this same request. The tests match its reply against
        // text patterns.
        return mail(user, "receive_st2\t127\n\n1536\t0\n\n\n");
    }

    private static void send(String type, String receiver, String subject, String text)
            throws Exception {
        // Every send is made as B. The subject and the text each end with a line holding a single
        // dot.
        mail(B, "send\n0\n" + type + "\n" + receiver + "\n\n" + subject + "\n.\n" + text + "\n.\n\n\n");
    }

    /** Waits for the list to show n entries; the poller's "You have received" alert is closed. */
    private static List list(int id, int n) throws Exception {
        Display display = Display.getDisplay(Berg.instance);
        long end = System.currentTimeMillis() + 20000;
        // The loop needs four checks in a row, 100 ms apart, in which the list with the id is
        // current on the Display with exactly n entries; any miss sets the count back to zero. An
        // alert found on top is replaced by the list so the count can go on. The whole wait is
        // capped at 20 s.
        for (int stable = 0; stable < 4; Thread.sleep(100)) {
            assertTrue("list " + id + " of " + n, System.currentTimeMillis() < end);
            Screen s = Phone.screen();
            stable = s.getCommandId() == id && ((List) s).size() == n && display.getCurrent() == s
                    ? stable + 1 : 0;
            if (display.getCurrent() instanceof Alert) {
                display.setCurrent((Displayable) s);
            }
        }
        return (List) Phone.screen();
    }

    /** Waits for the screen with this title (a task screen has the same id as what follows). */
    private static Form titled(String title) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Waits on the title because the id can belong to the task screen shown before it. Once
        // the title matches, waitFor is asked for that screen's id.
        while (!title.equals(Phone.screen().getTitle())) {
            assertTrue(title, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        return (Form) Phone.waitFor(Phone.screen().getCommandId());
    }

    private static boolean stored(String id) {
        RecordStoreFields store = RecordStoreFields.openMsStore();
        // Looks for the message id in field 6 of the message store, then closes the store.
        boolean found = store.containsValue(6, id);
        store.close();
        return found;
    }

    private static String item(Form form, int i) {
        StringItem item = (StringItem) form.get(i);
        // Label and text are joined with nothing between, as in "Message:  second \n".
        return item.getLabel() + item.getText();
    }

    /** A new contact row: nickname, mobile phone, email, second email. */
    private static String row(String... f) {
        // Each row starts with fields 0, 1 and -2, then fields 3 to 28. i = 6 and 7 take f[0] and
        // f[1], i = 10 and 11 take f[2] and f[3], and all other fields stay empty.
        String row = "0" + FS + "1" + FS + "-2";
        for (int i = 3; i < 29; i++) {
            row += FS + (i == 6 || i == 7 ? f[i - 6] : i == 10 || i == 11 ? f[i - 8] : "");
        }
        return row + RS;
    }

    private static void ok(String text) {
        ((TextBox) Phone.screen()).setString(text);
        Phone.command(Berg.okCommand);
    }

    /** From the To form holding the addressee: subject and text, then the notice. */
    private static void subjectAndText(String subject, String text) throws Exception {
        // OK on the To form leads to the subject box (20), then the text box (21).
        Phone.command(Berg.okCommand);
        Phone.waitFor(20);
        ok(subject);
        Phone.waitFor(21);
        ok(text);
        assertEquals("Email sent", Phone.alertText());
    }

    @Test
    public void a_sendText() throws Exception {
        Phone.register("+1", "7135550600", "secret", "anna");
        Phone.register("+1", "7135550601", "secret", "bob");
        Phone.register("+1", "7135550602", "secret", "eve");
        Phone.register("+1", "7135550603", "secret", "fay");
        // A's contacts (from A's other phone): B with two email addresses, Zed no service user
        String head = "J1" + RS + "en" + RS + A + RS + "secret" + RS;
        Phone.post("scontacts", head + RS + "1" + RS + RS + row("Bob", B, B_MAIL, "b@x.example")
                + row("Zed", "+17135559999", "", "") + RS);
        // and a divert of the account anna@mail.example
        Phone.post("snewdivertauto", head + "anna@mail.example" + RS + "pass1" + RS);
        Phone.start();
        Phone.logIn("+1", "7135550600", "secret");
        Phone.select("Text Messages");
        Phone.waitFor(16);
        Phone.select("Send message");
        // Two contacts were posted, but only one is offered for a text.
        assertEquals(1, ((List) Phone.waitFor(26)).size());
        Phone.select("Bob");
        Phone.waitFor(22);
        // An empty text is refused, and the same box stays for a second try.
        ok("");
        assertEquals("Please enter the required field.", Phone.alertText());
        ok("hello bob");
        assertEquals("Message sent", Phone.alertText());
        String got = receive(B);
        // The reply must start with OK and contain a tab line beginning 1 and 1. The sender line
        // must hold A's number, with its "+" escaped for the regex, and the text must sit between
        // dot lines before END.
        assertTrue(got, got.matches("(?s)OK\n.*\n1\t1\t\\d+\t0\t0\n1536\t\\" + A
                + "\t.*\n\\.\nhello bob\n\\.\nEND.*"));
    }

    @Test
    public void b_readTexts() throws Exception {
        send("1", A + "\t-1", "", "first");
        // Waits over a second between the two sends. The list then shows the later one first.
        Thread.sleep(1100);
        send("1", A + "\t-1", "", "second");
        Phone.select("Refresh");
        // Three entries: the two texts and the separator.
        List list = list(25, 3);
        assertTrue(list.getString(0).startsWith("second"));
        assertTrue(list.getString(1).startsWith("first"));
        // Both new texts carry the unread image.
        assertSame(Berg.imageU, list.getImage(0));
        assertSame(Berg.imageU, list.getImage(1));

        Phone.select("second");
        Form shown = (Form) Phone.waitFor(24);
        assertEquals("From:  bob \n", item(shown, 0));
        assertTrue(item(shown, 2).startsWith("Date:  "));
        assertEquals("Message:  second \n", item(shown, 4));
        Phone.command(Berg.replyCommand);
        Phone.waitFor(22);
        ok("hi again");
        assertEquals("Message sent", Phone.alertText());
        assertTrue(receive(B).contains("\n.\nhi again\n.\n"));
        // Replying to the shown text changes its list image to read.
        assertSame(Berg.imageR, list.getImage(0));

        list.setSelectedIndex(1, true);
        Phone.command(Berg.markReadCommand);
        assertSame(Berg.imageR, list.getImage(1));
        Phone.command(Berg.backCommand);
        // The read view lists the same three entries, now all marked read.
        Phone.select("Read messages");
        list = list(25, 3);
        assertSame(Berg.imageR, list.getImage(0));
        assertSame(Berg.imageR, list.getImage(1));

        list.setSelectedIndex(0, true);
        // The id is taken before Delete so that the server and store checks can follow it.
        String id = ((MenuScreen) list).getSelectedId();
        Phone.command(Berg.deleteCommand);
        assertEquals(2, list.size());
        assertTrue(list.getString(0).startsWith("first"));
        long end = System.currentTimeMillis() + 10000;
        // First waits until the server answers ERROR for a full request of that id, then until the
        // local row is gone. Both waits share one 10 s deadline.
        while (!mail(A, "recv_full_msg\n" + id + "\n\n\n").startsWith("ERROR")) {
            assertTrue("the server was not told", System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
        while (stored(id)) {   // once the server has it, the phone's store drops the row
            assertTrue("the row stayed", System.currentTimeMillis() < end);
            Thread.sleep(200);
        }

        Phone.command(Berg.deleteAllCommand);
        // Delete all leaves only the separator.
        assertEquals(1, list(25, 1).size());
    }

    @Test
    public void c_sendEmail() throws Exception {
        Phone.command(Berg.backCommand);
        Phone.select("Send message");
        Phone.waitFor(26);
        Phone.select("Bob");
        Phone.waitFor(22);
        ok("bye");
        assertEquals("Message sent", Phone.alertText());
        assertEquals(16, Phone.screen().getCommandId());   // the menu, not the list replied from
        Phone.command(Berg.backCommand);
        Phone.select("Emails");
        Phone.waitFor(17);
        Phone.select("Send email");
        Form to = (Form) Phone.waitFor(18);
        // A two-character address is refused.
        Phone.fill(to, "ab");
        Phone.command(Berg.okCommand);
        assertEquals("Please enter the required field.", Phone.alertText());
        Phone.command(Berg.contactsCommand);
        Phone.waitFor(19);
        Phone.select("Bob");
        Phone.waitFor(33);
        Phone.select(B_MAIL);
        // Choosing an address from the contact's list fills the To field.
        assertEquals(B_MAIL, ((TextField) ((Form) Phone.waitFor(18)).get(0)).getString());
        subjectAndText("Lunch", "At noon");
        String got = receive(B);
        assertTrue(got, got.matches("(?s)OK\n.*\n1\t2\t\\d+\t0\t0\n1536\t\\" + A
                + "\t.*\nLunch\n\\.\nAt noon\n\\.\nEND.*"));
    }

    @Test
    public void d_readEmails() throws Exception {
        // Besides A's own address, two more addresses are given. The shown email later counts 2
        // other recipients.
        send("11", "5\t" + A_MAIL + "\t5\t" + F_MAIL + "\t6\t" + E_MAIL, "Plan", "Meet at 5");
        // Sent to the divert account together with E, so it lists under that account.
        send("2", "-1\tanna@mail.example," + E_MAIL, "Via account", "diverted");
        // A 2000-character body, longer than the part the first fetch shows.
        send("2", "-1\t" + A_MAIL, "Long", new String(new char[2000]).replace('\0', 'x'));
        Phone.select("Refresh");
        // Four entries across all accounts: three emails and the separator.
        list(23, 4);
        Phone.command(Berg.backCommand);
        Phone.select("Read email");
        List accounts = (List) Phone.waitFor(40);
        // Two accounts are offered: A's own address and the divert account.
        assertEquals(2, accounts.size());
        Phone.select("anna@mail.example");
        assertTrue(list(23, 2).getString(0).startsWith("Via account"));
        Phone.command(Berg.backCommand);
        Phone.select("1713555060");
        // The own account lists two emails and the separator.
        List list = list(23, 3);

        Phone.select("Plan");
        Form shown = (Form) Phone.waitFor(24);
        assertEquals("From:  bob (" + B_MAIL + ") \n", item(shown, 0));
        assertTrue(item(shown, 2).startsWith("Date:  "));
        assertEquals("Subject:  Plan \n", item(shown, 4));
        assertEquals("Other email recipients:  2 \n", item(shown, 6));
        assertEquals("Message:  Meet at 5 \n", item(shown, 8));
        Phone.command(Berg.replyCommand);
        Phone.waitFor(21);
        ok("Sure");
        assertEquals("Email sent", Phone.alertText());
        // Reply adds "Re: " to the subject and reaches the sender. Reply all, below, reaches B, E
        // and F.
        assertTrue(receive(B).contains("\nRe: Plan\n.\nSure\n.\n"));

        Phone.select("Plan");
        Phone.waitFor(24);
        Phone.command(Berg.replyAllCommand);
        Phone.waitFor(21);
        ok("All ok");
        assertEquals("Email sent", Phone.alertText());
        for (String user : new String[] {B, E, F}) {
            assertTrue(user, receive(user).contains("\nRe: Plan\n.\nAll ok\n.\n"));
        }

        Phone.select("Plan");
        Phone.waitFor(24);
        // Forward asks for the text first and then the To form (18); the subject gets "Fw: ".
        Phone.command(Berg.forwardCommand);
        Phone.waitFor(21);
        ok("Meet at 6");
        Phone.fill((Form) Phone.waitFor(18), E_MAIL);
        Phone.command(Berg.okCommand);
        assertEquals("Email sent", Phone.alertText());
        assertTrue(receive(E).contains("\nFw: Plan\n.\nMeet at 6\n.\n"));

        Phone.select("Plan");
        Phone.waitFor(24);
        Phone.command(Berg.moreInfoCommand);
        // More info shows A's own address as the To line at item 2.
        assertEquals("To:  " + A_MAIL + " \n", item(titled("More info"), 2));
        Phone.command(Berg.backCommand);
        Phone.waitFor(24);
        Phone.command(Berg.backCommand);
        Phone.waitFor(23);

        // Long and Plan can be listed in either order, so the index is found first.
        int i = list.getString(0).startsWith("Long") ? 0 : 1;
        assertSame(Berg.imageU, list.getImage(i));
        list.setSelectedIndex(i, true);
        Phone.command(Berg.markReadCommand);
        assertSame(Berg.imageR, list.getImage(i));

        Phone.select("Plan");
        Phone.waitFor(24);
        Phone.command(Berg.deleteCommand);
        // After Plan is deleted, Long is first.
        assertEquals(2, list(23, 2).size());
        assertTrue(list.getString(0).startsWith("Long"));
    }

    @Test
    public void e_completeDownload() throws Exception {
        Phone.select("Long");
        Form shown = (Form) Phone.waitFor(24);
        // "Message:  " is 10 characters and the text ends with " \n", so 10 + 1536 + 2 means only
        // 1536 of the 2000 characters are shown.
        assertEquals(10 + 1536 + 2, item(shown, 8).length());
        // getCommands is not public on Displayable, so the command list is reached through
        // reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        assertTrue(((java.util.Vector) commands.invoke(shown)).contains(Berg.completeDownloadCommand));
        Phone.command(Berg.completeDownloadCommand);
        // After the full download, the same item holds all 2000 characters.
        assertEquals(10 + 2000 + 2, item(titled("Show email"), 8).length());
        Phone.command(Berg.backCommand);
        Phone.waitFor(23);
        Phone.command(Berg.backCommand);
        Phone.select("1713555060");
        // Leaving and re-entering the account keeps Long first.
        assertTrue(list(23, 2).getString(0).startsWith("Long"));
    }

    @Test
    public void f_otherRecipients() throws Exception {
        Phone.command(Berg.backCommand);
        Phone.select("anna@mail.example");
        Phone.waitFor(23);
        Phone.select("Via account");
        // One other recipient: E.
        assertEquals("Other email recipients:  1 \n", item((Form) Phone.waitFor(24), 6));
        Phone.command(Berg.otherRecipientsCommand);
        Form recipients = titled("Other email recipients");
        assertEquals(37, Phone.screen().getCommandId());
        // The To line holds E's address on its own line, and the CC line is empty.
        assertEquals("To:   \n" + E_MAIL + " \n", item(recipients, 0));
        assertEquals("CC:   \n \n", item(recipients, 2));
        Phone.command(Berg.backCommand);
        Phone.waitFor(24);
        Phone.command(Berg.backCommand);
        Phone.waitFor(23);
        // Opening the recipients again must show the same title and content.
        Phone.select("Via account");
        Phone.waitFor(24);
        Phone.command(Berg.otherRecipientsCommand);
        assertEquals("Other email recipients", Phone.screen().getTitle());
        assertEquals("To:   \n" + E_MAIL + " \n", item((Form) Phone.waitFor(37), 0));
    }

    @Test
    public void g_newEmailAfterADivertedOne() throws Exception {
        Phone.command(Berg.backCommand);
        Phone.waitFor(24);
        Phone.command(Berg.backCommand);
        Phone.waitFor(23);
        Phone.command(Berg.backCommand);
        Phone.command(Berg.backCommand);
        Phone.select("Send email");
        Phone.fill((Form) Phone.waitFor(18), B_MAIL);
        subjectAndText("New", "from me");
        assertEquals(17, Phone.screen().getCommandId());
        String got = receive(B);   // sent from the own account, not from the divert last read
        // The sender field after a tab must be A's own address.
        assertTrue(got, got.contains("\t1056\t" + A_MAIL + "\t"));
    }

    @Test
    public void h_syncRemovalsOnAClosedStoreEndQuietly() {
        // MicroEmulator shares one store object, so another opener's close can come mid-sync
        RecordStoreFields store = new RecordStoreFields("closed", 21);
        // The calls after close must return without throwing; the test has no assertion, so any
        // exception fails it.
        store.open();
        store.close();
        store.removeValuePair(6, "1", 2, "2");
        store.removeValue(1, "2");
        store.replaceValue(1, "0");
    }
}
