import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Pause and resume, the error screen, exit. */
public class LifecycleTest extends GameHarness
{
    private int saved()
    {
        final LocaleData d = new LocaleData();
        d.resetState();
        return d.money;
    }

    private void waitForTheEnd() throws Exception
    {
        this.waitForDestroy();
        assertTrue( this.game.isStopped() );
    }

    @Test
    public void pauseStopsTheLoopAndSavesResumeRestartsItAndOpensTheMenu() throws Exception
    {
        this.startToTitle( "Force-Locale: en" );
        this.game.profile.money = 777;
        this.game.hideNotify();
        assertTrue( this.game.paused );
        assertEquals( "settings saved", 777, this.saved() );
        this.press( FIRE );
        Thread.sleep( 200 );
        assertEquals( "no loop while hidden", 0, this.screen().sceneId );
        this.game.showNotify();
        assertFalse( "no menu over the title", this.game.promoBanner.active );
        this.press( FIRE );
        this.waitFor( "the loop again", 1000, () -> this.screen().sceneId == 7 );

        // On the main menu the resume opens the in-game menu; the screen is told of the pause.
        final Peek.Stub stub = new Peek.Stub();
        stub.sceneId = 7;
        this.game.currentScreen = stub;
        this.game.hideNotify();
        assertTrue( stub.paused );
        this.game.showNotify();
        assertTrue( this.game.promoBanner.active );
        Thread.sleep( 300 );
        this.press( FIRE );
        this.waitFor( "Continue", 1000, () -> !this.game.promoBanner.active );
    }

    @Test
    public void errorScreenShowsTheMessageAndAnyKeyEndsTheGame() throws Exception
    {
        this.startToTitle( "Force-Locale: en" );
        // With the loop paused no frame asks for a repaint, so only showError can bring the error
        // screen to the display.
        this.game.hideNotify();
        Thread.sleep( 200 );
        final int[] title = Peek.shown();
        this.game.showError( "java.io.IOException: resource 1067 ended early" );
        final String text = Peek.painted();
        assertTrue( text, text.startsWith( "ErrorError" ) && text.contains( "resource 1067" ) );
        assertFalse( text.contains( "BOXING" ) );
        // What the display shows changes, and only a paint, which now draws the error screen, can change it.
        this.waitFor( "the error screen on the display", 1000, () -> !Arrays.equals( title, Peek.shown() ) );
        this.game.showNotify();
        this.press( FIRE );
        this.waitForTheEnd();
    }

    @Test
    public void exitOnTheTitleMenuSavesAndEndsTheGame() throws Exception
    {
        this.startToTitle( "Force-Locale: en" );
        this.game.profile.money = 4321;
        this.press( RIGHT_SOFT );
        Thread.sleep( 300 );
        this.press( DOWN );
        this.press( FIRE );
        this.waitForTheEnd();
        assertTrue( "the screen exited", this.screen().stopped );
        assertEquals( "settings saved", 4321, this.saved() );
    }
}
