import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: creates the game canvas, shows it and runs its loop.
public final class GloftASGM extends MIDlet
{
    // The running MIDlet.
    static GloftASGM midlet;
    private static AppFlags canvas;
    private static boolean destroyed;

    public GloftASGM()
    {
        midlet = this;
    }

    protected void startApp()
    {
        if (canvas == null)
        {
            canvas = new AppFlags();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
        else
        {
            // Resume: showNotify restarts the game.
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    // hideNotify already pauses the game.
    protected void pauseApp()
    {
    }

    // Called by the emulator or by AppFlags.run() when its loop ends; only the first call acts.
    public void destroyApp(boolean unconditional)
    {
        if (destroyed)
        {
            return;
        }
        destroyed = true;
        AppFlags.stopGameLoop();
        notifyDestroyed();
    }
}
