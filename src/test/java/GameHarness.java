import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts the real BoxingMIDlet in MicroEmulator's headless mode, in this JVM (each test class
 * gets a fresh JVM), and drives it with raw key codes as the phone would.
 */
public abstract class GameHarness
{
    /** Raw key codes: soft keys, clear, and the canvas key codes of MicroEmulator. */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, STAR = 42, POUND = 35;

    protected Game game;

    /** The record store kind: "memory", or "file" to keep records from one start to the next. */
    protected String rms = "memory";

    /**
     * Starts the MIDlet with the given application properties ("Name: value" lines).
     */
    protected Game start( final String... properties ) throws Exception
    {
        final File jad = File.createTempFile( "boxing", ".jad" );
        jad.deleteOnExit();
        final FileWriter out = new FileWriter( jad );
        out.write( "MIDlet-1: Boxing,,BoxingMIDlet\nMIDlet-Name: Boxing\nMIDlet-Vendor: Boxing\nMIDlet-Version: 1.0.0\n" );
        for ( final String p : properties )
        {
            out.write( p + "\n" );
        }
        out.close();
        Headless.main( new String[]{ "--rms", this.rms, "--appclassloader", "system", "--resizableDevice", "352", "416",
            "--propertiesjad", jad.getAbsolutePath(), "BoxingMIDlet" } );
        this.game = Game.current();
        return this.game;
    }

    /** Starts the game and waits for the title scene (with a language) or the language list. */
    protected void startToTitle( final String... properties ) throws Exception
    {
        this.start( properties );
        this.waitFor( "intro over", 8000, () -> this.screen() instanceof TitleScene && this.screen().ready );
    }

    /** Starts the game in English and opens the main menu. */
    protected void startToMainMenu() throws Exception
    {
        this.startToTitle( "Force-Locale: en" );
        this.waitFor( "title", 3000, () -> this.screen().sceneId == 0 );
        this.press( FIRE );
        this.waitFor( "main menu", 3000, () -> this.screen().sceneId == 7 );
    }

    protected BaseScene screen()
    {
        return this.game.currentScreen;
    }

    /** Presses and releases a key, one frame apart, then waits two frames. */
    protected void press( final int code ) throws InterruptedException
    {
        this.game.keyPressed( code );
        Thread.sleep( 60 );
        this.game.keyReleased( code );
        Thread.sleep( 100 );
    }

    /** Holds a key for ms. */
    protected void hold( final int code, final long ms ) throws InterruptedException
    {
        this.game.keyPressed( code );
        Thread.sleep( ms );
        this.game.keyReleased( code );
        Thread.sleep( 100 );
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }

    protected void waitFor( final String what, final long ms, final Condition c ) throws Exception
    {
        final long end = System.currentTimeMillis() + ms;
        while ( !c.holds() )
        {
            assertTrue( "timed out waiting for " + what, System.currentTimeMillis() < end );
            Thread.sleep( 20 );
        }
    }

    private Thread loop() throws Exception
    {
        return ( Thread ) Peek.field( this.game, "gameThread" ).get( this.game );
    }

    /** Waits until the loop thread has ended and MicroEmulator no longer holds the MIDlet as its current one. */
    protected void waitForDestroy() throws Exception
    {
        this.waitFor( "destroyApp", 3000, () -> !this.loop().isAlive() && !( MIDletBridge.getCurrentMIDlet() instanceof BoxingMIDlet ) );
    }

    /** Ends the game and returns once its MIDlet has been destroyed, so that a next start is alone. */
    protected void stop() throws Exception
    {
        // A loop thread that has only just started sets running again, so the stop is repeated
        // until the loop has ended.
        this.waitFor( "the loop to end", 3000, () ->
        {
            this.game.quit();
            return !this.loop().isAlive();
        } );
        this.waitForDestroy();
    }

    @After
    public void stopGame() throws Exception
    {
        if ( this.game != null )
        {
            this.stop();
        }
    }
}
