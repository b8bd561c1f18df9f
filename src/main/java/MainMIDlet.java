/*
 * Shows the one GameCanvas when started, passes pauses to its hideNotify, and in exitApp tells the
 * platform the MIDlet is done, then asks for garbage collection.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMIDlet extends MIDlet {

    /**
     * Both are built when the MIDlet is constructed, so a later startApp shows the same canvas
     * again.
     */
    GameCanvas canvas = new GameCanvas(this);
    Display display = Display.getDisplay(this);

    protected void startApp() throws MIDletStateChangeException {
        // Khi nhận lệnh hiển thị (startApp)
        display.setCurrent(canvas);
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    protected void pauseApp() {
        canvas.hideNotify();
    }
    public void exitApp() {
        notifyDestroyed();
        System.gc();
    }
}
