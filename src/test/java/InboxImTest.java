/*
 * Four tests run in name order for one logged-in user A, with B and the service number S also
 * registered; each test starts from the screen the previous one left. Messages from others are
 * injected by posting syncmail send requests as those users. The helpers wait on the server's call
 * log (calls, synced), on the text of Berg.currentScreen (shows) or on painted pixels (pixel)
 * instead of fixed delays. The last test also compares the login call sequence, checks which
 * server calls the poller makes, and checks that the poller thread stops on exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Pictures of the day, instant messages, the inbox and the background sync, in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InboxImTest {

    /**
     * Each constant is the country code joined to the number that is registered below.
     */
    static final String A = "+17135550800", B = "+17135550801", S = "+127500"; // S: service number
    /**
     * Holds the login calls, from log index 3 on. The last test compares them with the expected
     * order.
     */
    static List<String> loginCalls;

    @BeforeClass
    public static void logIn() throws Exception {
        Phone.register("+1", "7135550800", "secret", "alice");
        Phone.register("+1", "7135550801", "secret", "bob");
        Phone.register("+1", "27500", "secret", "service");
        Phone.start();
        Phone.logIn("+1", "7135550800", "secret");
        // The first three log entries are skipped, and calls waits for five more.
        loginCalls = calls(3, 5);
    }

    /** Another user sends A a text (1), an email (2) or an IM (4). */
    private static void send(String from, int type, String text) throws Exception {
        // An email is addressed with -1 in the first tab field and A's mail address in the second.
        // A text or IM puts A's number first and -1 second.
        String to = type == 2 ? "-1\t17135550800@messaging.example" : A + "\t-1";
        // The text is sent as both subject and message, each ended by a line with a single dot.
        // The server must answer "OK\n".
        assertEquals("OK\n", Phone.post("syncmail", "1.0\n" + from + "\nsecret\nsend\n0\n" + type
                + "\n" + to + "\n\n" + text + "\n.\n" + text + "\n.\n\n\n"));
    }

    /** Waits for the stand-in to have had count calls after the first ones, and returns them. */
    private static List<String> calls(int from, int count) throws Exception {
        // Waits at most 10 s; running out of time does not fail here. The extra 300 ms lets calls
        // that follow close behind land before the copy, so the result can hold more than count
        // entries.
        long end = System.currentTimeMillis() + 10000;
        while (Phone.server.servlets().size() < from + count && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
        // Copying into a new ArrayList first means the returned sublist does not change when later
        // calls are logged.
        List<String> all = new ArrayList<String>(Phone.server.servlets());
        return all.subList(from, all.size());
    }

    /** The entries (list) or the texts (form) of the screen. */
    private static String text(Screen screen) {
        StringBuilder text = new StringBuilder();
        // The name is fully qualified because java.util.List is imported. Each list entry or
        // StringItem is followed by '|'; other item types are skipped, and any other screen gives
        // "".
        if (screen instanceof javax.microedition.lcdui.List) {
            javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) screen;
            for (int i = 0; i < list.size(); i++) {
                text.append(list.getString(i)).append('|');
            }
        } else if (screen instanceof Form) {
            Form form = (Form) screen;
            for (int i = 0; i < form.size(); i++) {
                if (form.get(i) instanceof StringItem) {
                    StringItem item = (StringItem) form.get(i);
                    // Only the item text is trimmed; the label keeps its own spacing.
                    text.append(item.getLabel()).append(item.getText().trim()).append('|');
                }
            }
        }
        return text.toString();
    }

    /** Waits for the screen with the id to show the text and returns all of it. */
    private static String shows(int id, String part) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Checks every 50 ms for up to 10 s. On failure, the error gives the id and text that were
        // actually shown.
        while (Berg.currentScreen.getCommandId() != id || !text(Berg.currentScreen).contains(part)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(id + " did not show " + part + ": "
                        + Berg.currentScreen.getCommandId() + " " + text(Berg.currentScreen));
            }
            Thread.sleep(50);
        }
        return text(Berg.currentScreen);
    }

    /** Takes the user's step and waits for the sync (presence, syncmail) it has the poller do. */
    private static void synced(Runnable step) throws Exception {
        // Two new server calls after the step count as the sync being done.
        int before = Phone.server.servlets().size();
        step.run();
        calls(before, 2);
    }

    /** Waits for the picture of the day (the task before it shows with the same id). */
    private static ScreenCanvas picture() throws Exception {
        // waitFor(54) can return the loading screen that shares the id. Polling continues, up to
        // 200 times, until a ScreenCanvas is current.
        for (int i = 0; i < 200 && !(Phone.waitFor(54) instanceof ScreenCanvas); i++) {
            Thread.sleep(50);
        }
        return (ScreenCanvas) Phone.screen();
    }

    /** The colour the canvas paints at a point. */
    private static int pixel(ScreenCanvas canvas, int x, int y) {
        // The canvas is painted into an off-screen image of its own size so one pixel can be read
        // back. The mask drops the alpha byte and leaves 0xRRGGBB.
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    private static boolean pollerRuns() {
        // The poller is found by a live thread whose stack includes NotificationPoller.run,
        // because the test holds no reference to that thread.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            if (Arrays.toString(stack).contains("NotificationPoller.run")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void a_picturesOfTheDay() throws Exception {
        Phone.select("Girl");
        ScreenCanvas girl = picture();
        // Subtracting 2 makes (1, 1) and (w, h) opposite corners one pixel in from the edges; on a
        // 240-pixel-wide canvas, w is 238.
        int w = girl.getWidth() - 2, h = girl.getHeight() - 2;
        // the picture fills the screen: its frame is at the corners, not the canvas background
        assertNotEquals(0xD6E7FF, pixel(girl, 1, 1));
        assertEquals(pixel(girl, 1, 1), pixel(girl, w, h));
        Phone.command(Berg.backCommand);
        Phone.waitFor(3);
        Phone.server.streamImages = true; // the boy comes with no Content-Length
        Phone.select("Boy");
        ScreenCanvas boy = picture();
        // Reset straight away, so later picture fetches carry a length again.
        Phone.server.streamImages = false;
        assertEquals(pixel(boy, 1, 1), pixel(boy, w, h));
        // The same point halfway down the left side must differ, which shows that Boy loaded a
        // different picture.
        assertNotEquals(pixel(girl, 10, h / 2), pixel(boy, 10, h / 2));
        Phone.command(Berg.backCommand);
        Phone.waitFor(3);

        synchronized (MailSyncClient.lock) { // holds the fetch until Cancel is given
            Phone.select("Girl");
            Phone.waitFor(54);
            // Cancel is given while the lock still holds back the fetch. The main menu (3) must
            // come back afterwards.
            Phone.command(Berg.cancelAlertCommand);
        }
        Phone.waitFor(3);

        // With the emulator refusing network connections, Girl must give the connection alert and
        // leave the main menu current. The finally block turns connections back on for the later
        // tests.
        org.microemu.cldc.http.Connection.setAllowNetworkConnection(false);
        try {
            Phone.select("Girl");
            assertEquals("Connection not available, please try later", Phone.alertText());
        } finally {
            org.microemu.cldc.http.Connection.setAllowNetworkConnection(true);
        }
        assertEquals(3, Phone.screen().getCommandId());
    }

    @Test
    public void b_instantMessages() throws Exception {
        synced(() -> Phone.select("Instant"));
        // With no buddy online, the list (29) holds only a placeholder entry.
        assertEquals("No buddies online|", shows(29, "No buddies"));
        int before = Phone.server.servlets().size();
        Phone.command(Berg.addBuddyCommand);
        Form buddy = (Form) Phone.waitFor(14);
        assertEquals("Add your buddies", buddy.getTitle());
        Phone.fill(buddy, "bobby", B);
        Phone.command(Berg.saveCommand);
        // Saving a buddy must cause an scontacts call.
        assertTrue(calls(before, 1).contains("scontacts"));
        Phone.post("presence", "1.0\n" + B + "\nsecret\nfalse\n\n\n"); // B comes online

        synced(() -> Phone.command(Berg.refreshCommand));
        shows(29, "bobby|");
        Phone.select("bobby");
        // A new conversation screen (31) shows only a dashed separator.
        assertEquals("-----|", shows(31, "-"));
        assertEquals("IM - bobby", Phone.screen().getTitle());
        Phone.command(Berg.writeCommand);
        ((TextBox) Phone.waitFor(22)).setString("hi bob");
        Phone.command(Berg.okCommand);
        assertEquals("I: hi bob|", shows(31, "hi bob"));
        // Reads B's mailbox as B's other phone would. The reply must carry A's number and the
        // text.
        String got = Phone.post("syncmail", "1.0\tx\n" + B + "\nsecret\nreceive_st2\t127\n\n1536\t0\n\n\n");
        assertTrue(got, got.contains("1536\t" + A) && got.contains("\nhi bob\n"));

        send(B, 4, "hello alice");
        synced(() -> Phone.command(Berg.refreshCommand));
        // Newest first: B's IM, prefixed with the buddy's nickname, above A's own line, prefixed
        // "I: ".
        assertEquals("bobby: hello alice|I: hi bob|", shows(31, "hello"));
        Phone.command(Berg.backCommand);
        assertEquals("bobby|", shows(29, "bobby")); // read now
    }

    @Test
    public void c_inbox() throws Exception {
        Phone.command(Berg.backCommand);
        Phone.waitFor(3);
        Phone.select("Inbox");
        // A fresh inbox menu (28) shows three zero counters and then its two actions.
        shows(28, "0 new messages|0 new emails|0 new IMs|Refresh|Mark all as read|");
        send(B, 1, "text one");
        send(B, 1, "text two");
        send(B, 2, "email one");
        send(B, 4, "im one");
        send(S, 1, "service text");
        send(S, 2, "service email");
        send(S, 4, "service im");
        synced(() -> Phone.select("Refresh"));
        // Seven messages were sent, but the counters read 2, 1 and 1: the three from S are not
        // counted.
        shows(28, "2 new messages|1 new emails|1 new IMs|");

        Phone.select("2 new");
        // The text list (25) ends with a dashed separator entry.
        assertEquals("text one|text two|  -----  |", shows(25, "text"));
        Phone.select("text one");
        Phone.waitFor(24);
        Phone.command(Berg.backCommand);
        Phone.waitFor(25);
        Phone.command(Berg.backCommand);
        Phone.select("1 new messages"); // read ones are left out
        assertEquals("text two|  -----  |", shows(25, "text"));
        // Deleting the one unread text causes a sync, and only the separator is left.
        synced(() -> Phone.command(Berg.deleteCommand));
        assertEquals("  -----  |", shows(25, "-"));
        Phone.command(Berg.backCommand);
        shows(28, "0 new messages|1 new emails|1 new IMs|");
        Phone.select("1 new emails");
        assertEquals("email one|  -----  |", shows(23, "email"));
        Phone.command(Berg.backCommand);
        Phone.select("1 new IMs");
        // The unread IM list groups messages by buddy, with a count for each.
        assertEquals("bobby (1 new message)|", shows(29, "bobby"));
        Phone.command(Berg.backCommand);
        Phone.select("Mark all");
        // Mark all sets all three counters back to zero.
        shows(28, "0 new messages|0 new emails|0 new IMs|");
        Phone.select("0 new IMs");
        Screen unread = Phone.waitFor(29);
        synced(() -> Phone.command(Berg.refreshCommand)); // stays the unread list, not the online one
        // Waits up to 5 s for a List other than the one shown before Refresh.
        for (int i = 0; i < 100 && (Phone.screen() == unread
                || !(Phone.screen() instanceof javax.microedition.lcdui.List)); i++) {
            Thread.sleep(50);
        }
        // After Mark all, the rebuilt list holds only its placeholder.
        assertEquals("No unread IMs|", text(Phone.screen()));
        Phone.command(Berg.backCommand);
    }

    @Test
    public void d_backgroundSync() throws Exception {
        // login: the first mail sync (106) goes before presence, the next one (127) after it
        assertEquals("[scontacts, syncmail, scontacts, presence, syncmail]", loginCalls.toString());
        Phone.command(Berg.backCommand);
        Phone.waitFor(3);
        Phone.select("My personal");
        Phone.waitFor(6);
        Phone.select("Other Options");
        Phone.fill((Form) Phone.waitFor(36), "25", "1", "5"); // IMs every second (at least 2 s)
        Phone.command(Berg.saveCommand);
        Phone.waitFor(6);
        send(B, 2, "email two");
        send(B, 2, "email three");
        send(B, 1, "text three");
        send(S, 1, "service text two");   // not announced, as it is not listed
        send(B, 4, "im two");
        Phone.select("My Profile");
        Phone.waitFor(14);
        Phone.command(Berg.saveCommand); // the poller syncs 2 s after the own profile is saved
        Phone.waitFor(6);
        Phone.command(Berg.backCommand);
        Phone.waitFor(3);
        Phone.select("Text Messages");
        Phone.waitFor(16);
        Phone.select("Read");
        // Read at once, the list still holds only the older text. The poller's alert then reports
        // the new arrivals.
        assertEquals("text one|  -----  |", text(Phone.waitFor(25)));
        assertEquals("You have received:\n  2 new emails\n  1 new text message\n"
                + "  1 new instant message", Phone.alertText());
        // After the poller's sync, the new text is listed first.
        assertEquals("text three|text one|  -----  |", shows(25, "text three"));

        Phone.command(Berg.backCommand);
        Phone.command(Berg.backCommand);
        Phone.waitFor(3);
        synced(() -> Phone.select("Instant"));
        shows(29, "bobby (1 new message)");
        Phone.select("bobby");
        shows(31, "bobby: im two|");
        int before = Phone.server.servlets().size();
        send(B, 4, "im three");
        // With the conversation open, an IM sent now appears without any user step, newest first.
        assertTrue(shows(31, "im three").startsWith("bobby: im three|bobby: im two|"));
        // Starting one past before skips the send post itself. The call that follows must be a
        // mail sync with no presence call.
        List<String> polls = calls(before + 1, 1);
        assertTrue(polls.toString(), polls.contains("syncmail") && !polls.contains("presence"));

        // The poller thread must be running before Exit and gone within 5 s after it.
        assertTrue(pollerRuns());
        Phone.command(Berg.exitCommand);
        for (int i = 0; i < 100 && pollerRuns(); i++) {
            Thread.sleep(50);
        }
        assertFalse(pollerRuns());
    }
}
