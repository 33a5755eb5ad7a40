import javax.microedition.lcdui.Graphics;

/**
 * A screen of the game. Game.setScreen creates one and calls start, which runs enter on a thread
 * of its own: enter loads the screen step by step, raising loadStep (0-100) for the loading bar,
 * and sets ready when done. After that the game loop calls handleKey, update and paintScene.
 */
public abstract class BaseScene implements Runnable
{
    /** The scene shown inside this screen. */
    public int sceneId;

    /** Time spent in the current scene (ms). */
    public long sceneTime;

    /** Loading progress in percent. */
    public int loadStep;

    /** Set by enter when loading has ended. */
    public boolean ready;

    public boolean active;

    public boolean stopped;

    /** The argument given to start: the scene to open, or -1. */
    public int queuedScene;

    /**
     * Starts loading the screen on a new thread.
     */
    public final void start( final int arg )
    {
        this.queuedScene = arg;
        new Thread( this ).start();
    }

    public final void run()
    {
        try
        {
            this.enter();
        }
        catch ( final Exception e )
        {
            // A screen that fails to load shows the error screen.
            Game.current().showError( e.toString() );
            this.ready = true;
        }
    }

    public abstract void enter();

    public abstract void exit();

    public abstract void onPause();

    public abstract void update( long delta );

    public abstract void paintScene( Graphics g );

    public abstract void handleKey( int keys, int soft );

    public abstract void changeScene( int scene );

    /** Called by an actor of this screen when its punch lands at the given 16.16 point. */
    public void placeCursor( final int x, final int y, final int z )
    {
    }

    /** Called by an actor of this screen when a punch lands on an actor that shakes the camera. */
    public void triggerShake()
    {
    }
}
