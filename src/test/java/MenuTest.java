/*
 * Checks the in-game menu (PromoBanner) for each screen type and what its items do. open() presses
 * a key, waits for the banner and then waits past its 200 ms key delay. Peek.items() gives the
 * shown item ids, which differ by screen and by the More games properties. The static More games
 * page and a recording stub screen check that the screen's wrapped lines survive the page. The wap
 * variant checks that the link request ends the game.
 */
import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The in-game menu (PromoBanner) on each screen type, More games, the version. */
public class MenuTest extends GameHarness
{
    private void open( final int key ) throws Exception
    {
        this.press( key );
        this.waitFor( "menu", 1000, () -> this.game.promoBanner.active );
        // Keys are taken 200 ms after opening.
        Thread.sleep( 300 );
    }

    @Test
    public void menuOnTheTitleShowsTheVersionContinuesAndChangesLanguage() throws Exception
    {
        this.startToTitle();
        // Without a forced locale the start shows the language list, and FIRE picks the first
        // language.
        this.press( FIRE );
        this.waitFor( "title", 2000, () -> this.screen().sceneId == 0 );
        this.press( CLEAR );
        assertFalse( "the clear key is ignored outside scene 15", this.game.promoBanner.active );
        this.open( RIGHT_SOFT );
        assertEquals( "[169, 163, 171]", Peek.items() );
        assertTrue( Peek.painted().contains( "Version 1.0.0" ) );
        // While the menu is open, the right soft key is remapped to Back.
        assertEquals( "Back", 1024, this.game.rightSoftKey );
        this.press( FIRE );
        this.waitFor( "Continue to close", 1000, () -> !this.game.promoBanner.active );
        assertEquals( "the screen's soft keys are back", 64, this.game.rightSoftKey );
        assertEquals( 0, this.screen().sceneId );
        this.open( RIGHT_SOFT );
        // The second item opens the language list, scene 17.
        this.press( DOWN );
        this.press( FIRE );
        this.waitFor( "language list", 1000, () -> this.screen().sceneId == 17 );
    }

    @Test
    public void itemsPerScreenTypeAndTheStaticMoreGamesPage() throws Exception
    {
        this.startToTitle( "Force-Locale: en", "MoreGames_Impl: static", "MoreGames_WAP_URI: http://localhost/x" );
        this.open( RIGHT_SOFT );
        // With More games configured, its item 170 takes the second place.
        assertEquals( "[169, 170, 171]", Peek.items() );
        this.press( DOWN );
        this.press( FIRE );
        this.waitFor( "the page naming the link", 1000, () -> Peek.painted().contains( "http://localhost/x" ) );
        this.press( FIRE );
        // The link page leads on to a page that offers Exit.
        this.waitFor( "a key to go back to the list", 1000, () -> Peek.painted().contains( "Exit" ) );
        this.press( RIGHT_SOFT );
        this.waitFor( "Back to close", 1000, () -> !this.game.promoBanner.active );

        // The tutorial: Main menu leads back to the title's main menu.
        this.press( FIRE );
        this.press( DOWN );
        this.press( FIRE );
        this.waitFor( "tutorial", 5000, () -> this.screen() instanceof CareerScreen && this.screen().ready );
        this.open( RIGHT_SOFT );
        assertEquals( "[169, 170, 172]", Peek.items() );
        // UP from the first item wraps to the last one, which leads to the main menu.
        this.press( UP );
        this.press( FIRE );
        this.waitFor( "main menu", 5000, () -> this.screen() instanceof TitleScene && this.screen().sceneId == 7 );

        // The career opens on the name entry (scene 15), the one scene that lets the clear key
        // through: it closes the menu without reaching the screen.
        this.press( FIRE );
        this.waitFor( "career", 5000, () -> this.screen() instanceof GameScene && this.screen().sceneId == 15 );
        this.open( RIGHT_SOFT );
        assertEquals( "[169, 170, 172, 173]", Peek.items() );
        // CLEAR only closes the banner; the name entry screen stays on scene 15.
        this.press( CLEAR );
        this.waitFor( "clear to close", 1000, () -> !this.game.promoBanner.active );
        assertEquals( 15, this.screen().sceneId );
        this.open( RIGHT_SOFT );
        this.press( DOWN );
        // The third item asks before going to the main menu (scene 31). RIGHT_SOFT answers no.
        this.press( DOWN );
        this.press( FIRE );
        this.waitFor( "main menu dialog", 1000, () -> this.screen().sceneId == 31 );
        this.press( RIGHT_SOFT );
        this.waitFor( "no", 1000, () -> this.screen().sceneId != 31 );
        this.open( RIGHT_SOFT );
        // The last item, 173, asks before exiting (scene 9).
        this.press( UP );
        this.press( FIRE );
        this.waitFor( "exit dialog", 1000, () -> this.screen().sceneId == 9 );

        // The fight (MenuScene, tested in FightTest): a recording screen stands in for it. The
        // screen's wrapped lines come back after the page has used the line buffer.
        final Peek.Stub fight = new Peek.Stub();
        // Screen type 1 makes the banner offer the fight's items.
        Peek.field( this.game, "screenType" ).set( this.game, 1 );
        this.game.currentScreen = fight;
        this.game.wrapText( "one|two|three".toCharArray(), 0, 13, this.game.font, 300 );
        // The line count is kept to prove that the menu page restores the screen's wrap
        // afterwards.
        final int lines = this.game.lineCount;
        this.game.openBanner();
        Thread.sleep( 300 );
        assertEquals( "[169, 170, 174]", Peek.items() );
        this.press( DOWN );
        this.press( FIRE );
        // The page is known to be drawn once the shared line buffer starts with the page's 'M'.
        this.waitFor( "page drawn", 1000, () -> this.game.lineBuffers[ 0 ][ 0 ] == 'M' );
        this.press( FIRE );
        this.press( RIGHT_SOFT );
        this.waitFor( "close", 1000, () -> !this.game.promoBanner.active );
        assertEquals( lines, this.game.lineCount );
        assertEquals( "three", new String( this.game.lineBuffers[ 2 ], 0, 5 ) );
        this.game.openBanner();
        Thread.sleep( 300 );
        // UP wraps to the last item, 174, and the left soft key selects it, so the screen is asked
        // to forfeit.
        this.press( UP );
        this.press( LEFT_SOFT );
        this.waitFor( "Give up", 1000, () -> fight.asked == MenuScene.FORFEIT );
    }

    @Test
    public void wapMoreGamesOpensTheLinkAndEndsTheGame() throws Exception
    {
        final Vector<String> messages = new Vector<>();
        // Collects MicroEmulator's messages, where opening a URL is reported.
        Message.addListener( ( level, title, text, e ) -> messages.add( text ) );
        this.startToTitle( "Force-Locale: en", "MoreGames_Impl: wap", "MoreGames_WAP_URI: http://localhost/x" );
        this.open( RIGHT_SOFT );
        this.press( DOWN );
        this.press( FIRE );
        this.waitFor( "link", 2000, () -> messages.toString().contains( "URL: http://localhost/x" ) );
        // Opening the wap link ends the game, so the MIDlet is destroyed without a further key.
        this.waitForDestroy();
        assertTrue( this.game.isStopped() );
    }
}
