/*
 * Drives the game from launch through the intro, the language list (scene 17), the title (scene 0)
 * and the main menu (scene 7), and times the intro by the wall clock. The tests check when a key
 * may end the intro and that a choice in the list sets profile.language and the texts. They also
 * check that the choice survives a stop and restart with a file store, and that Force-Locale picks
 * the language with no list shown.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The intro, the language list, the title and main menu, Force-Locale. */
public class StartTest extends GameHarness
{
    @Test
    public void introIgnoresKeysBefore3sAndEndsByKeyAfter() throws Exception
    {
        final long started = System.currentTimeMillis();
        this.start();
        Thread.sleep( 1500 );
        this.hold( FIRE, 300 );
        Thread.sleep( 500 );
        assertNull( "a key before 3 s does not end the intro", this.screen() );
        // Sleeps until 3.2 s after started, however long the earlier steps took, so the key falls
        // just past the 3 s mark; with 2.4 s gone it sleeps 800 ms.
        Thread.sleep( 3200 - ( System.currentTimeMillis() - started ) );
        this.game.keyPressed( FIRE );
        this.waitFor( "the intro to end by the key", 1500, () -> this.screen() != null );
        this.game.keyReleased( FIRE );
        // Under 4.9 s, the bound the next test uses for the intro's full length, so the key ended
        // the intro and not its timer.
        assertTrue( System.currentTimeMillis() - started < 4900 );
    }

    @Test
    public void firstStartOpensLanguageListThenTitleAndMainMenuInChosenLanguage() throws Exception
    {
        final long started = System.currentTimeMillis();
        this.startToTitle();
        assertTrue( "the intro lasts 5 s", System.currentTimeMillis() - started >= 4900 );
        this.waitFor( "language list", 2000, () -> this.screen().sceneId == 17 );
        // Down to Español (index 2), then choose.
        this.press( DOWN );
        this.press( DOWN );
        this.press( FIRE );
        this.waitFor( "title", 2000, () -> this.screen().sceneId == 0 );
        assertEquals( 2, this.game.profile.language );
        assertEquals( "Español", this.game.getText( 166 ) );
        assertEquals( "Carrera", this.game.getText( 161 ) );
        this.press( FIRE );
        this.waitFor( "main menu", 2000, () -> this.screen().sceneId == 7 );
    }

    @Test
    public void savedLanguageIsUsedAtTheNextStart() throws Exception
    {
        // A fresh temporary home leaves the file store empty, so the first start shows the list
        // and the second start reads only what this test saved.
        System.setProperty( "user.home", java.nio.file.Files.createTempDirectory( "home" ).toString() );
        this.rms = "file";
        this.startToTitle();
        this.waitFor( "language list", 2000, () -> this.screen().sceneId == 17 );
        // One UP from the first entry lands on index 4, so the list wraps to its end.
        this.press( UP );
        this.press( FIRE );
        this.waitFor( "title", 2000, () -> this.screen().sceneId == 0 );
        assertEquals( 4, this.game.profile.language );
        this.stop();

        this.startToTitle();
        assertEquals( "the saved language skips the list", 0, this.screen().sceneId );
        assertEquals( 4, this.game.profile.language );
        assertEquals( "Carriera", this.game.getText( 161 ) );
    }

    @Test
    public void forceLocalePicksTheLanguage() throws Exception
    {
        this.startToTitle( "Force-Locale: fr-CA" );
        assertEquals( 0, this.screen().sceneId );
        assertEquals( 3, this.game.profile.language );
        assertEquals( "Carrière", this.game.getText( 161 ) );
    }
}
