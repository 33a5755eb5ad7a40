/*
 * Checks Game's helpers by direct calls: time formatting, text wrapping into lineBuffers,
 * drawTextAt's rewrap rule, URL replacement, the key-to-bit mapping and fades. Most tests stop the
 * loop with hideNotify and paint into an offscreen image, so each paint call is exactly one frame
 * the test controls. showAgain restores the loop after each test so the harness can still stop the
 * game.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.CompositingMode;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** Game's public calls (texts, fades, keys). */
public class GameRulesTest extends GameHarness
{
    /**
     * An offscreen graphics the size of the headless device, used in place of the display.
     */
    private Graphics g;

    /** The game on the title with its loop stopped, so only the test paints. */
    private void startHidden() throws Exception
    {
        this.startToTitle( "Force-Locale: en" );
        this.game.hideNotify();
        // Lets the loop thread notice the pause before the test starts painting.
        Thread.sleep( 100 );
        this.g = Image.createImage( 352, 416 ).getGraphics();
    }

    /** The wrapped lines, joined by '/'. */
    private String lines()
    {
        String s = "";
        for ( int i = 0; i < this.game.lineCount; i++ )
        {
            // Each line buffer is a fixed char array padded with NUL, so everything from the first
            // NUL on is cut away.
            s += ( i > 0 ? "/" : "" ) + new String( this.game.lineBuffers[ i ] ).replaceAll( "\0.*", "" );
        }
        return s;
    }

    private String wrap( final String s, final int width )
    {
        // wrapText rewrites lineBuffers and lineCount in place, and lines() reads the result back.
        this.game.wrapText( s.toCharArray(), 0, s.length(), this.game.font, width );
        return this.lines();
    }

    /** A hidden game has no loop that the harness could end. */
    @After
    public void showAgain()
    {
        this.game.showNotify();
    }

    private int paintsUntil( final Condition c ) throws Exception
    {
        int n = 0;
        // The condition is checked before each paint, so the result is 0 if it already holds. The
        // cap of 99 turns a fade that never ends into a failed count instead of a hang.
        while ( !c.holds() && n < 99 )
        {
            this.game.paint( this.g );
            n++;
        }
        return n;
    }

    @Test
    public void formatTimeWrapTextDrawTextAtAndReplaceUrl() throws Exception
    {
        this.startHidden();
        // Milliseconds become m:ss, with seconds truncated and negative values shown as 0:00.
        // Minutes are not folded into hours: 90500 gives 1:30 and 3600000 gives 60:00.
        assertEquals( "0:00 0:05 0:59 1:30 60:00", Game.formatTime( -5 ) + " " + Game.formatTime( 5000 ) + " "
            + Game.formatTime( 59999 ) + " " + Game.formatTime( 90500 ) + " " + Game.formatTime( 3600000 ) );
        final Font f = this.game.font;
        // The width fits exactly "aaa bbb ", so the third word breaks to the next line. The
        // trailing "/" comes from an empty last line and is stripped.
        assertEquals( "aaa bbb/ccc", this.wrap( "aaa bbb ccc", f.stringWidth( "aaa bbb " ) ).replaceAll( "/$", "" ) );
        // '|' forces a line break even when the width would allow more.
        assertEquals( "a/b c", this.wrap( "a|b c", 999 ).replaceAll( "/$", "" ) );
        assertEquals( "a word wider than the line keeps the rest", "abcdef ghi", this.wrap( "abcdef ghi", 10 ) );
        final String word = new String( new char[ 99 ] ).replace( '\0', 'x' );
        // 99 x's come back cut to 84 characters, the length one line buffer holds.
        assertEquals( "a word longer than the line ends within its buffer", word.substring( 0, 84 ), this.wrap( word, 10 ) );
        String many = "";
        for ( int i = 0; i < 300; i++ )
        {
            many += i + "|";
        }
        assertEquals( "247", this.wrap( many, 999 ).split( "/" )[ 247 ] );
        assertEquals( 248, this.game.lineCount );

        // drawTextAt wraps again only for another text id.
        this.game.drawTextAt( this.g, 176, f, 999, 0, 0, 0, 20 );
        assertEquals( "More great games at/www.publisher.example", this.lines().replaceAll( "/$", "" ) );
        this.game.drawTextAt( this.g, 176, f, 50, 0, 0, 0, 20 );
        // The same id at width 50 keeps the earlier wrap, so the first line is unchanged.
        assertEquals( "More great games at", this.lines().split( "/" )[ 0 ] );
        this.game.drawTextAt( this.g, 161, f, 50, 0, 0, 0, 20 );
        // A new id is wrapped again.
        assertEquals( "Career", this.lines().split( "/" )[ 0 ] );
        this.game.selectLocale( 0 );
        // After locale 0 is selected, the same id 161 is wrapped again and gives the German text.
        this.game.drawTextAt( this.g, 161, f, 999, 0, 0, 0, 20 );
        assertEquals( "Karriere", this.lines().split( "/" )[ 0 ] );

        // replaceUrl: the first default host becomes wapUrl; French has its own host.
        final char[] t = "xx go www.publisher.example/a www.publisher.example".toCharArray();
        // While wapUrl is unset, replacement yields null.
        assertNull( this.game.replaceUrl( t, 3, t.length - 3 ) );
        Game.wapUrl = "http://w";
        // Only the first host is replaced, and the text is taken from offset 3.
        assertEquals( "go http://w/a www.publisher.example", this.game.replaceUrl( t, 3, t.length - 3 ) );
        // A range that holds no host returns the host itself.
        assertEquals( "no host: the host", "www.publisher.example", this.game.replaceUrl( t, 0, 5 ) );
        // Language 3 matches its own host instead of the default one.
        this.game.profile.language = 3;
        final char[] fr = "sur www.publisher-fr.example".toCharArray();
        assertEquals( "sur http://w", this.game.replaceUrl( fr, 0, fr.length ) );
        // With replaceUrls set, wrapText applies the replacement while wrapping.
        Game.replaceUrls = true;
        assertEquals( "sur http://w", this.wrap( "sur www.publisher-fr.example", 999 ).replaceAll( "/$", "" ) );
    }

    @Test
    public void keysBecomeKeyStateAndSoftKeysDirectionState() throws Exception
    {
        this.start();
        this.game.keyPressed( CLEAR );
        this.game.keyReleased( CLEAR );
        this.waitFor( "title", 8000, () -> this.screen() != null && this.screen().ready );
        final Peek.Stub s = new Peek.Stub();
        this.game.currentScreen = s;
        // The left and right soft keys report 2 and 64 in softKeyState, which matches the soft
        // table below.
        this.game.setSoftKeys( 2, 64 );
        final int[] codes = { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, POUND, STAR, UP, DOWN, LEFT, RIGHT, FIRE, LEFT_SOFT, RIGHT_SOFT, CLEAR, -10 };
        // The tables are parallel. Digit '0'..'9' maps to bits 1..512 (for example '5', code 53,
        // gives 32), '#' to 1024, '*' to 2048, FIRE to 4096, directions to 8192..65536, and the
        // soft keys to 131072 and 262144. CLEAR and an unknown code give nothing.
        final int[] keys = { 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 8192, 16384, 32768, 65536, 4096, 131072, 262144, 0, 0 };
        final int[] soft = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 64, 0, 0 };
        for ( int i = 0; i < codes.length; i++ )
        {
            s.keys = s.soft = 0;
            this.game.keyPressed( codes[ i ] );
            // Waits past a frame so the held state has been taken into keyState.
            Thread.sleep( 150 );
            assertEquals( "held " + codes[ i ], keys[ i ] + "/" + soft[ i ], Game.keyState + "/" + Game.softKeyState );
            this.game.keyReleased( codes[ i ] );
            this.waitFor( "release", 500, () -> Game.keyState == 0 && Game.softKeyState == 0 );
            assertEquals( "seen " + codes[ i ], keys[ i ] + "/" + soft[ i ], s.keys + "/" + s.soft );
        }
        // The clear key passes only in scene 15; a press and release in one frame count once.
        s.sceneId = 15;
        // Holding the lock puts both the press and the release before the next frame. Each still
        // reaches the screen once: CLEAR as soft bit 8 and '5' as key bit 32.
        synchronized ( this.game )
        {
            this.game.keyPressed( CLEAR );
            this.game.keyReleased( CLEAR );
            this.game.keyPressed( 53 );
            this.game.keyReleased( 53 );
        }
        this.waitFor( "clear and 5", 500, () -> s.soft == 8 && ( s.keys & 32 ) != 0 );
        Thread.sleep( 100 );
        // After that one frame nothing stays held.
        assertEquals( 0, Game.keyState );
    }

    @Test
    public void fadesStepOncePerPaint() throws Exception
    {
        this.startHidden();
        assertFalse( this.game.isFadeDone() );
        // White to black over 10 frames: steps of -25, the last one snaps, then one more paint.
        this.game.startFade( 0x000000, 10, CompositingMode.MODULATE );
        for ( int i = 0; i < 5; i++ )
        {
            this.game.paint( this.g );
        }
        this.game.startFade( 0x000000, 10, CompositingMode.MODULATE );
        // Continuing from 130: 105, 80, 55, 30, 5, then a snap to 0 makes 6 steps, plus the one
        // paint that reports done.
        assertEquals( "the same fade goes on", 7, this.paintsUntil( () -> this.game.isFadeDone() ) );
        this.game.resetFade();
        assertEquals( "back to white", 12, this.paintsUntil( () -> !this.game.fadeActive ) );
        assertFalse( this.game.isFadeDone() );
        // ALPHA_ADD starts from black; a step is at most 127.
        this.game.startFade( 0xFFFFFF, 1, CompositingMode.ALPHA_ADD );
        // From 0 with at most 127 per step: 127, 254, then a snap to 255, plus one paint.
        assertEquals( 4, this.paintsUntil( () -> this.game.isFadeDone() ) );
        this.game.startFade( 0x102030, 0, CompositingMode.MODULATE );
        assertEquals( "length 0 is there at once", 1, this.paintsUntil( () -> this.game.isFadeDone() ) );
        this.game.startFadeReverse( 0x000000, 10, CompositingMode.MODULATE );
        // The reverse fade ends its 12 paints without ever reporting done.
        assertEquals( 12, this.paintsUntil( () -> {
            assertFalse( this.game.isFadeDone() );
            return !this.game.fadeActive;
        } ) );
        // A channel that differs by less than the frame count moves by 1 a frame: 5 steps, then done.
        this.game.startFade( 0xFFFFFA, 10, CompositingMode.MODULATE );
        // Blue goes from 255 to 250 in five steps of 1, plus the finishing paint.
        assertEquals( 6, this.paintsUntil( () -> this.game.isFadeDone() ) );
    }
}
