/*
 * Shows the title screen in three scenes chosen by sceneId: 17 a language list, 7 a two-row menu,
 * and any other value a title with a blinking prompt. enter applies the stored language if one is
 * set, opens queuedScene (or 0 when it is negative), and sets ready last. handleKey sends any
 * input on the title to scene 7. In the lists it moves a wrapping cursor, and on confirm it either
 * sets the locale and returns to scene 0 or hands over to screen 6 or 7. changeScene resets the
 * cursor, timer and keys for whichever scene it opens.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The title screen (screen type 0): scene 17 the language list, scene 0 the title and scene 7
 * the main menu. start(arg) opens scene arg.
 */
public class TitleScene extends BaseScene
{
    /** Text ids of the languages, in Game's locale order. */
    private static final int[] LANGUAGES = { 164, 165, 166, 167, 168 };

    /** Career and Training. */
    private static final int[] MAIN_MENU = { 161, 162 };

    /** Highlighted row of the language list or the main menu. */
    private int cursor;

    public final void enter()
    {
        // loadStep rises 10, 90, 100 as enter proceeds, and ready is only set after the scene is
        // open and active is true.
        this.loadStep = 10;
        final Game game = Game.current();
        // A negative stored language means none has been chosen, so the current locale is left
        // unchanged.
        if ( game.profile.language >= 0 )
        {
            game.selectLocale( game.profile.language );
        }
        this.loadStep = 90;
        this.changeScene( this.queuedScene < 0 ? 0 : this.queuedScene );
        this.active = true;
        this.loadStep = 100;
        this.ready = true;
    }

    public final void exit()
    {
        this.active = false;
        this.stopped = true;
    }

    public final void onPause()
    {
    }

    public final void update( final long delta )
    {
        // sceneTime only grows here and is zeroed by changeScene; the blinking prompt below reads
        // it.
        this.sceneTime += delta;
    }

    public final void paintScene( final Graphics g )
    {
        final Game game = Game.current();
        // Sprite 0 is drawn at the origin before the dialog or text, so they paint over it.
        Game.spriteBank.drawSprite( g, 0, 0, 0, 0 );
        if ( this.sceneId == 17 )
        {
            game.drawDialog( g, ( char ) 1, 240, 163, LANGUAGES, this.cursor, -1 );
        }
        else if ( this.sceneId == 7 )
        {
            game.drawDialog( g, ( char ) 1, 240, 172, MAIN_MENU, this.cursor, -1 );
        }
        else
        {
            game.drawText( g, 184, game.fontValue, game.getWidth() >> 1, game.getHeight() / 3, Graphics.HCENTER | Graphics.VCENTER );
            // The prompt blinks: shown for 600 ms of every 900.
            if ( this.sceneTime % 900 < 600 )
            {
                game.drawText( g, 160, game.font, game.getWidth() >> 1, game.getHeight() * 2 / 3, Graphics.HCENTER | Graphics.VCENTER );
            }
        }
        game.drawHud( g );
    }

    public final void handleKey( final int keys, final int soft )
    {
        final Game game = Game.current();
        if ( keys == 0 && soft == 0 )
        {
            return;
        }
        // Keys are released and soft keys cleared before any branch, including the banner branch
        // that returns early.
        game.releaseKeys( keys );
        game.clearSoftKeys();
        if ( soft == 64 || soft == 8 )
        {
            game.openBanner();
            return;
        }
        if ( this.sceneId == 0 )
        {
            this.changeScene( 7 );
            return;
        }
        final int count = ( this.sceneId == 17 ) ? LANGUAGES.length : MAIN_MENU.length;
        if ( ( keys & 0x2004 ) != 0 )
        {
            // Adding count before subtracting keeps the value non-negative: with 2 rows and cursor
            // 0, (0 + 2 - 1) % 2 = 1.
            this.cursor = ( this.cursor + count - 1 ) % count;
        }
        else if ( ( keys & 0x4100 ) != 0 )
        {
            this.cursor = ( this.cursor + 1 ) % count;
        }
        else if ( ( keys & 0x1020 ) != 0 || soft == 2 )
        {
            if ( this.sceneId == 17 )
            {
                game.selectLocale( this.cursor );
                this.changeScene( 0 );
            }
            else
            {
                // Row 0 opens screen 6 and row 1 opens screen 7.
                game.setScreen( this.cursor == 0 ? 6 : 7, -1 );
            }
        }
    }

    public final void changeScene( final int scene )
    {
        final Game game = Game.current();
        // On the language list the cursor starts on the stored language, so the current choice is
        // highlighted; every other scene starts at row 0.
        this.cursor = ( scene == 17 && game.profile.language >= 0 ) ? game.profile.language : 0;
        game.setSoftKeys( 2, 64 );
        this.sceneId = scene;
        this.sceneTime = 0;
        game.clearKeys();
        game.clearSoftKeys();
        Game.repaintPending = true;
    }
}
