/*
 * Serves as a base Form for navigable screens, remembering the screen that was current when it was
 * built as its back target. Showing it, directly or beneath an alert, records it in
 * Berg.currentScreen, installs the listener and stores a command id. goBack uses that id to choose
 * between reopening a controller screen and redisplaying this form.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

public class NavigationForm extends Form implements Screen {

    /**
     * Stays -1 until showScreen or the three-argument showAlert sets it.
     */
    private int commandId = -1;
    private Screen backScreen = null;

    protected NavigationForm(String title){
        super(title);
        // Captured at construction, so the form must be built before the previous screen is
        // replaced; setBackScreen can change it later.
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
       // Id 15 reopens contact info for controller.contactKey and id 31 reopens the IM
       // conversation, both given this form's back screen; any other id simply redisplays this
       // form.
       switch(this.commandId){
        case 15:
            Berg.controller.showContactInfo(Berg.controller.contactKey, backScreen);
            break;
        case 31:
            Berg.controller.showIMConversation(backScreen);
            break;
        default:
            Berg.currentScreen=this;
            Display.getDisplay(Berg.instance).setCurrent(this);
       }
    }

    public void showAlert(Alert alert,int commandId,CommandListener listener){
        this.commandId=commandId;
        setCommandListener(listener);
        Berg.currentScreen=this;
        Display.getDisplay(Berg.instance).setCurrent(this);
        // The form is made current before the alert, so when the alert is dismissed the display
        // returns to this form.
        AppController.pause();
        Display.getDisplay(Berg.instance).setCurrent(alert);
    }

    //use only to show the alert and then return immediatly to the form where it was called
    public void showAlert(Alert alert){
        Berg.currentScreen=this;
        Display.getDisplay(Berg.instance).setCurrent(this);
        AppController.pause();
        Display.getDisplay(Berg.instance).setCurrent(alert);
    }
}
