import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;

/** Helpers of the career tests: a stored player, the career screen's private state, and what it paints. */
public abstract class CareerHarness extends GameHarness
{
    /** Starts the game and opens the career menu with the stored player ABE (stats 50-90, colours 1-4) at rank. */
    protected void toCareerMenu( final int rank ) throws Exception
    {
        this.startToMainMenu();
        this.game.profile.applyAll( 50, 60, 70, 80, 90, 1, 2, 3, 4, rank );
        "ABE".getChars( 0, 3, this.game.profile.nameChars, 0 );
        this.game.profile.nameLength = 3;
        this.press( FIRE );
        this.waitScene( 2 );
    }

    /** Holds a key until the condition holds. */
    protected void holdUntil( final int code, final Condition c ) throws Exception
    {
        this.game.keyPressed( code );
        this.waitFor( "the held key", 8000, c );
        this.hold( code, 0 );
    }

    /** Waits until the career screen shows the scene, after any fade. */
    protected void waitScene( final int scene ) throws Exception
    {
        this.waitFor( "scene " + scene, 5000, () -> this.screen() instanceof GameScene && this.screen().active && this.screen().sceneId == scene && !this.game.fadeActive );
    }

    /** A private field of the career screen. */
    protected Object get( final String name ) throws Exception
    {
        return Peek.field( this.screen(), name ).get( this.screen() );
    }

    /** Calls a private method of the career screen. */
    protected Object call( final String name, final Object... args ) throws Exception
    {
        for ( final Method m : GameScene.class.getDeclaredMethods() )
        {
            if ( m.getName().equals( name ) )
            {
                m.setAccessible( true );
                return m.invoke( this.screen(), args );
            }
        }
        throw new NoSuchMethodException( name );
    }

    /** The fighter an actor was last set up with. */
    protected static Fighter fighterOf( final SceneGraph actor ) throws Exception
    {
        return ( Fighter ) Peek.field( actor, "fighter" ).get( actor );
    }

    /** The texts one paint of the screen draws, each as "|x,y:text" (x, y of its first letter). */
    protected String painted()
    {
        final StringBuilder s = new StringBuilder();
        final Graphics g = new Graphics()
        {
            int x, y;

            public void drawString( final String t, final int x, final int y, final int anchor )
            {
                if ( y != this.y || x < this.x )
                {
                    s.append( "|" + x + "," + y + ":" );
                }
                s.append( t );
                this.x = x;
                this.y = y;
            }
        };
        // The other drawing calls of this bare Graphics only print a stack trace.
        final PrintStream err = System.err;
        System.setErr( new PrintStream( new ByteArrayOutputStream() ) );
        synchronized ( this.game )
        {
            this.screen().paintScene( g );
        }
        System.setErr( err );
        return s + "|";
    }
}
