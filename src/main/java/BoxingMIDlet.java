import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts. The first startApp creates the game canvas, loads it and
 * starts its loop; a later startApp (after a pause) leaves the canvas to showNotify.
 */
public class BoxingMIDlet extends MIDlet
{
    /** Set once the game has been created. */
    private boolean started = false;

    public void startApp()
    {
        if ( this.started == false )
        {
            this.started = true;
            Game.create( this );
            final Game game = Game.current();
            game.setFullScreenMode( true );
            game.initGame();
            Display.getDisplay( this ).setCurrent( game );
            game.startThread();
        }
    }

    /** Empty: the canvas pauses itself in hideNotify. */
    public void pauseApp()
    {
    }

    /** Public, since the game loop calls it when it ends. The settings are saved first. */
    public void destroyApp( final boolean unconditional )
    {
        Game.current().profile.commit();
        this.notifyDestroyed();
    }
}
