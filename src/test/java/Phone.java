import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;

/**
 * Starts the MIDlet from Berg in MicroEmulator's headless host, against the stand-in server, and
 * drives it through AppController's command handling as a user does. One MIDlet a test JVM.
 */
public class Phone {

    /**
     * This is created once per JVM by serve(). Every later start and post reuses it.
     */
    static MessagingStub server;
    /**
     * Remembered so that alertText never returns the same Alert object twice.
     */
    private static Alert lastAlert;

    /** Starts the stand-in and the MIDlet, with extra JAD lines such as "UserPhone: ...". */
    static void start(String... jadLines) throws Exception {
        serve();
        File jad = File.createTempFile("berg", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: Berg, /icons/I.png, Berg\nMIDlet-Name: Berg\nMIDlet-Vendor: Acme Labs\n"
                + "MIDlet-Version: 3.9\nServerHost: 127.0.0.1:" + server.port() + "\n");
        for (String line : jadLines) {
            out.write(line + "\n");
        }
        out.close();
        // "system" loads Berg with the test's class loader. Otherwise the Berg statics the tests
        // read would belong to a different class.
        final String[] args = {"--appclassloader", "system", "--rms", "memory", "Berg",
                "--propertiesjad", jad.getPath()};
        // The emulator runs on its own daemon thread, so the test goes on and the JVM can still
        // exit.
        Thread host = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(args);
            }
        });
        host.setDaemon(true);
        host.start();
        // No MIDlet class is touched before the emulator has created the MIDlet, and its display
        // is not asked for before the MIDlet has made it
        long end = System.currentTimeMillis() + 30000;
        while (MIDletBridge.getCurrentMIDlet() == null
                || MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet())
                        .getDisplayAccess() == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(50);
        }
    }

    static void serve() throws Exception {
        // Port 0 lets the system choose a free port.
        if (server == null) {
            server = MessagingStub.start(0);
        }
    }

    static Screen screen() {
        return Berg.currentScreen;
    }

    static void command(Command command) {
        // The command goes straight to the controller on the calling thread, as if pressed on the
        // current screen.
        Berg.controller.commandAction(command, (Displayable) Berg.currentScreen);
    }

    /** Selects the entry of the current list that starts with the label. */
    static void select(String label) {
        // This does not wait. The current screen must already be a List, or the cast fails.
        List list = (List) Berg.currentScreen;
        for (int i = 0; i < list.size(); i++) {
            // The first entry with the prefix wins, so a label must not be the start of an earlier
            // entry.
            if (list.getString(i).startsWith(label)) {
                list.setSelectedIndex(i, true);
                command(List.SELECT_COMMAND);
                return;
            }
        }
        throw new AssertionError("no entry " + label + " in " + list.getTitle());
    }

    /** Waits for the screen showing the command id. */
    static Screen waitFor(int commandId) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // The command id alone is not enough: the screen must also be what the display shows.
        while (Berg.currentScreen == null || Berg.currentScreen.getCommandId() != commandId
                || Display.getDisplay(Berg.instance).getCurrent() != Berg.currentScreen) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + commandId + " not shown; showing "
                        + (Berg.currentScreen == null ? null : Berg.currentScreen.getCommandId())
                        + " in " + Display.getDisplay(Berg.instance).getCurrent());
            }
            Thread.sleep(50);
        }
        return Berg.currentScreen;
    }

    /** Waits for an alert other than the last one seen and returns its text. */
    static String alertText() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        Object shown;
        // An alert already returned is skipped. A new message shown in the same Alert object
        // therefore times out here.
        while (!((shown = Display.getDisplay(Berg.instance).getCurrent()) instanceof Alert)
                || shown == lastAlert) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no alert; showing " + shown + ", calls "
                        + server.servlets());
            }
            Thread.sleep(50);
        }
        lastAlert = (Alert) shown;
        return lastAlert.getString();
    }

    /** Types the values into the text fields of the form, in order. */
    static void fill(Form form, String... values) {
        int next = 0;
        // Non-text items are skipped. Extra values are ignored, and fields past the last value
        // keep their text.
        for (int i = 0; i < form.size() && next < values.length; i++) {
            if (form.get(i) instanceof TextField) {
                ((TextField) form.get(i)).setString(values[next++]);
            }
        }
    }

    /** Logs in from the welcome menu and waits for the main menu. */
    static void logIn(String countryCode, String phone, String password) throws Exception {
        waitFor(43);
        select("Existing");
        // The login form's order is phone, country code, password, the order StartTest checks.
        fill((Form) waitFor(1), phone, countryCode, password);
        command(Berg.continueCommand);
        waitFor(3);
    }

    /** Registers a user on the stand-in the way the MIDlet's sign-up does. */
    static void register(String countryCode, String phone, String password, String nickname)
            throws Exception {
        post("snewuserBerg", "J1" + (char) 30 + "en" + (char) 30 + countryCode + (char) 30 + phone
                + (char) 30 + password + (char) 30 + nickname + (char) 30 + (char) 30);
        // The key is code plus number, for example "+1" + "7135550700" = "+17135550700".
        if (!server.hasUser(countryCode + phone)) {
            throw new AssertionError("registration failed");
        }
    }

    /** What another phone sends the stand-in: posts the body to the servlet, returns the reply. */
    static String post(String servlet, String body) throws Exception {
        serve();
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port()
                + "/ZentrovaSuite4/" + servlet).openConnection();
        conn.setDoOutput(true);
        OutputStream out = conn.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            reply.write(b);
        }
        in.close();
        return reply.toString("UTF-8");
    }
}
