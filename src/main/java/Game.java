/*
 * Runs a MIDlet game on a GameCanvas. A loop thread from startThread runs run: it turns the key
 * events queued by keyPressed and keyReleased into the static keyState and softKeyState masks,
 * updates either the intro or the active screen, asks for a repaint and waits 40 ms. paint is
 * synchronized on the same object and draws the error text, the intro, a loading screen or the
 * active screen, then steps and draws a one-pixel M3G fade overlay and the promo banner. initGame
 * has to run after create and before the loop, because it loads the fonts, the text table and the
 * overlay world that paint and the drawing helpers use. Screens reach the shared text pool, the
 * 248×85 line buffer and the fade state through current.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.World;

/**
 * Main game canvas.
 *
 * <p>Owns the game loop thread, the key event queue, the localised text pool and
 * wrapped line buffers, the full-screen fade overlay and the switching between screens.</p>
 */
public class Game extends GameCanvas implements Runnable
{
    /**
     * Resource ids of the text tables for each supported language.
     * Order: German(0), English(1), Spanish(2), French(3), Italian(4).
     */
    private static final int[] localeStringIds = { 0x0446, 0x0447, 0x0448, 0x0449, 0x044A };

    /** Number of available locales. */
    public static final int localeCount = localeStringIds.length;

    /** Current key state bitmask. */
    public static int keyState = 0;

    /** Current soft key state. */
    public static int softKeyState = 0;

    /** Pending key events queue. Positive = key down, negative = key up. */
    private int[] keyQueue;

    /** Number of valid entries in keyQueue. */
    private int keyQueueSize;

    /** Value reported in softKeyState while the left soft key is held. */
    public int leftSoftKey;

    /** Value reported in softKeyState while the right soft key is held. */
    public int rightSoftKey;

    /** Background thread for game loop. */
    private Thread gameThread;

    /** Parent MIDlet reference. */
    private BoxingMIDlet midlet;

    /** Whether the game loop is active. */
    private boolean running;

    /** Currently active screen. */
    BaseScene currentScreen;

    /** Type of the currently active screen. */
    private int screenType = -1;

    /** Whether the application is paused (e.g. phone call). */
    public boolean paused;

    public int frameFlag;

    /** Shared random number generator. */
    public static Random random;

    /** Set when the screen needs to be redrawn. */
    public static boolean repaintPending;

    /** Left actor scene graph. Null if the slot is not occupied. */
    private SceneGraph leftActor = null;

    /** Right actor scene graph. Null if the slot is not occupied. */
    private SceneGraph rightActor = null;

    /** Root M3G world — loaded once from resource 1000. */
    private World world = null;

    /** Accumulated time for FPS calculation (ms). */
    private long fpsTimer;

    /** Number of frames rendered since the start of the current second. */
    private int frameCount;

    /** Pool of all localised text as a flat char array. */
    private char[] textChars;

    /**
     * Offsets table for the text pool: [string index * 2] = start, [* 2 + 1] = length.
     */
    private int[] textOffsets;

    /** Number of text lines currently present in lineBuffers. */
    public int lineCount;

    /**
     * Text id currently wrapped into lineBuffers.
     * -1 means the buffer has been invalidated and must be rebuilt.
     */
    public int cachedLine;

    /**
     * Wrapped text line buffer: 248 lines × 85 characters.
     */
    public char[][] lineBuffers;

    /**
     * Main text font, loaded from resource 1100 with the font from resource 1102 as its shadow.
     * The error screen, dialogs, panels, wrapped lines and most labels draw with it.
     */
    public Font font;

    /**
     * Loaded from resource 1101. renderMatchup draws the percentage a second time with it, in
     * black and clipped to the filled part of the progress bar.
     */
    public Font fontShadow;

    /**
     * Loaded from resource 1105 in initGame.
     */
    public Font fontLabel;

    /**
     * Loaded through loadWithOption from resource 1103, with the font from resource 1104 attached
     * as its shadow. renderMatchup writes the two name and rank lines with it.
     */
    public Font fontValue;

    /**
     * Shared loader created in the constructor with the root path "/". Every text table, font,
     * sprite, effect and M3G object in this class is read through it.
     */
    public static ResourceLoader resourceLoader = null;

    /**
     * Sprite store created in the constructor. initGame preloads sprites 39, 32, 33, 0, 30, 29,
     * 31, 22 and 23, which the HUD, panels, dialogs and bars draw. shutdown releases them in the
     * reverse order.
     */
    public static SpriteBank spriteBank = null;

    /**
     * Created in the constructor; initGame gives it the stream of resource 1012, the fighter roster.
     */
    public static AudioManager audioManager = null;

    /**
     * Created in the constructor; initGame has it read the stream of resource 1099.
     */
    public static ConfigLoader configLoader = null;

    /**
     * Effect player created in the constructor. initGame configures it from the saved sound
     * setting, loadSounds and loadEffects each add one set once, and pauseGame, resumeGame,
     * setScreen and quit pause, resume or stop it.
     */
    public static EffectManager effectManager = null;

    /**
     * Persistent settings. language is the selected language index, and a negative one makes the intro
     * open scene 17. soundSetting configures the effects. commit runs on hide, on shutdown
     * and on a language change.
     */
    public LocaleData profile;

    /**
     * Promo banner, reset in initGame with the mode parsed from MoreGames_Impl. While active it
     * takes the input and time step in place of the screen, and paint draws it over everything
     * once the screen is ready.
     */
    public PromoBanner promoBanner;

    /** Whether no locale was forced through the "Force-Locale" property. */
    private boolean useDefaultLocale;

    /** World holding the 1×1 sprite used for the fade overlay. */
    private World backgroundWorld = null;

    /** Image used for the 1×1 fade overlay (blended over the full screen). */
    private Image2D fadeImage = null;

    /** Compositing mode controlling the blending of the fade image. */
    private CompositingMode fadeMode = null;

    /**
     * Supplies the two actors and the fighter and partner names for the matchup loading screen.
     * Its isBusy also keeps isLoading true.
     */
    public Opponent matchup = new Opponent();

    /** Set while paint() is running. */
    private boolean painting;

    /** Set when a garbage collection should run at the end of the next frame. */
    private static boolean gcRequested;

    /**
     * Camera created at the end of initGame. renderMatchup sets its perspective and snaps it twice
     * per draw, once for each actor.
     */
    private CameraRig cameraRig;

    /** Whether the two actors of the matchup screen have been rendered. */
    private boolean sceneReady;

    /** Set when an error message is shown instead of the game. */
    private boolean hasError = false;

    /**
     * Set only by create. current returns null before that, and the static actor and world
     * accessors read their fields through it.
     */
    private static Game instance = null;

    /** Set when a WAP URL was given for the static "more games" mode. */
    public static boolean useWapLink = false;

    /** The URL substituted by {@link #replaceUrl}. */
    public static String wapUrl = null;

    /** When true, {@link #wrapText} runs the text through {@link #replaceUrl} first. */
    public static boolean replaceUrls = false;

    /**
     * Scratch vector that actor1 fills with its position in updateCamera, reused on every call.
     * Index 0 feeds X and index 1 feeds Z.
     */
    private static int[] positionVec = new int[ 2 ];

    /**
     * Scratch vector for actor1's direction in updateCamera. It may be stretched in place before
     * the eye point is worked out.
     */
    private static int[] directionVec = new int[ 2 ];

    /**
     * Scratch vector for actor1's up values in updateCamera; both radii move the eye along it.
     */
    private static int[] upVec = new int[ 2 ];

    /** Whether the intro logo is currently shown. */
    private boolean introPhase = false;

    /** Intro timer (ms). */
    private long introTimer = 0;

    /** Whether the intro sound has been started. */
    private boolean introHintShown = false;

    /**
     * Current colour being blended during a fade transition.
     * Gradually approaches targetRgb each frame.
     */
    private byte[] currentRgb = new byte[3];

    /** Target colour for the current fade transition. */
    private byte[] targetRgb = new byte[3];

    /** Per-channel fade step size. */
    private short[] fadeStep = new short[3];

    /** Blending mode of the fade overlay. */
    private int fadeBlend;

    /** Whether a fade is currently running. */
    public boolean fadeActive;

    /** Whether the fade has reached its target colour. */
    private boolean fadeDone;

    /** Whether the fade runs back towards the neutral colour. */
    private boolean fadeReverse;

    /**
     * Public loading flag. isLoading reports it together with the matchup's busy state.
     */
    public boolean loading;

    /** Whether sound effects have been loaded. */
    private boolean soundsLoaded = false;

    /** Whether the second set of effects has been loaded. */
    private boolean effectsLoaded = false;

    // ═══════════════════════════════════════════════════════════════════
    // Singleton
    // ═══════════════════════════════════════════════════════════════════

    /**
     * Creates the singleton Game instance.
     */
    public static final void create( final BoxingMIDlet midlet )
    {
        // Must run before current, getLeftActor, getRightActor or getWorld are used, because
        // all of them dereference the instance.
        instance = new Game( midlet );
    }

    /**
     * Returns the singleton Game instance.
     */
    public static final Game current()
    {
        // Null until create has run.
        return instance;
    }

    /**
     * Constructs the Game canvas and all subsystems.
     */
    private Game( final BoxingMIDlet midlet )
    {
        // Passing false keeps key events flowing to keyPressed and keyReleased, and the key queue
        // depends on them.
        super( false );

        this.midlet = midlet;
        this.running = false;

        // FPS window. updateScene adds the elapsed time and resets both counters once more than a
        // second has built up.
        this.fpsTimer = 0;
        this.frameCount = 0;

        // Holds at most 16 events per frame. keyPressed and keyReleased drop further events until
        // run empties the queue.
        this.keyQueue = new int[ 16 ];
        this.keyQueueSize = 0;

        // -1 matches no text id, so the first drawTextAt always wraps its text.
        this.cachedLine = -1;
        gcRequested = false;

        // Resources are looked up from the root path.
        resourceLoader = new ResourceLoader( "/" );
        spriteBank = new SpriteBank();
        audioManager = new AudioManager();
        configLoader = new ConfigLoader();
        effectManager = new EffectManager();
        profile = new LocaleData();
        promoBanner = new PromoBanner();

        // One generator for the whole game, reached through the static random field.
        random = new Random();
        // Starts true so the first frame gets drawn.
        repaintPending = true;
        // Starts true. detectLocale clears it only when Force-Locale holds a non-empty value.
        this.useDefaultLocale = true;
        // 248 rows of 85 chars make 21080 chars, the same cap wrapText puts on its input.
        this.lineBuffers = new char[ 248 ][ 85 ];
    }

    // ═══════════════════════════════════════════════════════════════════
    // Initialisation
    // ═══════════════════════════════════════════════════════════════════

    /**
     * Performs one-time game initialisation.
     *
     * <p>Wap modes (MoreGames_Impl):</p>
     * <ul>
     *   <li>{@code off} or missing — mode 0
     *   <li>{@code wap} / {@code wapstatic} — mode 1 if a MoreGames_WAP_URI is given, else mode 2
     *   <li>{@code static} — mode 2
     * </ul>
     */
    public synchronized final void initGame()
    {
        String value;
        int promoMode;

        // Clears an error left from an earlier call, so run and paint take their normal path
        // again.
        this.hasError = false;

        // Sprite definitions, animations, music and resource 1099 are each read from a stream that
        // the loader returns for the given id, before the fonts and texts below.
        spriteBank.load( resourceLoader.getString( 1092 ) );
        spriteBank.loadAnim( resourceLoader.getString( 1093 ) );
        audioManager.loadRoster( resourceLoader.getString( 1012 ) );
        configLoader.read( resourceLoader.getString( 1099 ) );

        // Resets the persistent locale state before language detection below may set its index.
        profile.resetState();

        // Parse MoreGames_Impl to determine banner behaviour mode
        promoMode = 0;
        String promoUrl = null;
        try
        {
            // A missing property leaves promoMode at 0. Any exception in this block goes to the
            // catch at its end.
            value = midlet.getAppProperty( "MoreGames_Impl" );

            if ( value != null )
            {
                // Normalised once here, so "WAP " and "wap" are treated alike.
                value = value.toLowerCase().trim();
            }

            // Null and "off" both give mode 0, and so does any value that is not static, wap or
            // wapstatic.
            if ( value == null || value.equals( "off" ) )
            {
                promoMode = 0;
            }
            else
            {
                value = value.toLowerCase();
                if ( value.equals( "static" ) || value.equals( "wap" ) || value.equals( "wapstatic" ) )
                {
                    try
                    {
                        // A failed lookup is treated like a missing URI.
                        promoUrl = midlet.getAppProperty( "MoreGames_WAP_URI" );
                        if ( promoUrl != null )
                        {
                            promoUrl.trim();
                        }
                    }
                    catch ( final Exception e )
                    {
                        promoUrl = null;
                    }

                    // wap and wapstatic give the same result: mode 1 with a non-empty URI, mode 2
                    // without one.
                    if ( value.equals( "wap" ) )
                    {
                        if ( promoUrl == null || promoUrl.length() == 0 )
                        {
                            promoMode = 2;
                        }
                        else
                        {
                            promoMode = 1;
                        }
                    }
                    else if ( value.equals( "wapstatic" ) )
                    {
                        if ( promoUrl == null || promoUrl.length() == 0 )
                        {
                            promoMode = 2;
                        }
                        else
                        {
                            promoMode = 1;
                        }
                    }
                    else if ( value.equals( "static" ) )
                    {
                        // static gives mode 2 whether or not a URI is given.
                        promoMode = 2;
                    }

                    // These three statics are cleared first, so only the check below can set them.
                    useWapLink = false;
                    wapUrl = null;
                    replaceUrls = false;

                    // Only mode 2 together with a URI turns on the link. For example static plus a
                    // URI sets useWapLink and wapUrl, while wap plus a URI gives mode 1 and leaves
                    // both cleared.
                    if ( promoMode == 2 && promoUrl != null && promoUrl.length() != 0 )
                    {
                        useWapLink = true;
                        wapUrl = promoUrl;
                    }
                }
                else
                {
                    // Any other value turns the banner off.
                    promoMode = 0;
                }
            }
        }
        catch ( final Exception e )
        {
            // On an exception, a mode already chosen as 1 falls back to 2 and anything else
            // becomes 0.
            if ( promoMode == 1 )
            {
                promoMode = 2;
            }
            else
            {
                promoMode = 0;
            }
        }

        String version = null;
        // The version is only passed on to the banner; a failed lookup leaves it null.
        try { version = midlet.getAppProperty( "MIDlet-Version" ); } catch ( final Exception e ) {}

        // ── Fonts ─────────────────────────────────────────────
        font = Font.load( resourceLoader, 1100, 1 );
        // Each display font is loaded first and then gets a separately loaded shadow font
        // attached.
        final Font mainShadow = Font.load( resourceLoader, 1102, 1 );
        font.shadow = mainShadow;
        fontShadow = Font.load( resourceLoader, 1101, 1 );
        fontLabel = Font.load( resourceLoader, 1105, 1 );
        fontValue = Font.loadWithOption( resourceLoader, 1103, 0, true );
        final Font numbersShadow = Font.load( resourceLoader, 1104, 1 );
        fontValue.shadow = numbersShadow;

        // ── Detect locale ─────────────────────────────────────
        int detected;
        // detectLocale may also set profile.language and clear useDefaultLocale, and it returns a text
        // resource id, not a language index.
        if ( ( detected = detectLocale() ) == -1 )
        {
            // No forced locale → English text
            setText( resourceLoader.getString( localeStringIds[ 1 ] ) );
            // This also restores the flag when Force-Locale held an unknown value such as "pt",
            // which cleared it but matched no language.
            this.useDefaultLocale = true;
        }
        else
        {
            // detected already comes from localeStringIds, so it is passed straight to the loader.
            setText( resourceLoader.getString( detected ) );
        }

        // The banner gets the mode, the URI, the version and whether the language was forced.
        promoBanner.reset( promoMode, promoUrl, version, this.useDefaultLocale );

        // ── Resource preloading ──────────────────────────────
        initScene();
        // Preloads the HUD sprites (39, 32, 33), the panel background and caps (0, 30, 29, 31) and
        // the bar caps (22, 23). They stay loaded until shutdown. initScene just above has already
        // built the overlay that drawIntro needs.
        spriteBank.loadSprite( resourceLoader, 39, true );
        spriteBank.loadSprite( resourceLoader, 32, true );
        spriteBank.loadSprite( resourceLoader, 33, true );
        spriteBank.loadSprite( resourceLoader, 0, true );
        spriteBank.loadSprite( resourceLoader, 30, true );
        spriteBank.loadSprite( resourceLoader, 29, true );
        spriteBank.loadSprite( resourceLoader, 31, true );
        spriteBank.loadSprite( resourceLoader, 22, true );
        spriteBank.loadSprite( resourceLoader, 23, true );
        // Effects are configured from the saved sound setting before the intro effect 1028 is
        // loaded.
        effectManager.configure( profile.soundSetting );
        // Animated sprite 10 is the logo drawn by drawIntro. updateIntro releases it when the
        // intro ends.
        spriteBank.loadSprite( resourceLoader, 10, true );
        // updateIntro plays and stops this effect by the same id, 1028.
        effectManager.load( 1028, resourceLoader, 1, -1, 99 );

        // Start the intro
        this.introPhase = true;
        // The intro timer starts at 0; updateIntro advances it and drawIntro reads it.
        this.introHintShown = false;
        this.introTimer = 0;

        spriteBank.playAnimation( 10, true, false );

        // Initial camera setup
        this.cameraRig = new CameraRig();
        this.cameraRig.camera = new Camera();
        // Cleared so the loop condition in run lets the first frame through.
        this.paused = false;
    }

    /**
     * Performs cleanup when the game is shutting down.
     */
    public final void shutdown()
    {
        // Clearing running first makes run leave its loop at the next check if it is still going.
        this.running = false;
        if ( this.currentScreen != null )
        {
            // A screen that is not ready is still loading. It is polled every 20 ms until it is
            // ready, and only then told to exit.
            boolean ready = ! this.currentScreen.ready;

            // Wait until the screen has finished loading
            while ( ready == true )
            {
                try
                {
                    // wait needs the monitor of this object, which run holds when it calls
                    // shutdown.
                    this.wait( 20 );
                    ready = ! this.currentScreen.ready;
                }
                catch ( final Exception e )
                {
                    // An interrupted or failed wait stops the polling, and the screen exits
                    // anyway.
                    ready = false;
                }
            }

            this.currentScreen.exit();
        }

        // Per-screen sprites are cleared first, then the preloaded ones are released in the
        // reverse of initGame's order.
        spriteBank.clear();

        spriteBank.release( 23 );
        spriteBank.release( 22 );
        spriteBank.release( 31 );
        spriteBank.release( 29 );
        spriteBank.release( 30 );
        spriteBank.release( 0 );
        spriteBank.release( 33 );
        spriteBank.release( 32 );
        spriteBank.release( 39 );

        // Settings are saved last.
        this.profile.commit();
    }

    // ═══════════════════════════════════════════════════════════════════
    // Application lifecycle
    // ═══════════════════════════════════════════════════════════════════

    /**
     * Called when the canvas becomes visible.
     * Resumes the game if it was paused.
     */
    public final void showNotify()
    {
        // Only a canvas paused by hideNotify is resumed. The pause ended run's loop, so a new loop
        // thread is started after the state has been restored.
        if ( this.paused == true )
        {
            this.resumeGame();
            this.startThread();
        }
    }

    /**
     * Called when the canvas is hidden (e.g. incoming call).
     */
    public final void hideNotify()
    {
        try
        {
            // Setting paused ends run's loop at its next check without shutting down, and settings
            // are saved at the same time.
            this.pauseGame();
            this.profile.commit();
        }
        catch ( final Exception e ) {}
    }

    /**
     * Starts the game loop thread if it is not running.
     */
    public final void startThread()
    {
        try
        {
            // A thread is created only when none exists or the last one has finished, so calling
            // this while a loop is running does nothing.
            if ( this.gameThread == null || this.gameThread.isAlive() == false )
            {
                this.gameThread = new Thread( this );
                this.gameThread.setPriority( Thread.NORM_PRIORITY );
                this.gameThread.start();
                this.gameThread.setPriority( Thread.NORM_PRIORITY );
            }
        }
        catch ( final Exception e ) {}
    }

    // ═══════════════════════════════════════════════════════════════════
    // Game loop (runs on background thread)
    // ═══════════════════════════════════════════════════════════════════

    /**
     * Main game loop: applies queued key events, updates the intro or the
     * active screen, then waits 40 ms. Leaves the loop when stopped, paused
     * or when a paint is still in progress.
     */
    public synchronized final void run()
    {
        // elapsedTime is 0 on the first frame. After that it is the wall time of the whole
        // previous pass, 40 ms wait included.
        long elapsedTime = 0;
        int i;
        long frameTime = System.currentTimeMillis();

        this.running = true;

        // A pause ends the loop but keeps running true, so the thread just returns and showNotify
        // can start a new one. Only running set to false leads to shutdown below.
        while ( this.running == true && this.paused == false )
        {
            // If paint has marked itself busy, the loop waits 5 ms and then leaves. While running
            // is still true, no shutdown follows.
            if ( this.painting == true )
            {
                try { this.wait( 5 ); } catch ( final InterruptedException e ) {}
                break;
            }

            // Releases are applied before presses. A key pressed and released within one frame
            // therefore still counts as held during this frame's update and is cleared afterwards.
            for ( i = this.keyQueueSize - 1; i >= 0; i-- ) // released keys
            {
                if ( this.keyQueue[ i ] < 0 )
                {
                    // The entry holds the bit negated, so -4096 clears bit 4096.
                    keyState &= ~-this.keyQueue[ i ];
                    // Releasing any of the three special bits clears softKeyState.
                    if ( -this.keyQueue[ i ] == 131072 || -this.keyQueue[ i ] == 262144 || -this.keyQueue[ i ] == 524288 )
                    {
                        softKeyState = 0;
                    }
                }
            }

            for ( i = this.keyQueueSize - 1; i >= 0; i-- ) // pressed keys
            {
                if ( this.keyQueue[ i ] > 0 )
                {
                    keyState |= this.keyQueue[ i ];
                    // The special bits load softKeyState: 131072 reports leftSoftKey, 262144 reports
                    // rightSoftKey and 524288 reports 8. The loop runs backwards, so when several are
                    // queued the earliest one in the queue wins.
                    if ( this.keyQueue[ i ] == 131072 )
                    {
                        softKeyState = this.leftSoftKey;
                    }
                    else if ( this.keyQueue[ i ] == 262144 )
                    {
                        softKeyState = this.rightSoftKey;
                    }
                    else if ( this.keyQueue[ i ] == 524288 )
                    {
                        softKeyState = 8;
                    }
                }
            }

            // On the error screen nothing updates. Any held key stops the loop, and run then shuts
            // the application down.
            if ( this.hasError == true )
            {
                // Any key on the error screen stops the game
                if ( keyState != 0 || softKeyState != 0 )
                {
                    this.quit();
                }
            }
            else if ( this.introPhase == true ) { this.updateIntro( elapsedTime ); }
            else
            {
                // Normal frame: the screen or banner updates with the raw elapsed time, which
                // updateScene caps, and a repaint is requested.
                this.updateScene( elapsedTime );
                this.repaint();
            }

            // Keys released within this frame are dropped from the key state
            int heldKey = 0;
            // Gathers the bits of every release queued this frame into heldKey and zeroes the
            // queue entries, so those bits can be cleared from keyState once the update has seen
            // them.
            for ( int bit = 1; bit <= 18; bit++ )
            {
                for ( i = 0; i < this.keyQueueSize; i++ )
                {
                    if ( keyQueue[ i ] < 0 ) heldKey |= -keyQueue[ i ];
                    else if ( heldKey == ( 1 << bit ) && keyQueue[ i ] > 0 ) heldKey &= ~keyQueue[ i ];
                    keyQueue[ i ] = 0;
                }
            }
            // Example: a press of 4096 and its release in the same frame leave bit 4096 set during
            // the update above, and this call removes it.
            this.releaseKeys( heldKey );
            // The queue is emptied every frame, so events never carry over to the next one.
            this.keyQueueSize = 0;

            // A deferred request from requestGc(false) runs here, after the frame's update.
            if ( gcRequested == true )
            {
                System.gc();
                gcRequested = false;
            }

            // wait, unlike sleep, releases the monitor, so the synchronized paint can run during
            // the 40 ms gap.
            try { this.wait( 40 ); } catch ( final InterruptedException e ) {}

            // Measured across update and wait. For example, 40 ms of wait plus 12 ms of work gives
            // 52, which updateScene then uses.
            elapsedTime = System.currentTimeMillis() - frameTime;
            frameTime = System.currentTimeMillis();
        }

        // Only a stop through running set to false shuts down. A pause or a busy paint just lets
        // the thread end.
        if ( this.running == false )
        {
            try
            {
                // Exceptions from shutdown are swallowed, so destroyApp is still reached.
                this.shutdown();
            }
            catch ( final Exception e ) {}
            this.midlet.destroyApp( true );
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    // Platform interaction & error
    // ═══════════════════════════════════════════════════════════════════

    /**
     * Stops the game and opens a URL via {@link javax.microedition.midlet.MIDlet#platformRequest(String)}.
     *
     * @param url the URL to open
     * @return true if the request was made, false on failure
     */
    public final boolean openUrl( final String url )
    {
        try
        {
            // Effects stop and the loop is told to end before the platform request. After a
            // request, run therefore goes on to shutdown and destroyApp.
            this.quit();
            this.midlet.platformRequest( url );
            return true;
        }
        catch ( final Exception e )
        {
            // Any exception from the request reports false, but the loop has already been told to
            // stop.
            return false;
        }
    }

    /**
     * Stops all effects and ends the game loop.
     */
    public final void quit()
    {
        // Besides stopping the effects, clearing running ends the game loop, and run then shuts
        // down and destroys the MIDlet.
        effectManager.stopAll();
        this.running = false;
    }

    /**
     * Wraps an error message into the line buffer and switches to the error screen.
     *
     * @param msg error message to display
     */
    public final void showError( final String msg )
    {
        // The message is wrapped with font to the screen width minus 2, to match the x of 1
        // that paint uses. It replaces whatever the shared line buffer held.
        this.wrapText( msg.toCharArray(), 0, msg.length(), this.font, this.getWidth() - 2 );
        // From now on paint draws only the error text, and run only waits for a key. run asks for
        // no repaint on the error screen, so the one that shows it is asked for here.
        hasError = true;
        this.repaint();
    }

    // ═══════════════════════════════════════════════════════════════════
    // Pause / Resume
    // ═══════════════════════════════════════════════════════════════════

    /**
     * Pauses the game (called from hideNotify).
     */
    public final void pauseGame()
    {
        try
        {
            // Input state is cleared so that no key stays held across the pause.
            this.clearSoftKeys();
            this.clearKeys();
            effectManager.pause();
            // The screen is told about the pause before paused is set, which is the flag that ends
            // run's loop.
            if ( this.currentScreen != null ) { this.currentScreen.onPause(); }
            this.paused = true;
        }
        catch ( final Exception e ) {}
    }

    /**
     * Resumes the game (called from showNotify).
     * Shows the banner where allowed, restores the repaint flag and clears stale input.
     */
    public final void resumeGame()
    {
        // The banner opens on resume only when the screen is ready, no banner is up, the intro is
        // over, and the screen is not type 0 with scene 0, 16 or 17.
        if ( this.currentScreen != null && this.currentScreen.ready == true
            && this.promoBanner.active == false && this.introPhase == false
            && ! ( this.screenType == 0 && this.currentScreen.sceneId == 0 )
            && ! ( this.screenType == 0 && this.currentScreen.sceneId == 16 )
            && ! ( this.screenType == 0 && this.currentScreen.sceneId == 17 ) )
        {
            this.openBanner();
        }
        // Makes sure the first frame after resuming is drawn.
        repaintPending = true;
        effectManager.resume();
        this.clearSoftKeys();
        this.clearKeys();
        // Events queued while the canvas was hidden are dropped.
        this.keyQueueSize = 0;
        this.paused = false;
    }

    /**
     * Returns whether the game loop has been terminated.
     *
     * @return true if stopped
     */
    public final boolean isStopped()
    {
        // Also true before the first run, since running starts out false.
        return this.running == false;
    }

    /**
     * Returns whether something is still loading.
     *
     * @return true if the loading flag is set or the matchup is busy
     */
    public final boolean isLoading()
    {
        return this.loading == true || ( this.matchup != null && this.matchup.isBusy() );
    }

    // ═══════════════════════════════════════════════════════════════════
    // Scene update & paint
    // ═══════════════════════════════════════════════════════════════════

    /**
     * Updates the banner or the active screen with the elapsed time
     * (capped at 100 ms).
     *
     * @param elapsedTime milliseconds since last update
     */
    private final void updateScene( final long elapsedTime )
    {
        long et = elapsedTime;
        // frameCount counts paints. Both counters reset once the window passes one second; for
        // example, 1040 ms resets them.
        this.fpsTimer += et;
        if ( this.fpsTimer > 1000 )
        {
            this.fpsTimer = 0;
            this.frameCount = 0;
        }

        // Caps the step, so after a 600 ms stall the screen advances by only 100 ms.
        if ( et > 100 ) { et = 100; }

        if ( this.currentScreen != null )
        {
            // While the screen is still loading, neither it nor the banner is updated.
            if ( this.currentScreen.ready == false ) { return; }

            // An active banner takes the input and the time step, and the screen stays frozen
            // behind it.
            if ( this.promoBanner.active )
            {
                this.promoBanner.handleKey( keyState, softKeyState );
                this.promoBanner.update( et );
                return;
            }

            // Input is handed over before the update, so the screen reacts within the same frame.
            this.currentScreen.handleKey( keyState, softKeyState );
            this.currentScreen.update( et );
        }
    }

    /**
     * Paints the error screen, the intro or the active screen, then the fade
     * overlay and the promo banner.
     *
     * @param graphics the graphics context
     */
    public final synchronized void paint( final Graphics graphics )
    {
        // Marks a paint in progress; run leaves its loop if it sees this set.
        this.painting = true;

        // The error screen draws the word "Error" and then the lines wrapped by showError,
        // starting 10 px down.
        if ( hasError == true )
        {
            graphics.setColor( 0 );
            this.font.drawString( graphics, "Error", 1, 1, Graphics.TOP | Graphics.LEFT );
            this.drawLines( graphics, this.font, -1, 1, 10, Graphics.TOP | Graphics.LEFT );
            this.painting = false;
            this.notifyAll();
            return;
        }

        // Intro: white background, the logo and its fade-in overlay.
        if ( this.introPhase == true )
        {
            graphics.setColor( 0xFFFFFF );
            graphics.fillRect( 0, 0, this.getWidth(), this.getHeight() );
            this.drawIntro( graphics );
        }
        else if ( this.currentScreen != null && this.running == true )
        {
            // A screen that is not ready shows the loading screen with its progress instead.
            if ( this.currentScreen.ready == false )
            {
                this.renderMatchup( graphics );
            }
            else
            {
                this.currentScreen.paintScene( graphics );
            }
        }

        // Counted for the FPS window that updateScene resets every second.
        this.frameCount++;

        // The fade moves one step per painted frame, not per elapsed time, so how long it takes
        // depends on the paint rate.
        if ( this.fadeActive )
        {
            // Render the fade overlay
            this.fadeImage.set( 0, 0, 1, 1, this.currentRgb );
            // The overlay's single pixel takes the current colour and is stretched over the whole
            // screen with the chosen blend mode.
            this.fadeMode.setBlending( this.fadeBlend );
            this.render3D( graphics );

            // Once at the target, the colour has been drawn one last time. A reverse fade then
            // ends and clears fadeActive. A forward fade stays active with fadeDone set, so its
            // final colour keeps covering the screen.
            if ( this.currentRgb[0] == this.targetRgb[0] && this.currentRgb[1] == this.targetRgb[1] && this.currentRgb[2] == this.targetRgb[2] )
            {
                if ( this.fadeReverse == true )
                {
                    this.fadeActive = false;
                    this.fadeReverse = false;
                }
                else
                {
                    this.fadeDone = true;
                }
                // Clears the busy flag and wakes threads waiting on this object before the early
                // return.
                this.painting = false;
                this.notifyAll();
                return;
            }

            // The stored steps point toward the forward target, and a reversed fade walks them the
            // other way. For example, a step of -25 toward black becomes +25 back toward white
            // after resetFade.
            int direction = 1;
            if ( this.fadeReverse == true )
            {
                direction = -1;
            }

            for ( int i = 0; i < 3; i++ )
            {
                final int step = direction * fadeStep[ i ];
                final int target = targetRgb[ i ] & 0xFF;
                final int current = currentRgb[ i ] & 0xFF;

                // A channel that is closer to its target than one step snaps onto it. For example,
                // target 0, step -25 and current 5 give 0 instead of -20.
                if ( ( step > 0 && target - current < step ) || ( step < 0 && current - target < -step ) )
                {
                    this.currentRgb[ i ] = this.targetRgb[ i ]; //snap to target
                }
                else
                {
                    // Channels are worked on as 0-255 values and stored back as bytes.
                    currentRgb[ i ] = ( byte ) ( current + step & 0xFF );
                }
            }
        }

        // The banner is drawn last, over the screen and the fade, and only once the screen has
        // finished loading.
        if ( this.promoBanner.active && this.currentScreen.ready )
        {
            this.promoBanner.paint( graphics );
        }

        repaintPending = false;

        // notifyAll wakes a thread waiting on this object, such as run during its 40 ms wait.
        this.painting = false;
        this.notifyAll();
    }

    /**
     * Renders the loading screen: on the matchup screen the two actors and
     * their names, then the progress bar.
     *
     * @param graphics the graphics context
     */
    public final void renderMatchup( final Graphics graphics )
    {
        // Actors and names are drawn only on screen type 1, and only until both actors have been
        // rendered once, which sceneReady records. setScreen clears the flag whenever type 1
        // starts.
        if ( this.screenType == 1 && this.sceneReady == false && this.currentScreen != null )
        {
            // The full background, sprite 0, is drawn first.
            spriteBank.drawSprite( graphics, 0, 0, 0, 0 );

            final SceneGraph leftActor = this.matchup.leftActor( this.currentScreen );
            final SceneGraph rightActor = this.matchup.rightActor( this.currentScreen );
            final Group rootLeft = ( leftActor != null ) ? leftActor.root : null;
            final Group rootRight = ( rightActor != null ) ? rightActor.root : null;

            // Both actors, their roots, their rendering flags and their visible flags must all be
            // set. Otherwise only the names and the bar are drawn, and the next paint tries again.
            if ( leftActor != null && rightActor != null && rootLeft != null && rootRight != null
                && rootLeft.isRenderingEnabled() && rootRight.isRenderingEnabled() && leftActor.visible == true && rightActor.visible == true )
            {
                final Graphics3D g3d = Graphics3D.getInstance();
                g3d.bindTarget( graphics );
                g3d.setViewport( 0, 0, this.getWidth(), this.getHeight() );
                // 40° vertical field of view, the screen's aspect ratio, near plane 6 and far
                // plane 85.
                this.cameraRig.camera.setPerspective( 40.0F, ( float ) this.getWidth() / this.getHeight(), 6.0F, 85.0F );

                // Camera positions are 16.16 fixed point
                this.cameraRig.lookAt( 0x20000, 0x50000, 0xA0000, 0x20000, 0x68000, 0 );
                // Each actor is prepared and refreshed before it is posed.
                leftActor.prepare( 0, true, false );
                leftActor.prepareFrame();
                rightActor.prepare( 0, true, false );
                rightActor.prepareFrame();

                // Left actor
                rootLeft.setOrientation( 90, 0.0F, 1.0F, 0.0F );
                // The left actor turns 90° about Y and sits half a unit left of the origin. It is
                // drawn with the camera snapped to eye (2, 5, 10) looking at (2, 6.5, 0), in 16.16
                // fixed point.
                rootLeft.setTranslation( -0.5F, 0.0F, 0.0F );
                rootLeft.setRenderingEnable( true );
                this.leftActor.render( g3d, this.cameraRig.camera );

                // Right actor
                this.cameraRig.lookAt( -0x20000, 0x50000, 0xA0000, -0x20000, 0x68000, 0 );
                // The right actor mirrors the left one: camera eye and target at X -2, turned -90°
                // and placed at +0.5.
                rootRight.setOrientation( -90, 0.0F, 1.0F, 0.0F );
                rootRight.setTranslation( 0.5F, 0.0F, 0.0F );
                rootRight.setRenderingEnable( true );
                this.rightActor.render( g3d, this.cameraRig.camera );

                g3d.releaseTarget();
                // Set only after both actors have rendered, so later paints skip the 3D pass.
                this.sceneReady = true;
            }
            // The name block is centred: text 125 at y 14, the fighter line at 46, text 126 at 76
            // and the partner line at 94.
            final int centerX = this.getWidth() >> 1;
            final String leftInfo = this.matchup.fighter.getName() + " " + this.matchup.fighter.getRank();
            final String rightInfo = this.matchup.partner.getName() + " " + this.matchup.partner.getRank();
            this.drawText( graphics, 125, this.font, centerX, 14, Graphics.TOP | Graphics.HCENTER );
            this.fontValue.drawString( graphics, leftInfo, centerX, 46, Graphics.TOP | Graphics.HCENTER );
            this.drawText( graphics, 126, this.font, centerX, 76, Graphics.TOP | Graphics.HCENTER );
            this.fontValue.drawString( graphics, rightInfo, centerX, 94, Graphics.TOP | Graphics.HCENTER );
        }

        // Progress bar in the lower quarter of the screen
        final int textY = this.getHeight() * 3 >> 2;
        // The bar is 160 px wide and centred. textY sits three quarters down the screen, for
        // example 240 on a 320 px screen, and the bar lies 30 px below it.
        final int barX = ( this.getWidth() >> 1 ) - 80;
        final int barY = textY + 30;

        graphics.setColor( 0 );

        // Other screen types clear the whole screen to black. Type 1 blacks out only the bar area,
        // so the actors drawn above stay visible.
        if ( this.screenType != 1 )
        {
            graphics.fillRect( 0, 0, this.getWidth(), this.getHeight() );
        }
        else graphics.fillRect( barX, barY, 160, 18 );

        final int fillPercent = this.currentScreen.loadStep;
        // Example: progress 45 fills 160 * 45 / 100 = 72 px.
        final int fillWidth = 160 * fillPercent / 100;

        graphics.setColor( 0xFFFFFF );
        graphics.fillRect( barX, barY, fillWidth, 18 );
        // The frame sits 4 px outside the bar on every side.
        graphics.drawRect( barX - 4, barY - 4, 167, 25 );
        // Text 24 is centred at textY, and the percentage, followed by text 39, is centred 38 px
        // below it.
        this.drawText( graphics, 24, this.font, this.getWidth() >> 1, textY, Graphics.HCENTER | Graphics.VCENTER );
        final String percentText = fillPercent + this.getText( 39 );
        this.font.drawString( graphics, percentText, this.getWidth() >> 1, textY + 38, Graphics.HCENTER | Graphics.VCENTER );
        // Redraw the text in black where it overlaps the filled part of the bar
        graphics.setColor( 0 );
        // The clip limits the black redraw to the filled part, so the percentage reads white on
        // black and black on white where it crosses the fill.
        graphics.setClip( barX, barY, fillWidth, 18 );
        this.fontShadow.drawString( graphics, percentText, this.getWidth() >> 1, textY + 38, Graphics.HCENTER | Graphics.VCENTER );
        // The whole screen again for the fade overlay drawn after this.
        graphics.setClip( 0, 0, this.getWidth(), this.getHeight() );
    }

    /**
     * Draws the soft key bar with the labels of the left and right soft key commands.
     */
    public final void drawHud( final Graphics graphics )
    {
        // leftSoftKey and rightSoftKey are the values reported for the two special keys. Each becomes a label
        // text id from 60 to 70, or -1 when it is not a single key bit from 1 to 1024.
        final int leftLabel = this.softKeyLabel( this.leftSoftKey );
        final int rightLabel = this.softKeyLabel( this.rightSoftKey );
        // The bar height comes from sprite 39, and the labels are centred vertically inside it.
        final int spriteH = spriteBank.getHeight( 39, 0 );
        final int animY = this.getHeight() - ( spriteH >> 1 );

        // Screen types other than 0 and 6 get a black strip with corner sprite 32 or 33 for each
        // label that exists. Types 0 and 6 draw sprite 39 along the bottom instead.
        if ( this.screenType != 0 && this.screenType != 6 )
        {
            graphics.setColor( 0 );
            graphics.fillRect( 0, this.getHeight() - spriteH, this.getWidth(), spriteH );

            if ( leftLabel >= 0 )
            {
                spriteBank.drawSprite( graphics, 32, 0, 0, this.getHeight() );
                this.drawText( graphics, leftLabel, this.font, 5, animY, Graphics.VCENTER | Graphics.LEFT );
            }

            if ( rightLabel >= 0 )
            {
                spriteBank.drawSprite( graphics, 33, 0, this.getWidth(), this.getHeight() );
                this.drawText( graphics, rightLabel, this.font, this.getWidth() - 5, animY, Graphics.VCENTER | Graphics.RIGHT );
            }
        }
        else
        {
            spriteBank.drawSprite( graphics, 39, 0, 0, this.getHeight() );

            if ( leftLabel >= 0 ) this.drawText( graphics, leftLabel, this.font, 5, animY, Graphics.VCENTER | Graphics.LEFT );

            if ( rightLabel >= 0 ) this.drawText( graphics, rightLabel, this.font, this.getWidth() - 5, animY, Graphics.VCENTER | Graphics.RIGHT );
        }
    }

    /**
     * Renders the fade overlay world via Graphics3D.
     */
    public final void render3D( final Graphics graphics )
    {
        // Binds the 2D graphics as the render target, draws the overlay world over the full
        // screen, then releases the target. The world's background clears nothing, so what was
        // drawn earlier stays underneath.
        final Graphics3D g3d = Graphics3D.getInstance();

        g3d.bindTarget( graphics );
        g3d.setViewport( 0, 0, this.getWidth(), this.getHeight() );
        g3d.render( this.backgroundWorld );
        g3d.releaseTarget();
    }

    // ═══════════════════════════════════════════════════════════════════
    // Key input
    // ═══════════════════════════════════════════════════════════════════

    /**
     * Queues the key bit of a pressed key.
     */
    public final synchronized void keyPressed( final int key )
    {
        // Raw code -8 is ignored entirely unless the current screen is scene 15.
        if ( key == -8 && ( this.currentScreen == null || this.currentScreen.sceneId != 15 ) )
        {
            return;
        }

        // A full queue drops the press.
        if ( this.keyQueueSize < this.keyQueue.length )
        {
            switch ( key )
            {
                // Raw code -10 is never queued.
                case -10:
                    return;

                // The three negative raw codes map to the special bits that run turns into
                // softKeyState.
                case -8:
                    this.keyQueue[ this.keyQueueSize++ ] = 524288;
                    return;

                case -7:
                    this.keyQueue[ this.keyQueueSize++ ] = 262144;
                    return;

                case -6:
                    this.keyQueue[ this.keyQueueSize++ ] = 131072;
                    return;

                // Digits, # and * map to bits 1 to 2048, one bit per key: 0 gives 1, 9 gives 512,
                // # gives 1024 and * gives 2048.
                case KEY_POUND:
                    this.keyQueue[ this.keyQueueSize++ ] = 1024;
                    return;

                case KEY_STAR:
                    this.keyQueue[ this.keyQueueSize++ ] = 2048;
                    return;

                case KEY_NUM0:
                    this.keyQueue[ this.keyQueueSize++ ] = 1;
                    return;

                case KEY_NUM1:
                    this.keyQueue[ this.keyQueueSize++ ] = 2;
                    return;

                case KEY_NUM2:
                    this.keyQueue[ this.keyQueueSize++ ] = 4;
                    return;

                case KEY_NUM3:
                    this.keyQueue[ this.keyQueueSize++ ] = 8;
                    return;

                case KEY_NUM4:
                    this.keyQueue[ this.keyQueueSize++ ] = 16;
                    return;

                case KEY_NUM5:
                    this.keyQueue[ this.keyQueueSize++ ] = 32;
                    return;

                case KEY_NUM6:
                    this.keyQueue[ this.keyQueueSize++ ] = 64;
                    return;

                case KEY_NUM7:
                    this.keyQueue[ this.keyQueueSize++ ] = 128;
                    return;

                case KEY_NUM8:
                    this.keyQueue[ this.keyQueueSize++ ] = 256;
                    return;

                case KEY_NUM9:
                    this.keyQueue[ this.keyQueueSize++ ] = 512;
                    return;

                default:
                    break;
            }

            // Codes without a direct mapping fall back to their game action, which gives bits 4096
            // to 65536.
            switch ( this.getGameAction( key ) )
            {
                case UP:
                    this.keyQueue[ this.keyQueueSize++ ] = 8192;
                    return;

                case LEFT:
                    this.keyQueue[ this.keyQueueSize++ ] = 32768;
                    return;

                case RIGHT:
                    this.keyQueue[ this.keyQueueSize++ ] = 65536;
                    return;

                case DOWN:
                    this.keyQueue[ this.keyQueueSize++ ] = 16384;
                    return;

                case FIRE:
                    this.keyQueue[ this.keyQueueSize++ ] = 4096;
                    return;

                default:
                    break;
            }
        }
    }

    /**
     * Queues the negated key bit of a released key.
     *
     * @see #keyPressed(int)
     */
    public final synchronized void keyReleased( final int key )
    {
        // Mirrors keyPressed with negated bits but has no scene 15 check, so a release of -8 is
        // always queued while there is room.
        if ( this.keyQueueSize < this.keyQueue.length )
        {
            switch ( key )
            {
                case -10:
                    return;

                case -8:
                    this.keyQueue[ this.keyQueueSize++ ] = -524288;
                    return;

                case -7:
                    this.keyQueue[ this.keyQueueSize++ ] = -262144;
                    return;

                case -6:
                    this.keyQueue[ this.keyQueueSize++ ] = -131072;
                    return;

                case KEY_POUND:
                    this.keyQueue[ this.keyQueueSize++ ] = -1024;
                    return;

                case KEY_STAR:
                    this.keyQueue[ this.keyQueueSize++ ] = -2048;
                    return;

                case KEY_NUM0:
                    this.keyQueue[ this.keyQueueSize++ ] = -1;
                    return;

                case KEY_NUM1:
                    this.keyQueue[ this.keyQueueSize++ ] = -2;
                    return;

                case KEY_NUM2:
                    this.keyQueue[ this.keyQueueSize++ ] = -4;
                    return;

                case KEY_NUM3:
                    this.keyQueue[ this.keyQueueSize++ ] = -8;
                    return;

                case KEY_NUM4:
                    this.keyQueue[ this.keyQueueSize++ ] = -16;
                    return;

                case KEY_NUM5:
                    this.keyQueue[ this.keyQueueSize++ ] = -32;
                    return;

                case KEY_NUM6:
                    this.keyQueue[ this.keyQueueSize++ ] = -64;
                    return;

                case KEY_NUM7:
                    this.keyQueue[ this.keyQueueSize++ ] = -128;
                    return;

                case KEY_NUM8:
                    this.keyQueue[ this.keyQueueSize++ ] = -256;
                    return;

                case KEY_NUM9:
                    this.keyQueue[ this.keyQueueSize++ ] = -512;
                    return;

                default:
                    break;
            }

            switch ( this.getGameAction( key ) )
            {
                case UP:
                    this.keyQueue[ this.keyQueueSize++ ] = -8192;
                    return;

                case LEFT:
                    this.keyQueue[ this.keyQueueSize++ ] = -32768;
                    return;

                case RIGHT:
                    this.keyQueue[ this.keyQueueSize++ ] = -65536;
                    return;

                case DOWN:
                    this.keyQueue[ this.keyQueueSize++ ] = -16384;
                    return;

                case FIRE:
                    this.keyQueue[ this.keyQueueSize++ ] = -4096;
                    return;

                default:
                    break;
            }
        }
    }

    /**
     * Clears specific bits from the current key state.
     *
     * @param mask bits to clear
     */
    public final void releaseKeys( final int mask )
    {
        // run calls this each frame with the bits released during that frame.
        keyState &= ~mask;
    }

    /**
     * Clears the key state.
     */
    public final void clearKeys()
    {
        keyState = 0;
    }

    /**
     * Clears the soft key state.
     */
    public final void clearSoftKeys()
    {
        softKeyState = 0;
    }

    /**
     * Sets the values reported while the left and right soft keys are held.
     */
    public final void setSoftKeys( final int x, final int y )
    {
        // The values matter only while the matching key is held. run copies them into
        // softKeyState on a press, and drawHud turns them into the bar labels.
        if ( x != this.leftSoftKey )
        {
            this.leftSoftKey = x;
        }
        if ( y != this.rightSoftKey )
        {
            this.rightSoftKey = y;
        }
    }

    /**
     * Converts a key bit to the text id of its label, or -1.
     */
    private int softKeyLabel( final int bitmask )
    {
        // Example: 64 gives text 66. Combined bits such as 3 give -1, so no label is drawn.
        switch ( bitmask )
        {
            case 1:
                return 60;
            case 2:
                return 61;
            case 4:
                return 62;
            case 8:
                return 63;
            case 16:
                return 64;
            case 32:
                return 65;
            case 64:
                return 66;
            case 128:
                return 67;
            case 256:
                return 68;
            case 512:
                return 69;
            case 1024:
                return 70;
            default:
                return -1;
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    // Language / Locale
    // ═══════════════════════════════════════════════════════════════════

    /**
     * Selects a locale by index and loads its text.
     *
     * @param index 0-4 (German, English, Spanish, French, Italian)
     */
    public final void selectLocale( final int index )
    {
        // Indices outside the table are ignored.
        if ( index < 0 || index >= localeCount ) { return; }
        // Invalidates the wrapped text, which came from the old language's pool.
        this.cachedLine = -1;
        this.profile.language = index;
        // The new index is saved before the text table is replaced.
        this.profile.commit();
        // Example: index 3 loads table localeStringIds[3] and replaces the whole pool and offset
        // table.
        this.setText( resourceLoader.getString( localeStringIds[ index ] ) );
    }

    /**
     * Reads the "Force-Locale" property and selects the matching locale.
     *
     * @return text resource id of the locale, or -1 if no match found
     */
    private int detectLocale()
    {
        int result = -1;
        String locale = null;

        try
        {
            // A missing property throws inside the try and leaves locale null, so -1 is returned
            // below.
            locale = midlet.getAppProperty( "Force-Locale" ).toLowerCase();
            if ( locale != null && locale.length() > 0 )
            {
                // Any non-empty value counts as forced, even one that matches no language below.
                this.useDefaultLocale = false;
            }
        }
        catch ( final Exception e ) {}

        if ( locale == null || locale.length() == 0 )
        {
            return result;
        }

        // Only the prefix decides, so "fr-ca" and "french" both pick index 3.
        if ( locale.startsWith( "de" ) )
        {
            this.profile.language = 0;
            result = localeStringIds[ 0 ];
        }
        else if ( locale.startsWith( "en" ) )
        {
            this.profile.language = 1;
            result = localeStringIds[ 1 ];
        }
        else if ( locale.startsWith( "es" ) )
        {
            this.profile.language = 2;
            result = localeStringIds[ 2 ];
        }
        else if ( locale.startsWith( "fr" ) )
        {
            this.profile.language = 3;
            result = localeStringIds[ 3 ];
        }
        else if ( locale.startsWith( "it" ) )
        {
            this.profile.language = 4;
            result = localeStringIds[ 4 ];
        }

        return result;
    }

    // ═══════════════════════════════════════════════════════════════════
    // String table
    // ═══════════════════════════════════════════════════════════════════

    /**
     * Reads a text table into the flat char pool and the offset table.
     *
     * <pre>
     * [0-1]  skipped
     * [2-3]  string count (uint16 LE)
     * [4-5]  char pool size (uint16 LE)
     * then   per string: start, length (uint16 LE each)
     * then   the char pool, one byte per char
     * </pre>
     *
     * @param input the text resource stream
     */
    private void setText( final InputStream input )
    {
        try
        {
            // The first two bytes are skipped.
            input.read();
            input.read();

            // Little-endian 16-bit values. For example, count bytes 0x2C 0x01 give 300 strings and
            // 600 offset entries.
            final int count = input.read() | ( input.read() << 8 );
            final int charCount = input.read() | ( input.read() << 8 );

            this.textOffsets = new int[ count << 1 ];

            // Each string takes four bytes: its start in the pool, then its length.
            for ( int i = 0; i < ( count << 1 ); i += 2 )
            {
                final int startLow = input.read();
                final int startHigh = input.read();
                this.textOffsets[ i ] = ( startLow | ( startHigh << 8 ) );
                final int lengthLow = input.read();
                final int lengthHigh = input.read();
                this.textOffsets[ i + 1 ] = ( lengthLow | ( lengthHigh << 8 ) );
            }

            // Each pool byte becomes one char, so only codes 0 to 255 can appear.
            this.textChars = new char[ charCount ];

            for ( int i = 0; i < this.textChars.length; i++ )
            {
                this.textChars[ i ] = ( char ) input.read();
            }

            input.close();
        }
        catch ( final IOException e ) {}
    }

    /**
     * Returns a localised string by ID.
     *
     * @param index 0-based string index
     * @return the localised string
     */
    public final String getText( final int index )
    {
        // Example: index 5 reads its start from textOffsets[10] and its length from
        // textOffsets[11]. A new String is built on every call.
        final int startPos = this.getTextOffset( index );
        final int length = this.getTextLength( index );
        return new String( this.textChars, startPos, length );
    }

    /**
     * @return character start offset in the pool
     */
    private int getTextOffset( final int strIndex )
    {
        return this.textOffsets[ ( strIndex << 1 ) ];
    }

    /**
     * @return character length of the string
     */
    public final int getTextLength( final int strIndex )
    {
        return this.textOffsets[ ( strIndex << 1 ) + 1 ];
    }

    //-------------------------------------------------------
    // Drawing — with Font parameter
    //-------------------------------------------------------

    /**
     * Draw single-line string by ID with specific Font and anchor.
     */
    public final void drawText( final Graphics graphics, final int id, final Font font, final int x, final int y, final int anchor )
    {
        // Draws straight from the pool without building a String.
        font.drawChars( graphics, this.textChars, this.getTextOffset( id ), this.getTextLength( id ), x, y, anchor );
    }

    /**
     * Draw the wrapped lines of the line buffer.
     *
     * <p>With BOTTOM or VCENTER in the anchor the block is moved up by its full
     * or half height and the lines are drawn TOP-anchored. A gap smaller than the
     * font height is replaced by 1.5 × the font height.</p>
     */
    public final void drawLines( final Graphics graphics, final Font font, int gap, final int x, final int y, int anchor )
    {
        // Nothing is drawn when no lines have been wrapped.
        if ( this.lineCount <= 0 ) { return; }

        // Gaps below the font height, such as the -1 that paint passes, become 3 × (height / 2).
        // Height 12 or 13 gives 18. Height 1 gives 0, so height + 1 = 2 is used instead.
        if ( gap < font.height )
        {
            final int calculatedGap = ( font.height >> 1 );
            if ( calculatedGap > 0 )
            {
                gap = calculatedGap * 3;
            }
            else
            {
                gap = font.height + 1;
            }
        }

        int posY = y;
        // The block is one font height plus one gap per extra line. For example, 3 lines of height
        // 12 with gap 18 make 48, so BOTTOM moves up 48 and VCENTER moves up 24.
        if ( ( anchor & Graphics.BOTTOM ) != 0 )
        {
            posY -= ( font.height + ( gap * ( this.lineCount - 1 ) ) );
            anchor = ( anchor & ~Graphics.BOTTOM ) | Graphics.TOP;
        }
        else if ( ( anchor & Graphics.VCENTER ) != 0 )
        {
            posY -= ( ( font.height + ( gap * ( this.lineCount - 1 ) ) ) >> 1 );
            anchor = ( anchor & ~Graphics.VCENTER ) | Graphics.TOP;
        }

        for ( int i = 0; i < this.lineCount; i++, posY += gap )
        {
            font.drawChars( graphics, this.lineBuffers[ i ], 0, 85, x, posY, anchor );
        }
    }

    /**
     * Draw a text by ID, wrapping it into the line buffer first if it is not cached.
     */
    public final void drawTextAt( final Graphics graphics, final int id, final Font font, final int maxWidth, final int gap, final int x, final int y, final int anchor )
    {
        // Rewraps only when a different id is asked for. The same id with another font or width
        // reuses the stored wrapping.
        if ( this.cachedLine != id )
        {
            this.cacheLine( id, font, maxWidth );
        }

        this.drawLines( graphics, font, gap, x, y, anchor );
    }

    /**
     * Copy the current lineBuffers into a caller-provided lines buffer.
     */
    public final void copyLinesTo( final char[][] target )
    {
        // The target must be at least 248 × 85. All rows are copied, not just the first lineCount.
        for ( int i = 0; i < 248; i++ )
        {
            for ( int j = 0; j < 85; j++ )
            {
                target[ i ][ j ] = this.lineBuffers[ i ][ j ];
            }
        }
    }

    /**
     * Replace the current lineBuffers with a caller-provided lines buffer.
     *
     * @param src  caller-provided line buffer ([248][85])
     * @param count number of valid lines in the buffer
     */
    public final void setLines( final char[][] src, final int count )
    {
        for ( int i = 0; i < 248; i++ )
        {
            for ( int j = 0; j < 85; j++ )
            {
                this.lineBuffers[ i ][ j ] = src[ i ][ j ];
            }
        }
        // The restored lines belong to no text id, so the next drawTextAt rewraps.
        this.cachedLine = -1;
        this.lineCount = count;
    }

    /**
     * Wrap a text by ID into the line buffer.
     *
     * @return line count of the wrapped text
     */
    public final int cacheLine( final int index, final Font font, final int maxWidth )
    {
        final int result = this.wrapText( this.textChars, this.getTextOffset( index ), this.getTextLength( index ), font, maxWidth );

        // Records the id so drawTextAt can reuse the wrapping until a different id or an
        // invalidation comes along.
        if ( result > 0 ) { this.cachedLine = index; }
        return result;
    }

    /**
     * Replaces the default portal host in a text with wapUrl.
     *
     * @return the text with the host replaced, the host itself if the text
     *         does not contain it, or null if no wapUrl is set
     */
    public final String replaceUrl( final char[] b, final int off, final int len )
    {
        final String s = new String( b, off, len );

        // Language index 3 searches for a different default host.
        String host = "www.publisher.example";
        if ( this.profile.language == 3 )
        {
            host = "www.publisher-fr.example";
        }

        String result = null;
        if ( wapUrl != null )
        {
            try
            {
                // When the host is found, the text before it, wapUrl and the text after it are
                // joined, so only the first occurrence is replaced.
                final int urlStartPosition = s.indexOf( host );
                if ( urlStartPosition == -1 )
                {
                    result = host;
                }
                else
                {
                    final String before = s.substring( 0, urlStartPosition );
                    final String after = s.substring( urlStartPosition + host.length(), s.length() );

                    result = before + wapUrl + after;
                }
            }
            catch ( final Exception e ) {}
        }

        return result;
    }

    // ═══════════════════════════════════════════════════════════════════
    // Text wrapping
    // ═══════════════════════════════════════════════════════════════════

    /**
     * Word-wraps a text into the line buffer.
     *
     * <p>Lines break at spaces or '|' once maxWidth is reached; '|' always
     * breaks. At most 248 lines of 84 chars are produced and the text is
     * capped at 21080 chars. Each line ends with <code>\0</code>.</p>
     *
     * @return number of wrapped lines
     */
    public final int wrapText( char[] b, int off, int len, final Font font, final int maxWidth )
    {
        // With replaceUrls set, the text goes through replaceUrl first and is wrapped from the
        // resulting copy.
        if ( replaceUrls )
        {
            final String s = replaceUrl( b, off, len );
            off = 0;
            len = s.length();
            b = s.toCharArray();
        }

        boolean more = false;
        int lineIndex = 0;
        int start = off;
        int breakWidth = 0;
        int breakPos = 0;

        // Input is capped at 21080 chars, the total size of the line buffer.
        if ( len > 21080 ) { len = 21080; }
        do
        {
            // Stops at 248 lines and drops the rest of the text.
            if ( lineIndex >= 248 )
            {
                this.lineCount = 248;
                return this.lineCount;
            }

            int w;
            // Grows the line one char at a time while the width measured from start still fits
            // maxWidth. It remembers the last space, '|' or final char as the break point, along
            // with its width.
            for ( int pos = start; pos < off + len && ( w = font.measure( b, start, pos - start + 1 ) ) <= maxWidth; pos++ )
            {
                try
                {
                    if ( b[ pos ] == '|' || b[ pos ] == ' ' || pos == off + len - 1 )
                    {
                        breakWidth = w;
                        breakPos = pos;

                        // At the final char the break point moves past it, so that char is copied
                        // too.
                        if ( pos == off + len - 1 )
                        {
                            breakWidth += font.charWidth( b[ pos ] );
                            breakPos++;
                        }
                        // '|' forces a break even when more would fit.
                        if ( b[ pos ] == '|' ) { break; }
                    }
                }
                catch ( final Exception e ) {}
            }

            // No break point was found, either because the line ran out without one or because one
            // word is wider than maxWidth. In both cases the rest of the text goes on this line
            // and wrapping ends.
            if ( breakWidth == 0 && ( breakPos == off + len + 1 || b[ breakPos ] != '|' ) )
            {
                // No break point: take the rest of the text
                breakPos = off + len;
                more = false;
            }
            else
            {
                // A break after the final char ends the text, so no empty line follows it.
                more = breakPos < off + len;
            }

            int column = 0;
            int src = start;
            // Copies at most 84 chars, so the '\0' still fits the 85-char line. For example,
            // "Hi|there" puts "Hi" on this line, and the next pass starts after the '|'.
            while ( src < breakPos && column < 84 )
            {
                lineBuffers[ lineIndex ][ column++ ] = b[ src++ ];
            }
            lineBuffers[ lineIndex++ ][ column ] = '\0';

            // Skip the break char
            start = breakPos + 1;
            // Reset so the next line starts with no break point.
            breakWidth = 0;
            breakPos = start;
        }
        while ( more );

        this.lineCount = lineIndex;
        return this.lineCount;
    }

    // ═══════════════════════════════════════════════════════════════════
    // Dialog rendering
    // ═══════════════════════════════════════════════════════════════════

    /**
     * Draw a dialog with items given as text IDs.
     *
     * @param type     dialog type 0-3
     * @param width    dialog pixel width
     * @param titleId  text ID of the title (-1 if none)
     * @param textIDs  text IDs of the items
     * @param selected index of the highlighted item (-1 for no items)
     * @param message  text ID of the message (-1 if none)
     */
    public final void drawDialog( final Graphics graphics, final char type, final int width, final int titleId, final int textIDs[], final int selected, final int message )
    {
        // Ids are resolved to strings and drawn by drawDialogStrings; null textIDs means no items.
        String items[] = null;

        if ( textIDs != null )
        {
            items = new String[ textIDs.length ];
            for ( int i = 0; i < textIDs.length; i++ )
            {
                items[ i ] = this.getText( textIDs[ i ] );
            }
        }

        drawDialogStrings( graphics, type, width, titleId, items, selected, message );
    }

    /**
     * Draw a centered dialog: panel with title, the wrapped message for
     * types 0 and 2, and the items with the selected one highlighted.
     *
     * @param type      dialog type 0-3
     * @param width     dialog pixel width
     * @param titleId   text ID of the title (-1 if none)
     * @param strArray  item texts
     * @param selected  index of the highlighted item (-1 for no items)
     * @param message   text ID of the message (-1 if none)
     */
    public final void drawDialogStrings( final Graphics graphics, final char type, final int width, final int titleId, final String strArray[], final int selected, final int message )
    {
        // A negative selection means no item list. Otherwise the selection must index strArray, or
        // nothing at all is drawn.
        boolean hasItems = true;
        if ( selected < 0 )
        {
            hasItems = false;
        }
        else if ( strArray.length <= 0 || selected < 0 || selected >= strArray.length ) { return; }

        if ( type != 0 && type != 1 && type != 2 && type != 3 )
        {
            return;
        }

        final int dialogX = this.getWidth() >> 1;
        final int dialogY = this.getHeight() >> 1;
        // Only types 0 and 2 show a message, wrapped 20 px narrower than the panel. This
        // overwrites the shared line buffer.
        if ( ( type == 0 || type == 2 ) && message != -1 ) { this.cacheLine( message, this.font, width - 20 ); }

        final int messageLines = ( type != 0 && type != 2 ) ? 0 : this.lineCount;
        // Example: 2 message lines and font height 12 give 50 + 20 + 12 = 82. Three items then add
        // 20 + 44 + 12, for 158 in total.
        int height = 50 + 20 * ( messageLines - 1 ) + this.font.height;

        if ( hasItems ) { height += ( messageLines == 0 ? 14 : 20 ) + 22 * ( strArray.length - 1 ) + this.font.height; }

        // The panel is centred on the screen.
        final int clipX = dialogX - ( width >> 1 );
        final int clipY = dialogY - ( height >> 1 );

        this.drawPanel( graphics, type, clipX, clipY, width, height, titleId );
        // The message starts below the 3 px border, the 24 px title bar and a 10 px gap.
        if ( type == 0 || type == 2 ) { this.drawLines( graphics, this.font, 22, dialogX, clipY + 3 + 24 + 10, Graphics.TOP | Graphics.HCENTER ); }

        if ( hasItems == false ) { return; }

        /* Find the item with the longest text */
        int maxItemIndex = 0;
        // The longest string by char count sets the highlight width, capped at width - 26.
        for ( int i = 0; i < strArray.length; i++ )
        {
            if ( strArray[ i ].length() > strArray[ maxItemIndex ].length() )
            {
                maxItemIndex = i;
            }
        }

        int maxItemWidth = 10 + this.font.stringWidth( strArray[ maxItemIndex ] );
        if ( maxItemWidth > width - 6 - 20 ) { maxItemWidth = width - 6 - 20; }
        // Baseline of item 0. Items are bottom-anchored 22 px apart.
        final int itemsY = clipY + 3 + 24 + 10 + 20 * ( messageLines - 1 ) + this.font.height + ( messageLines == 0 ? 14 : 20 ) + this.font.height;

        /* Draw the selection highlight */
        graphics.setColor( 0xFF1400 );
        // The highlight covers the selected item's line with 1 px to spare above and below.
        graphics.fillRect( dialogX - ( maxItemWidth >> 1 ), itemsY - this.font.height - 1 + selected * 22, maxItemWidth, this.font.height + 2 );

        for ( int iItem = 0; iItem < strArray.length; iItem++ )
        {
            this.font.drawString( graphics, strArray[ iItem ], dialogX, itemsY + iItem * 22, Graphics.BOTTOM | Graphics.HCENTER );
        }
    }

    /**
     * Draw a panel with border, background and title bar.
     *
     * @param type     panel type; 0 and 1 use the left cap sprite 30, others sprite 29
     * @param dialogX  top left x
     * @param dialogY  top left y
     * @param width    panel pixel width
     * @param height   panel pixel height
     * @param titleId  text ID of the title (-1 for none)
     */
    public final void drawPanel( final Graphics graphics, final char type, final int dialogX, final int dialogY, final int width, final int height, final int titleId )
    {
        final int cursorLeftWidth = spriteBank.getWidth( 30, 0 );
        final int altLeftWidth = spriteBank.getWidth( 29, 0 );
        final int cursorRightWidth = spriteBank.getWidth( 31, 0 );

        final int centerX = dialogX + ( width >> 1 );

        /* Border */
        graphics.setColor( 0xF08E0E );
        // Three nested 1 px frames, with the middle one lighter, use up 3 px on every side.
        graphics.drawRect( dialogX, dialogY, width - 1, height - 1 );

        graphics.setColor( 0xFFCB1A );
        graphics.drawRect( dialogX + 1, dialogY + 1, width - 3, height - 3 );

        graphics.setColor( 0xF08E0E );
        graphics.drawRect( dialogX + 2, dialogY + 2, width - 5, height - 5 );

        /* Background, clipped to the area below the title bar */
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        // Sprite 0 fills only the body below the 24 px title bar, and the caller's clip is
        // restored right after.
        graphics.setClip( dialogX + 3, dialogY + 3 + 24, width - 6, height - 24 - 6 );
        spriteBank.drawSprite( graphics, 0, 0, 0, 0 );
        graphics.setClip( clipX, clipY, clipWidth, clipHeight );

        /* Title bar caps */
        int left;
        // Types 0 and 1 use left cap 30, all others use 29. The shading between the caps starts
        // after the chosen cap's width.
        if ( type != 0 && type != 1 )
        {
            spriteBank.drawSprite( graphics, 29, 0, dialogX + 3, dialogY + 3 );
            left = altLeftWidth;
        }
        else
        {
            spriteBank.drawSprite( graphics, 30, 0, dialogX + 3, dialogY + 3 );
            left = cursorLeftWidth;
        }
        spriteBank.drawSprite( graphics, 31, 0, dialogX + width - 3 - cursorRightWidth, dialogY + 3 );

        /* Title bar shading */
        graphics.setColor( 0xA31F0C );
        // Four 1 px lines grading the colour, then a 20 px fill, make up the 24 px title bar.
        graphics.drawLine( dialogX + 3 + left, dialogY + 3, dialogX + width - 3 - cursorRightWidth, dialogY + 3 );
        graphics.setColor( 0xB11E0D );
        graphics.drawLine( dialogX + 3 + left, dialogY + 3 + 1, dialogX + width - 3 - cursorRightWidth, dialogY + 3 + 1 );
        graphics.setColor( 0xCC1A09 );
        graphics.drawLine( dialogX + 3 + left, dialogY + 3 + 2, dialogX + width - 3 - cursorRightWidth, dialogY + 3 + 2 );
        graphics.setColor( 0xE11505 );
        graphics.drawLine( dialogX + 3 + left, dialogY + 3 + 3, dialogX + width - 3 - cursorRightWidth, dialogY + 3 + 3 );

        graphics.setColor( 0xFF1400 );
        graphics.fillRect( dialogX + 3 + left, dialogY + 3 + 4, width - 6 - left - cursorRightWidth, 20 );

        // The title text is centred 12 px into the title bar.
        if ( titleId >= 0 ) { this.drawText( graphics, titleId, this.font, centerX, dialogY + 3 + 12, Graphics.HCENTER | Graphics.VCENTER ); }
    }

    // ═══════════════════════════════════════════════════════════════════
    // Bar control
    // ═══════════════════════════════════════════════════════════════════

    /**
     * Draw a bar of type 0 or 1 with its end cap sprite.
     *
     * @param dialogX  top left x
     * @param dialogY  top left y
     * @param width    bar pixel width including the cap
     * @param type     0 or 1
     */
    public final void drawBar( final Graphics graphics, final int dialogX, final int dialogY, final int width, final int type )
    {
        if ( type != 0 && type != 1 ) { return; }

        final int capWidth = spriteBank.getWidth( 22, 0 );
        // Type 1 takes its height from its own cap, sprite 23, but its width from cap 22.
        final int barHeight = ( type == 0 ) ? spriteBank.getHeight( 22, 0 ) : spriteBank.getHeight( 23, 0 );

        // Example: width 100 with a 12 px cap gives an 88 px body, and the cap is drawn at x + 88.
        // A cap wider than the bar leaves a body of 0.
        int fillWidth = width - capWidth;
        if ( fillWidth < 0 ) { fillWidth = 0; }

        graphics.setColor( 0xA31F0C );
        graphics.drawRect( dialogX, dialogY, fillWidth, barHeight - 1 );

        graphics.setColor( 0xFF1400 );
        graphics.fillRect( dialogX + 1, dialogY + 1, fillWidth - 1, barHeight - 2 );

        final int globalId = ( type == 0 ) ? 22 : 23;
        spriteBank.drawSprite( graphics, globalId, 0, dialogX + fillWidth, dialogY );
    }

    // ═══════════════════════════════════════════════════════════════════
    // Actors
    // ═══════════════════════════════════════════════════════════════════

    /**
     * Returns the left actor scene graph, creating it on first use.
     */
    public static synchronized SceneGraph getLeftActor()
    {
        // Created once. When the right actor already exists, its root is passed to the new graph's
        // constructor, and run is called on the new graph before it is returned.
        if ( current().leftActor == null )
        {
            if ( current().rightActor == null )
            {
                current().leftActor = new SceneGraph( -1, null );
            }
            else
            {
                current().leftActor = new SceneGraph( -1, current().rightActor.root );
            }
            current().leftActor.run();
        }
        return current().leftActor;
    }

    /**
     * Returns the right actor scene graph, creating it on first use.
     */
    public static synchronized SceneGraph getRightActor()
    {
        // Same as getLeftActor, with the sides swapped.
        if ( current().rightActor == null )
        {
            if ( current().leftActor == null )
            {
                current().rightActor = new SceneGraph( -1, null );
            }
            else
            {
                current().rightActor = new SceneGraph( -1, current().leftActor.root );
            }
            current().rightActor.run();
        }
        return current().rightActor;
    }

    // ═══════════════════════════════════════════════════════════════════
    // 3D World
    // ═══════════════════════════════════════════════════════════════════

    /**
     * Returns the main world, loading it on first use from resource 1000 and
     * moving the first child of resource 1067 into it.
     */
    public static synchronized World getWorld()
    {
        final World world;
        // The null check short-circuits, so resource 1000 is loaded only while no world is held.
        // If the load yields null, nothing is stored and the next call tries again.
        if ( current().world == null && ( world = ( World ) resourceLoader.loadObjects( 1000 )[ 0 ] ) != null )
        {
            final World extraWorld = ( World ) resourceLoader.loadObjects( 1067 )[ 0 ];
            final Node child;
            if ( extraWorld != null && ( child = extraWorld.getChild( 0 ) ) != null )
            {
                // The child is removed from its old world before addChild, since an M3G node can
                // have only one parent.
                extraWorld.removeChild( child );
                world.addChild( child );
            }

            // Black background that does not clear the colour buffer
            final Background b = new Background();
            b.setColor( 0 );
            // No colour clear, so the 3D scene is drawn over the 2D content painted before it.
            b.setColorClearEnable( false );
            world.setBackground( b );

            current().world = world;
        }

        return current().world;
    }

    /**
     * Starts a fade from the neutral colour of the blend mode to the given colour.
     *
     * @param color  target colour as 0xRRGGBB
     * @param length number of frames; 0 or less jumps to the target
     * @param blend  blending mode of the overlay
     */
    public final void startFade( final int color, final int length, final int blend )
    {
        // Calling again with the same target while a fade is running keeps that fade going instead
        // of restarting it.
        if ( this.fadeActive && color == ColorUtil.toRgb( this.targetRgb ) ) { return; }

        this.fadeBlend = blend;
        // Blend mode ALPHA_ADD starts from black; any other mode starts from white, since byte -1 is 255.
        if ( this.fadeBlend == CompositingMode.ALPHA_ADD )
        {
            this.currentRgb[ 0 ] = 0;
            this.currentRgb[ 1 ] = 0;
            this.currentRgb[ 2 ] = 0;
        }
        else
        {
            this.currentRgb[ 0 ] = -1;
            this.currentRgb[ 1 ] = -1;
            this.currentRgb[ 2 ] = -1;
        }

        ColorUtil.fromRgb( this.targetRgb, color );

        if ( length > 0 )
        {
            for ( int i = 0; i < 3; i++ )
            {
                // The step per channel is the difference divided by the frame count. For example,
                // white to black over 10 frames gives -25, which reaches 5 after 10 steps and
                // snaps to 0 on the 11th.
                int d = ( ( this.targetRgb[ i ] & 0xFF ) - ( this.currentRgb[ i ] & 0xFF ) ) / length;
                // A difference smaller than the frame count still moves by 1 a frame, not by 0.
                if ( d == 0 && this.targetRgb[ i ] != this.currentRgb[ i ] ) { d = ( this.targetRgb[ i ] & 0xFF ) > ( this.currentRgb[ i ] & 0xFF ) ? 1 : -1; }
                // Clamped to ±127. For example, length 1 from 0 to 255 gives 255, clamped to 127,
                // so the fade needs three steps.
                if ( d > 127 ) { d = 127; }
                if ( d < -127 ) { d = -127; }
                fadeStep[ i ] = ( short ) d;
            }
        }
        else
        {
            // A length of zero or less shows the target at once.
            for ( int i = 0; i < 3; i++ ) { this.currentRgb[ i ] = this.targetRgb[ i ]; }
            for ( int i = 0; i < 3; i++ ) { fadeStep[ i ] = 0; }
        }

        this.fadeReverse   = false;
        this.fadeDone      = false;
        this.fadeActive    = true;
    }

    /**
     * Starts a fade from the given colour back to the neutral colour of the blend mode.
     *
     * @param color start colour as 0xRRGGBB
     * @param length number of frames; 0 or less jumps to the target
     * @param blend blending mode of the overlay
     */
    public final void startFadeReverse( final int color, final int length, final int blend )
    {
        this.fadeBlend = blend;

        // Starts at the given colour and aims for the neutral colour of the blend mode: black for
        // ALPHA_ADD, white otherwise.
        ColorUtil.fromRgb( this.currentRgb, color );

        if ( this.fadeBlend == CompositingMode.ALPHA_ADD )
        {
            this.targetRgb[ 0 ] = 0;
            this.targetRgb[ 1 ] = 0;
            this.targetRgb[ 2 ] = 0;
        }
        else
        {
            this.targetRgb[ 0 ] = -1;
            this.targetRgb[ 1 ] = -1;
            this.targetRgb[ 2 ] = -1;
        }

        if ( length > 0 )
        {
            for ( int i = 0; i < 3; i++ )
            {
                int d = ( ( this.currentRgb[ i ] & 0xFF ) - ( this.targetRgb[ i ] & 0xFF ) ) / length;
                if ( d == 0 && this.targetRgb[ i ] != this.currentRgb[ i ] ) { d = ( this.currentRgb[ i ] & 0xFF ) > ( this.targetRgb[ i ] & 0xFF ) ? 1 : -1; }
                if ( d > 127 ) { d = 127; }
                if ( d < -127 ) { d = -127; }
                fadeStep[ i ] = ( short ) d;
            }
        }
        else
        {
            for ( int i = 0; i < 3; i++ ) { this.currentRgb[ i ] = this.targetRgb[ i ]; }
            for ( int i = 0; i < 3; i++ ) { fadeStep[ i ] = 0; }
        }

        this.fadeDone      = false;
        // fadeReverse makes paint end the fade and clear fadeActive when the target is reached.
        this.fadeReverse   = true;
        this.fadeActive    = true;
    }

    /**
     * Turns a running fade around towards the neutral colour of its blend mode.
     */
    public final void resetFade()
    {
        // Only the target changes. The steps computed by startFade are kept and paint flips their
        // sign, so the way back takes about as many frames as the way in; white to black over 10
        // frames returns in 11.
        if ( this.fadeActive )
        {
            if ( this.fadeBlend == CompositingMode.ALPHA_ADD )
            {
                this.targetRgb[ 0 ] = 0;
                this.targetRgb[ 1 ] = 0;
                this.targetRgb[ 2 ] = 0;
            }
            else
            {
                this.targetRgb[ 0 ] = -1;
                this.targetRgb[ 1 ] = -1;
                this.targetRgb[ 2 ] = -1;
            }

            // fadeDone is cleared, so isFadeDone stays false for the rest of the fade.
            this.fadeDone      = false;
            this.fadeReverse   = true;
        }
    }

    /**
     * Builds the world with the 1×1 sprite used for the fade overlay.
     */
    private void initScene()
    {
        final Appearance app = new Appearance();
        this.fadeMode = new CompositingMode();
        // Depth test and depth write are off, so the overlay is drawn over the scene whatever its
        // depth.
        this.fadeMode.setDepthTestEnable( false );
        this.fadeMode.setDepthWriteEnable( false );
        app.setCompositingMode( this.fadeMode );

        // A 1×1 RGB image whose single pixel paint and drawIntro rewrite each frame.
        this.fadeImage = new Image2D( Image2D.RGB, 1, 1 );
        final Sprite3D sprite = new Sprite3D( true, this.fadeImage, app );
        // Scaled to 100 × 100 units, more than the 90-unit-high parallel view, so it covers the
        // whole screen.
        sprite.setScale( 100.0F, 100.0F, 1.0F );

        this.backgroundWorld = new World();
        final Camera camera = new Camera();
        this.backgroundWorld.addChild( camera );
        this.backgroundWorld.setActiveCamera( camera );

        final Background b = new Background();

        this.backgroundWorld.setBackground( b );
        this.backgroundWorld.addChild( sprite );
        // Parallel projection 90 units high with aspect 1, near -1 and far 1, which keeps the
        // sprite at the origin inside the view.
        camera.setParallel( 90.0F, 1.0F, -1.0F, 1.0F );

        // No depth or colour clear, so the overlay is blended onto the frame already drawn.
        b.setDepthClearEnable( false );
        b.setColorClearEnable( false );
    }

    /**
     * Draws the intro logo on white, faded in over the first 700 ms.
     */
    private void drawIntro( final Graphics graphics )
    {
        graphics.setColor( 0xFFFFFF );
        graphics.fillRect( 0, 0, this.getWidth(), this.getHeight() );

        spriteBank.drawAnimation( graphics, 10, this.getWidth() >> 1, this.getHeight() >> 1 );

        // Falls linearly from 255 at 0 ms to 0 at 700 ms; for example, 350 ms gives 127.
        long alpha = ( ( 700 - this.introTimer ) * 255 ) / 700;
        if ( alpha > 255 )
        {
            alpha = 255;
        }
        else if ( alpha < 0 )
        {
            alpha = 0;
        }

        final byte[] alphaFade = new byte[]{ ( byte ) alpha, ( byte ) alpha, ( byte ) alpha };

        // Reuses the fade overlay's pixel and compositing mode and sets blend mode ALPHA_ADD whatever
        // fadeBlend holds.
        this.fadeImage.set( 0, 0, 1, 1, alphaFade );
        this.fadeMode.setBlending( CompositingMode.ALPHA_ADD );
        this.render3D( graphics );
    }

    /**
     * Updates the intro: starts its sound after 200 ms, can be skipped by a
     * key after 3 s and switches to the first screen after 5 s.
     */
    public final void updateIntro( final long deltaTime )
    {
        // Between 3 s and 5 s, a held key jumps the timer to 5000 and ends the intro this frame.
        // Keys before 3 s are ignored.
        if ( keyState != 0 && this.introTimer < 5000 && this.introTimer >= 3000 )
        {
            this.introTimer = 5000;
        }

        spriteBank.update( deltaTime );

        this.introTimer = this.introTimer + deltaTime;

        // The intro effect starts once, on the first update past 200 ms.
        if ( this.introHintShown == false && this.introTimer > 200 )
        {
            effectManager.play( 1028 );
            this.introHintShown = true;
        }

        if ( this.introTimer >= 5000 )
        {
            this.clearKeys();
            this.clearSoftKeys();
            // Re-entered here, since run already holds this object's monitor when it calls
            // updateIntro.
            synchronized ( this )
            {
                this.introPhase = false;
                effectManager.stop( 1028 );
                spriteBank.release( 10 );
                // The garbage collection is deferred to the end of the frame. setScreen below also
                // runs one immediately.
                Game.requestGc( false );
            }

            // A negative language index opens scene 17 of screen 0, otherwise scene 0.
            if ( this.profile.language < 0 )
            {
                this.setScreen( 0, 17 );
            }
            else
            {
                this.setScreen( 0, 0 );
            }
            // Cleared both before and after the switch, so no key held at the end of the intro
            // reaches the new screen.
            this.clearKeys();
            this.clearSoftKeys();
            return;
        }
        // The intro repaints itself. The final frame returns early and relies on the repaint in
        // setScreen.
        this.repaint();
    }

    // ═══════════════════════════════════════════════════════════════════
    // Scene / object creation
    // ═══════════════════════════════════════════════════════════════════

    /**
     * Creates a background for a M3G world.
     *
     * @param world         the M3G world to add the background to
     * @param clearDepth    whether to clear the depth buffer before rendering
     * @param clearColor    whether to clear the color buffer before rendering
     * @return the created Background object, or null if world is null
     */
    public static final Background createBackground( final World world, final boolean clearDepth, final boolean clearColor )
    {
        Background background = null;
        if ( world != null )
        {
            background = new Background();
            background.setDepthClearEnable( clearDepth );
            background.setColorClearEnable( clearColor );
            // Replaces any background the world had before.
            world.setBackground( background );
        }
        return background;
    }

    /**
     * Creates a scaled Sprite3D and adds it to a world.
     *
     * @param world         the M3G world to add the sprite to
     * @param image         the Image2D to use for the sprite
     * @param depthWrite    whether the sprite writes to the depth buffer
     * @param depthTest     whether the sprite tests the depth buffer
     * @param blendMode     the CompositingMode blending mode
     * @return the created Sprite3D object, or null if world is null
     */
    public static final Sprite3D createSprite( final World world, final Image2D image, final boolean depthWrite, final boolean depthTest, final int blendMode )
    {
        Sprite3D sprite = null;

        if ( world != null )
        {
            final CompositingMode cm = new CompositingMode();
            final Appearance app = new Appearance();
            cm.setBlending( blendMode );
            cm.setDepthWriteEnable( depthWrite );
            cm.setDepthTestEnable( depthTest );
            app.setCompositingMode( cm );

            sprite = new Sprite3D( true, image, app );
            // Added to the world as is; positioning and scaling are left to the caller.
            world.addChild( sprite );
        }

        return sprite;
    }

    // ═══════════════════════════════════════════════════════════════════
    // Camera
    // ═══════════════════════════════════════════════════════════════════

    /**
     * Places the camera beside the two actors, looking at a point in front of
     * the first actor. All values are 16.16 fixed point.
     *
     * @param disableInterpolation whether to move the camera immediately
     * @param actor1               first actor scene graph
     * @param actor2               second actor scene graph
     * @param cameraRig            camera to move
     */
    public static final void updateCamera( final boolean disableInterpolation, final SceneGraph actor1, final SceneGraph actor2, final CameraRig cameraRig )
    {
        // 0xE000 is 0.875 in 16.16 fixed point.
        final int eyeDistance = 0xE000;

        actor1.getPosition( positionVec );
        actor1.getDirection( directionVec );

        // Distance of the look-at point along the direction; moves when an actor is airborne
        int lookOffset = 0x8000;
        // The look-at point sits 0.5 along the direction, 0.25 when actor1 is airborne, and 0.75
        // when only actor2 is.
        if ( actor1.isAirborne() ) { lookOffset = 0x4000; }
        else if ( actor2.isAirborne() ) { lookOffset = 0xC000; }

        final int targetX = positionVec[ 0 ] + ColorUtil.mul( lookOffset, directionVec[ 0 ] );
        // The look-at height is fixed at 6.5 (0x68000).
        final int targetY = 0x68000;
        final int targetZ = positionVec[ 1 ] + ColorUtil.mul( lookOffset, directionVec[ 1 ] );

        actor1.getUp( upVec );

        // Length of the direction vector in the X-Z plane.
        final int distance = ColorUtil.sqrt( ColorUtil.mul( directionVec[ 0 ], directionVec[ 0 ] ) + ColorUtil.mul( directionVec[ 1 ], directionVec[ 1 ] ) );
        final int minDistance = actor1.getRadius() + actor2.getRadius();

        // Stretch the direction vector to at least the sum of both radii
        if ( distance < minDistance )
        {
            // The ratio minDistance / distance in 16.16. For example, distance 0.5 (0x8000) and
            // minDistance 1.5 (0x18000) give 0x30000, which triples the vector to length 1.5.
            final int multiplier = ( int ) ( ( ( long ) minDistance << 16 ) / distance );
            directionVec[ 0 ] = ColorUtil.mul( directionVec[ 0 ], multiplier );
            directionVec[ 1 ] = ColorUtil.mul( directionVec[ 1 ], multiplier );
        }

        // The eye goes to the side: X takes the negated Z part and Z takes the X part, which is
        // the direction turned by 90°. Both radii times the up values are added, and the sum is
        // scaled by 0.875.
        final int eyeX = targetX - ColorUtil.mul( eyeDistance, directionVec[ 1 ] + ColorUtil.mul( actor1.getRadius(), upVec[ 1 ] ) + ColorUtil.mul( actor2.getRadius(), upVec[ 1 ] ) );
        // The eye height is fixed at 0x73000, which is 7.1875.
        final int eyeY = 0x73000;
        final int eyeZ = targetZ + ColorUtil.mul( eyeDistance, directionVec[ 0 ] + ColorUtil.mul( actor1.getRadius(), upVec[ 0 ] ) + ColorUtil.mul( actor2.getRadius(), upVec[ 0 ] ) );

        // lookAt moves the camera at once. Otherwise moveTo gets the same eye and target with 150
        // for both of its last arguments.
        if ( disableInterpolation )
        {
            cameraRig.lookAt( eyeX, eyeY, eyeZ, targetX, targetY, targetZ );
            return;
        }
        cameraRig.moveTo( eyeX, eyeY, eyeZ, targetX, targetY, targetZ, 150L, 150L );
    }

    // ═══════════════════════════════════════════════════════════════════
    // Banner
    // ═══════════════════════════════════════════════════════════════════

    /**
     * Opens the promo banner for the current screen type unless a fade is running.
     */
    public final void openBanner()
    {
        // No banner opens while a fade is running.
        if ( this.fadeActive == false )
        {
            this.promoBanner.open( this.screenType );
            this.promoBanner.show();
        }
    }

    /**
     * Destroys the current screen, then creates and starts the screen of the given type.
     */
    public final void setScreen( final int screen, final int scene )
    {
        if ( this.currentScreen != null )
        {
            // The old screen exits first. The actors' owner links are cleared while the actor
            // graphs themselves are kept, and the per-screen sprites are freed.
            this.currentScreen.exit();
            if ( this.leftActor != null )
            {
                this.leftActor.owner = null;
            }
            if ( this.rightActor != null )
            {
                this.rightActor.owner = null;
            }

            spriteBank.clear();
        }
        this.currentScreen = null;

        effectManager.stopAllScene();

        // Runs a garbage collection right away, between freeing the old screen and building the
        // new one.
        Game.requestGc( true );

        // Only types 0, 1, 6 and 7 build a screen. Any other type leaves currentScreen null, which
        // paint and updateScene then skip, though screenType still records it.
        switch ( screen )
        {
            case 0:
                this.currentScreen = new TitleScene();
                // The second argument is passed unchanged to the new screen's start.
                this.currentScreen.start( scene );
                break;
            case 1:
                this.currentScreen = new MenuScene();
                this.currentScreen.start( scene );
                break;
            case 6:
                this.currentScreen = new GameScene();
                this.currentScreen.start( scene );
                break;
            case 7:
                this.currentScreen = new CareerScreen( spriteBank );
                this.currentScreen.start( scene );
                break;
            default:
                break;
        }
        this.screenType = screen;

        if ( this.screenType == 1 )
        {
            // the matchup actors have to be rendered again
            this.sceneReady = false;
        }

        this.repaint();
    }

    // ═══════════════════════════════════════════════════════════════════
    // Utility
    // ═══════════════════════════════════════════════════════════════════

    /**
     * Format milliseconds into a clock string "M:SS" (e.g. "1:30").
     *
     * @param millis time in milliseconds
     * @return formatted time string
     */
    public static final String formatTime( final long millis )
    {
        // Zero and negative times both give "0:00".
        if ( millis <= 0 ) { return "0:00"; }

        long minutes = 0;
        long seconds = millis / 1000;
        // Minutes are never split into hours. For example, 90500 ms gives 1:30 and 3600000 ms
        // gives 60:00.
        if ( seconds >= 60 )
        {
            minutes = seconds / 60;
            seconds = seconds % 60;
        }

        final String min = String.valueOf( minutes );
        final String sec = String.valueOf( seconds );

        // Pad single-digit seconds with leading zero
        if ( seconds < 10 )
        {
            // Single-digit seconds get a leading zero; for example, 5000 ms gives 0:05.
            return min + ":0" + sec;
        }

        return min + ":" + sec;
    }

    /**
     * Runs a garbage collection now, or at the end of the next frame.
     */
    public static final void requestGc( final boolean now )
    {
        // true collects at once and clears any deferred request; false leaves it to the end of the
        // current frame in run.
        if ( now )
        {
            System.gc();
            gcRequested = false;
        }
        else { gcRequested = true; }
    }

    /**
     * @return true if a fade is active and has reached its target colour
     */
    public final boolean isFadeDone()
    {
        // A reverse fade never sets fadeDone, so this is true only at the end of a forward fade,
        // until another fade starts or resetFade runs.
        if ( this.fadeActive && this.fadeDone ) { return true; }
        else { return false; }
    }

    // ═══════════════════════════════════════════════════════════════════
    // Effect loading
    // ═══════════════════════════════════════════════════════════════════

    /**
     * Loads the first set of effects once.
     */
    public final void loadSounds()
    {
        // Guarded by a flag, so repeat calls do nothing.
        if ( this.soundsLoaded ) { return; }

        this.soundsLoaded = true;

        effectManager.load( 1001, resourceLoader, 1, 1, 2 );
        effectManager.load( 1049, resourceLoader, 1, 1, 1 );
        effectManager.load( 1084, resourceLoader, 1, 1, 2 );
        effectManager.load( 1044, resourceLoader, 1, 1, 2 );
    }

    /**
     * Loads the second set of effects once.
     */
    public final void loadEffects()
    {
        // Guarded by its own flag, independent of loadSounds, so each set is loaded at most once.
        if ( this.effectsLoaded ) { return; }

        this.effectsLoaded = true;

        effectManager.load( 1060, resourceLoader, 1, 1, 10 );
        effectManager.load( 1066, resourceLoader, 1, 1, 9 );
        effectManager.load( 1065, resourceLoader, 1, 1, 8 );
        effectManager.load( 1058, resourceLoader, 1, 1, 7 );
        effectManager.load( 1057, resourceLoader, 1, 1, 6 );
        effectManager.load( 1063, resourceLoader, 1, 1, 5 );
        effectManager.load( 1062, resourceLoader, 1, 1, 4 );
        effectManager.load( 1056, resourceLoader, 1, 1, 3 );
        effectManager.load( 1059, resourceLoader, 1, 1, 2 );
        effectManager.load( 1064, resourceLoader, 1, 1, 1 );
        effectManager.load( 1061, resourceLoader, 1, 1, 15 );
    }
}
