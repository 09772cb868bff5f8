/*
 * A free-text TextBox that plays the Screen role: it keeps the screen that was current when it was
 * built as its back target, records the command set id it is shown with, and keeps
 * Berg.currentScreen in step with what the Display shows.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class TextBoxScreen extends TextBox implements Screen {

    private int commandId = -1;
    private Screen backScreen = null;

    protected TextBoxScreen(String title, String text, int maxSize){
        super(title, text, maxSize, TextField.ANY);
        // Reading Berg.currentScreen here makes the back target whatever was current at
        // construction, before showScreen replaces it with this box.
        this.backScreen=Berg.currentScreen;
    }

    public int getCommandId() {
        return commandId;
    }

    public Screen getBackScreen() {
        return backScreen;
    }

    public void setBackScreen(Screen screen) {
        backScreen = screen;
    }

    public void showScreen(int commandId,CommandListener listener){
        this.commandId=commandId;
        setCommandListener(listener);
        Berg.currentScreen=this;
        Display.getDisplay(Berg.instance).setCurrent(this);
    }

    public void goBack(){
        Berg.currentScreen=this;
        Display.getDisplay(Berg.instance).setCurrent(this);
    }

    public void showAlert(Alert alert){
        Berg.currentScreen=this;
        Display.getDisplay(Berg.instance).setCurrent(this);
        // The alert goes up only after this box is current and AppController.pause() has returned.
        AppController.pause();
        Display.getDisplay(Berg.instance).setCurrent(alert);
    }
}
