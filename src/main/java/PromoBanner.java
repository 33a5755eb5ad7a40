import javax.microedition.lcdui.Graphics;

/**
 * The in-game menu. It opens on the Menu soft key, the clear key and on resume, over every
 * screen, with the items of that screen: Continue, Language, More games, and the ways out.
 */
public class PromoBanner
{
    private static final int CONTINUE = 169;
    private static final int LANGUAGE = 163;
    private static final int MORE_GAMES = 170;
    private static final int EXIT = 171;
    private static final int MAIN_MENU = 172;
    private static final int EXIT_GAME = 173;
    private static final int GIVE_UP = 174;

    public boolean active;

    /** MoreGames mode: 0 off, 1 wap link, 2 static page. */
    private int mode;

    private String url;

    private String version;

    /** Whether the language was not forced, so it may be changed. */
    private boolean defaultLocale;

    private int screenType;

    /** Text ids of the items. */
    private int[] items = new int[ 0 ];

    private int cursor;

    /** Time since the menu opened (ms). */
    private long openTime;

    /** Whether the static More-games page is shown. */
    private boolean page;

    /** The screen's wrapped lines and soft keys, restored on close. */
    private final char[][] savedLines = new char[ 248 ][ 85 ];

    private int savedLineCount;

    private int savedLeftKey;

    private int savedRightKey;

    public final void reset( final int mode, final String url, final String version, final boolean defaultLocale )
    {
        this.mode = mode;
        this.url = url;
        this.version = version;
        this.defaultLocale = defaultLocale;
    }

    /**
     * Builds the items for a screen type.
     */
    public final void open( final int screenType )
    {
        this.screenType = screenType;
        final int[] list = new int[ 4 ];
        int n = 0;
        list[ n++ ] = CONTINUE;
        if ( screenType == 0 && this.defaultLocale )
        {
            list[ n++ ] = LANGUAGE;
        }
        if ( this.mode != 0 )
        {
            list[ n++ ] = MORE_GAMES;
        }
        if ( screenType == 0 )
        {
            list[ n++ ] = EXIT;
        }
        else if ( screenType == 6 )
        {
            list[ n++ ] = MAIN_MENU;
            list[ n++ ] = EXIT_GAME;
        }
        else if ( screenType == 7 )
        {
            list[ n++ ] = MAIN_MENU;
        }
        else if ( screenType == 1 )
        {
            list[ n++ ] = GIVE_UP;
        }
        this.items = new int[ n ];
        System.arraycopy( list, 0, this.items, 0, n );
    }

    public final void show()
    {
        final Game game = Game.current();
        this.active = true;
        this.cursor = 0;
        this.openTime = 0;
        this.page = false;
        game.copyLinesTo( this.savedLines );
        this.savedLineCount = game.lineCount;
        this.savedLeftKey = game.leftSoftKey;
        this.savedRightKey = game.rightSoftKey;
        game.setSoftKeys( 2, 1024 );
    }

    private void close()
    {
        final Game game = Game.current();
        this.active = false;
        this.page = false;
        game.setLines( this.savedLines, this.savedLineCount );
        game.setSoftKeys( this.savedLeftKey, this.savedRightKey );
    }

    /**
     * Up and down move, fire, 5 or the left soft key choose, the right soft key or the clear key
     * close. Keys are taken only 200 ms after opening.
     */
    public final void handleKey( final int keys, final int soft )
    {
        if ( this.openTime < 200 || ( keys == 0 && soft == 0 ) )
        {
            return;
        }
        final Game game = Game.current();
        game.releaseKeys( keys );
        game.clearSoftKeys();
        final boolean choose = ( keys & 0x1020 ) != 0 || soft == 2;
        if ( this.page )
        {
            this.page = false;
        }
        else if ( soft == 1024 || soft == 8 )
        {
            this.close();
        }
        else if ( ( keys & 0x2004 ) != 0 )
        {
            this.cursor = ( this.cursor + this.items.length - 1 ) % this.items.length;
        }
        else if ( ( keys & 0x4100 ) != 0 )
        {
            this.cursor = ( this.cursor + 1 ) % this.items.length;
        }
        else if ( choose )
        {
            this.choose( this.items[ this.cursor ] );
        }
    }

    private void choose( final int item )
    {
        final Game game = Game.current();
        if ( item == MORE_GAMES && this.mode == 2 )
        {
            this.page = true;
            return;
        }
        this.close();
        switch ( item )
        {
            case LANGUAGE:
                game.currentScreen.changeScene( 17 );
                break;
            case MORE_GAMES:
                game.openUrl( this.url );
                break;
            case EXIT:
                game.quit();
                break;
            case MAIN_MENU:
                game.currentScreen.changeScene( this.screenType == 6 ? 31 : 20 );
                break;
            case EXIT_GAME:
                game.currentScreen.changeScene( 9 );
                break;
            case GIVE_UP:
                game.currentScreen.changeScene( MenuScene.FORFEIT );
                break;
            default:
                break;
        }
    }

    public final void update( final long delta )
    {
        this.openTime += delta;
    }

    public final void paint( final Graphics g )
    {
        final Game game = Game.current();
        if ( this.page )
        {
            // Only the page's text goes through replaceUrl: the screen drawn behind it wraps its
            // own texts as they are.
            Game.replaceUrls = Game.useWapLink;
            game.drawDialog( g, ( char ) 0, 280, MORE_GAMES, new int[]{ CONTINUE }, 0, 176 );
            Game.replaceUrls = false;
            return;
        }
        game.drawDialog( g, ( char ) 1, 240, 175, this.items, this.cursor, -1 );
        if ( this.version != null )
        {
            // At the right end of the title bar, clear of the items. The panel's height as
            // drawDialogStrings works it out for a list without a message.
            final int height = 44 + 2 * game.font.height + 22 * ( this.items.length - 1 );
            game.fontLabel.drawString( g, game.getText( 177 ) + " " + this.version, ( game.getWidth() + 240 ) / 2 - 14,
                ( game.getHeight() >> 1 ) - ( height >> 1 ) + 15, Graphics.VCENTER | Graphics.RIGHT );
        }
    }
}
