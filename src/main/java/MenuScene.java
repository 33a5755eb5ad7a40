import javax.microedition.lcdui.Graphics;

/**
 * The fight (screen type 1).
 */
public class MenuScene extends BaseScene
{
    /** The scene of a fight given up through the in-game menu: a loss. */
    public static final int FORFEIT = 5;

    public final void enter()
    {
        this.loadStep = 100;
        this.ready = true;
    }

    public final void exit()
    {
    }

    public final void onPause()
    {
    }

    public final void update( final long delta )
    {
    }

    public final void paintScene( final Graphics g )
    {
    }

    public final void handleKey( final int keys, final int soft )
    {
    }

    public final void changeScene( final int scene )
    {
        this.sceneId = scene;
    }
}
