/*
 * Provides a full-screen canvas that paints a fixed fill colour with an optional image centred on
 * it, and switches the display to itself. Showing it records the command id and listener and sets
 * Berg.currentScreen before Display.setCurrent, so the shared current-screen value matches what is
 * displayed. Screen size is measured once and cached in static fields shared by all instances.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScreenCanvas extends Canvas implements Screen {


    /**
     * Cached display size, -1 until initSize runs; width == -1 serves as the not-yet-measured
     * check.
     */
    private static int width = -1;
    private static int height = -1;
    private static int halfWidth = -1;
    private static int halfHeight = -1;
    /**
     * Set by showScreen or showAlertScreen; -1 until then.
     */
    private int commandId = -1;
    private Screen backScreen = null;
    private Image background = null;

    public static int getScreenWidth() {
        if (width == -1) {
            initSize();
        }
        return width;
    }

    public static int getScreenHeight() {
        if (width == -1) {
            initSize();
        }
        return height;
    }

    // measures the display once using a throwaway canvas
    private static void initSize() {
        ScreenCanvas canvas = new ScreenCanvas();
        width = canvas.getWidth();
        height = canvas.getHeight();
        halfWidth = width >> 1;
        halfHeight = height >> 1;
        canvas = null;
    }

    /**
     * The screen showing at creation time becomes the default back screen.
     */
    protected ScreenCanvas() {
        this.backScreen = Berg.currentScreen;
    }

    public String getTitle() {
        return "[GCanvas]";
    }

    public int getCommandId() {
        return this.commandId;
    }

    public Screen getBackScreen() {
        return this.backScreen;
    }

    public void setBackScreen(Screen backScreen) {
        this.backScreen = backScreen;
    }

    public void showScreen(int commandId, CommandListener listener) {
        this.commandId = commandId;
        this.setCommandListener(listener);
        Berg.currentScreen = this;
        Display.getDisplay(Berg.instance).setCurrent(this);
    }

    public void goBack() {
        Berg.currentScreen = this;
        Display.getDisplay(Berg.instance).setCurrent(this);
    }

    /**
     * This canvas is made current first so that, under MIDP's setCurrent(Alert), the display
     * returns here when the alert is dismissed; AppController.pause is called between the two
     * switches.
     */
    public void showAlertScreen(Alert alert, int commandId, CommandListener listener) {
        this.commandId = commandId;
        this.setCommandListener(listener);
        Berg.currentScreen = this;
        Display.getDisplay(Berg.instance).setCurrent(this);
        AppController.pause();
        Display.getDisplay(Berg.instance).setCurrent(alert);
    }

    public void showAlert(Alert alert) {
        Berg.currentScreen = this;
        Display.getDisplay(Berg.instance).setCurrent(this);
        AppController.pause();
        Display.getDisplay(Berg.instance).setCurrent(alert);
    }

    public void setBackground(Image background) {
        this.background = background;
    }

    protected void paint(Graphics graphics) {
        if (width == -1) {
            initSize();
        }

        // Clears the whole canvas with a fixed colour first, so old content never shows around a
        // smaller image.
        graphics.setColor(14084095);
        graphics.fillRect(0, 0, width, height);
        if (this.background != null) {
            // halfWidth and halfHeight are the screen centre, so the image is centred whatever its
            // size.
            graphics.drawImage(this.background, halfWidth, halfHeight, Graphics.HCENTER | Graphics.VCENTER);
        }

    }
}
