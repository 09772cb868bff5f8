import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.CommandListener;

/**
 * What every screen of the MIDlet offers to AppController: the id of the command set it shows,
 * the screen to go back to, and showing itself, alone or under an alert.
 */
public interface Screen {

    /**
     * In TextBoxScreen this stays -1 until showScreen first sets it.
     */
    public int getCommandId();

    public Screen getBackScreen();

    public void setBackScreen(Screen screen);

    public void goBack();

    /**
     * Keeps the id and listener, then makes this screen the current one.
     */
    public void showScreen(int commandId, CommandListener listener);

    public void showAlert(Alert alert);

    public String getTitle();
}
