/*
 * Runs one bout between two actors built by the matchup. enter builds the actors, the world and
 * the camera on the loading thread and ends with changeScene(FIGHT). Each tick, update moves both
 * actors and the camera, then works out both energies from the landed hits and moves on to the
 * knockdown or the result. handleKey turns held key bits into actor presses, paintScene draws the
 * 3D world and then the names, bars and clock, and record writes the outcome into the profile once
 * the result page is left. sceneId, sceneTime, clock and the charge state are shared by these
 * methods; energy is never stored but worked out again whenever it is needed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.World;

/**
 * The fight (screen type 1): the player, the matchup's partner, against the matchup's fighter.
 * Scene 0 is the bout, scene 1 a knockdown, scene 2 the result page. The player's keys are those
 * of the training tutorial; the opponent spars with idle. A fighter's energy is 10 * stamina, less
 * the other's power for each punch the other lands. At 0 the fighter is knocked down; else the
 * bout ends when the clock, 10 s a round, runs out, and the energy left decides it.
 */
public class MenuScene extends BaseScene
{
    /** The scene of a fight given up through the in-game menu: a loss. */
    public static final int FORFEIT = 5;

    private static final int FIGHT = 0;

    private static final int KNOCKDOWN = 1;

    private static final int RESULT = 2;

    /**
     * Built by the matchup; enter makes each actor the other's partner.
     */
    private SceneGraph player;

    private SceneGraph opponent;

    private World world;

    private Camera camera = new Camera();

    /**
     * enter links the rig to this camera before the first changeScene, because CameraRig.apply
     * does nothing while its camera is null.
     */
    private CameraRig cameraRig = new CameraRig();

    /** Time left in the bout (ms). */
    private long clock;

    /**
     * Set when the bout ends in update or by changeScene(FORFEIT); both paintScene and record read
     * them.
     */
    private boolean won;

    private boolean knockout;

    /** Whether the player gave up: the result page then says so instead of KO or points. */
    private boolean forfeit;

    /** Whether the player holds 5 or fire to charge, and for how long (ms). */
    private boolean charging;

    /**
     * Set to 0 when handleKey starts a charge and raised by update while charging stays set.
     */
    private long holdTime;

    public final void enter()
    {
        final Game game = Game.current();
        this.loadStep = 1;
        this.player = game.matchup.leftActor( this );
        this.loadStep = 25;
        this.opponent = game.matchup.rightActor( this );
        this.loadStep = 50;
        // If the game stopped while the actors were built, the screen is marked ready without a
        // world; active stays false, so update and paintScene return at once.
        if ( game.isStopped() )
        {
            this.ready = true;
            return;
        }
        this.world = Game.getWorld();
        game.loadSounds();
        game.loadEffects();
        this.loadStep = 75;
        this.player.partner = this.opponent;
        this.opponent.partner = this.player;
        this.player.loading = false;
        this.opponent.loading = false;
        this.cameraRig.camera = this.camera;
        this.world.addChild( this.camera );
        this.world.setActiveCamera( this.camera );
        Game.createBackground( this.world, true, true );
        // In 16.16, 5898240 is 90.0 and 327680 is 5.0: the fighters start at x -5 and +5, with
        // mirrored facings.
        this.player.setFacing( 5898240 );
        this.player.moveTo( -327680, 0 );
        this.opponent.setFacing( -5898240 );
        this.opponent.moveTo( 327680, 0 );
        this.player.root.setRenderingEnable( true );
        this.opponent.root.setRenderingEnable( true );
        this.world.addChild( this.player.root );
        this.world.addChild( this.opponent.root );
        this.loadStep = 90;
        // Comes after the actors and camera are in place, because it resets positions, counters
        // and the clock and snaps the camera; active is set only afterwards, so update cannot run
        // on a half-built fight.
        this.changeScene( FIGHT );
        this.active = true;
        this.loadStep = 100;
        this.ready = true;
    }

    public final void exit()
    {
        this.active = false;
        this.stopped = true;
        // player is null when exit runs before enter reached the actors.
        if ( this.player != null )
        {
            this.player.release();
            this.opponent.release();
        }
        this.world = null;
    }

    public final void onPause()
    {
    }

    /**
     * @return the energy that defender has left after the punches that attacker (fighter attackerFighter) landed
     */
    private int energy( final Fighter defender, final SceneGraph attacker, final Fighter attackerFighter )
    {
        // Example: stamina 40 gives 400; an attacker with power 25 that landed 6 hits leaves 400 -
        // 150 = 250. The result can be negative.
        return 10 * defender.stamina - attacker.hits * attackerFighter.power;
    }

    public final void update( final long delta )
    {
        if ( this.active == false )
        {
            return;
        }
        this.sceneTime += delta;
        // The result page freezes the actors; only sceneTime keeps counting, so handleKey can wait
        // 500 ms.
        if ( this.sceneId == RESULT )
        {
            return;
        }
        final Opponent matchup = Game.current().matchup;
        // A charge held 600 ms turns into a charging move; once charged long enough the punch goes.
        if ( this.charging )
        {
            this.holdTime += delta;
            // After 600 ms, with hits pending and no charging move yet, move 1 or 3 switches to
            // charge move 40 and any other move to 42; when that move finishes, the charged punch
            // (7 after move 43, else 9) is pressed.
            if ( this.holdTime > 600L && !this.player.isCharging() && this.player.pendingHits > 0 )
            {
                this.player.startMove( ( this.player.move == 1 || this.player.move == 3 ) ? 40 : 42 );
            }
            if ( this.player.isFinished() )
            {
                this.charging = false;
                this.player.press( ( byte ) ( this.player.move == 43 ? 7 : 9 ), this.player.direction(), false );
            }
        }
        // Each actor is prepared before its update; the opponent idles only in the bout, so during
        // a knockdown it just plays its current move.
        this.player.prepareFrame();
        this.player.update( delta );
        this.opponent.prepareFrame();
        if ( this.sceneId == FIGHT )
        {
            this.opponent.idle( delta );
        }
        this.opponent.update( delta );
        Game.updateCamera( false, this.player, this.opponent, this.cameraRig );
        this.cameraRig.update( delta );
        if ( this.sceneId == KNOCKDOWN )
        {
            // The knockdown lasts 1.5 s and does not run the clock.
            if ( this.sceneTime > 1500 )
            {
                this.changeScene( RESULT );
            }
            return;
        }
        this.clock -= delta;
        // The player's fighter is the matchup's partner, hit by the opponent, whose fighter is the
        // matchup's fighter; the second line is the same with the roles swapped.
        final int playerEnergy = this.energy( matchup.partner, this.opponent, matchup.fighter );
        final int opponentEnergy = this.energy( matchup.fighter, this.player, matchup.partner );
        if ( playerEnergy <= 0 || opponentEnergy <= 0 )
        {
            // If both reach 0 in the same tick, opponentEnergy <= 0 holds, so the player wins and
            // the opponent goes down with move 55.
            this.won = opponentEnergy <= 0;
            this.knockout = true;
            ( this.won ? this.opponent : this.player ).startMove( 55 );
            this.changeScene( KNOCKDOWN );
        }
        else if ( this.clock <= 0 )
        {
            // A tie on time is a loss, because the player needs strictly more energy.
            this.won = playerEnergy > opponentEnergy;
            this.knockout = false;
            this.changeScene( RESULT );
        }
    }

    public final void paintScene( final Graphics g )
    {
        if ( this.active == false )
        {
            return;
        }
        final Game game = Game.current();
        final Opponent matchup = game.matchup;
        final int width = game.getWidth();
        final Graphics3D g3d = Graphics3D.getInstance();
        g3d.bindTarget( g, true, 0 );
        g3d.setViewport( 0, 0, width, game.getHeight() );
        // The aspect ratio is taken from the canvas size on every paint.
        this.camera.setPerspective( 45.0F, width / ( float ) game.getHeight(), 4.0F, 85.0F );
        g3d.render( this.world );
        g3d.releaseTarget();

        // Names, energy bars and the clock.
        game.fontValue.drawString( g, matchup.partner.getName(), 8, 6, Graphics.TOP | Graphics.LEFT );
        game.fontValue.drawString( g, matchup.fighter.getName(), width - 8, 6, Graphics.TOP | Graphics.RIGHT );
        // A full bar is 140 px: 250 of 400 energy gives 140 * 250 / 400 = 87 px. Math.max(1, ...)
        // keeps a stamina of 0 from dividing by zero, and Math.max(0, ...) keeps negative energy
        // from drawing a negative bar.
        final int playerBar = 140 * Math.max( 0, this.energy( matchup.partner, this.opponent, matchup.fighter ) ) / Math.max( 1, 10 * matchup.partner.stamina );
        final int opponentBar = 140 * Math.max( 0, this.energy( matchup.fighter, this.player, matchup.partner ) ) / Math.max( 1, 10 * matchup.fighter.stamina );
        game.drawBar( g, 8, 34, playerBar, 0 );
        // Starts at width - 8 - bar, so the opponent's bar stays at the right edge and shrinks
        // toward it.
        game.drawBar( g, width - 8 - opponentBar, 34, opponentBar, 1 );
        game.font.drawString( g, Game.formatTime( Math.max( 0, this.clock ) ), width >> 1, 34, Graphics.TOP | Graphics.HCENTER );
        if ( this.sceneId == RESULT )
        {
            // The title text is 178 for a win and 179 for a loss; the body text is 174 after a
            // forfeit, 180 after a knockout and 181 on points.
            game.drawDialog( g, ( char ) 2, 240, this.won ? 178 : 179, new int[]{ 183 }, 0, this.forfeit ? 174 : this.knockout ? 180 : 181 );
        }
        game.drawHud( g );
    }

    public final void handleKey( final int held, final int pressed )
    {
        final Game game = Game.current();
        // Soft key 64 or 8 opens the banner in every scene, before any other key handling.
        if ( pressed == 64 || pressed == 8 )
        {
            game.clearSoftKeys();
            game.openBanner();
            return;
        }
        if ( this.sceneId == RESULT )
        {
            // The 500 ms wait keeps a key still held from the bout from skipping the result page;
            // the outcome is then saved and screen 6 is opened.
            if ( this.sceneTime > 500 && ( held != 0 || pressed != 0 ) )
            {
                this.record();
                game.setScreen( 6, 7 );
            }
            return;
        }
        final SceneGraph p = this.player;
        // No input is taken outside the bout, while airborne, or during moves 53, 59 and 60.
        if ( this.sceneId != FIGHT || p.isAirborne() || p.move == 53 || p.move == 59 || p.move == 60 )
        {
            return;
        }
        // The keys of the training tutorial.
        if ( this.charging )
        {
            // When the charge keys are let go, a charged move presses 7 or 9 and an uncharged one
            // presses 6 or 8, chosen by the current move.
            if ( ( held & 0x1020 ) == 0 )
            {
                this.charging = false;
                if ( p.isCharging() )
                {
                    if ( p.isCharged() )
                    {
                        p.press( ( byte ) ( p.move == 43 ? 7 : 9 ), p.direction(), true );
                    }
                    else
                    {
                        p.press( ( byte ) ( p.move == 42 ? 6 : 8 ), p.direction(), true );
                    }
                }
            }
        }
        else if ( p.move == 0 || p.move == 1 || p.move == 2 || p.move == 3 )
        {
            // Charging starts only from moves 0 to 3, the same moves that allow the punches below.
            if ( ( held & 0x1020 ) != 0 )
            {
                p.press( ( byte ) ( ( p.move == 1 || p.move == 3 ) ? 1 : 0 ), p.direction(), true );
                this.charging = true;
                this.holdTime = 0L;
            }
            // Key bit, then the action it presses: 1 hook, 7 uppercut, 3 jab, 9 cross.
            final int[] punches = { 2, 7, 0x80, 9, 8, 6, 512, 8 };
            for ( int i = 0; i < punches.length; i += 2 )
            {
                if ( ( held & punches[ i ] ) != 0 )
                {
                    p.press( ( byte ) punches[ i + 1 ], p.direction(), true );
                    // Each matched bit is handed to releaseKeys; the same is done for the keys of
                    // every other single action below.
                    game.releaseKeys( punches[ i ] );
                }
            }
            if ( ( held & 2048 ) != 0 )
            {
                p.startMove( 62 );
                game.releaseKeys( 2048 );
            }
            if ( ( held & 1024 ) != 0 )
            {
                p.press( ( byte ) ( this.opponent.isHeld() ? 13 : 12 ), p.direction(), true );
                game.releaseKeys( 1024 );
            }
            if ( ( held & 1 ) != 0 )
            {
                p.triggerAction();
                game.releaseKeys( 1 );
            }
            if ( ( held & 0x8010 ) != 0 )
            {
                p.guard();
            }
            if ( ( held & 0x10040 ) != 0 )
            {
                p.holdInput();
            }
        }
        // The release masks match the test masks: 8196 is 0x2004 and 16640 is 0x4100. A left key
        // while held turns into move 59 from moves 0 or 2, and a right key does the same from
        // moves 1 or 3.
        if ( ( held & 0x2004 ) != 0 )
        {
            if ( p.isHeld() )
            {
                if ( p.move == 0 || p.move == 2 )
                {
                    p.startMove( 59 );
                }
            }
            else
            {
                p.stepLeft();
            }
            game.releaseKeys( 8196 );
        }
        else if ( ( held & 0x4100 ) != 0 )
        {
            if ( p.isHeldRight() )
            {
                if ( p.move == 1 || p.move == 3 )
                {
                    p.startMove( 59 );
                }
            }
            else
            {
                p.stepRight();
            }
            game.releaseKeys( 16640 );
        }
        // Both flags fall to false as soon as their keys are no longer held, and are never set
        // here.
        p.inputHeld = p.inputHeld && ( held & 0x10040 ) != 0;
        p.guarded = p.guarded && ( held & 0x8010 ) != 0;
    }

    /**
     * Records the result in the profile: a win gives the purse, the career points, the
     * opponent's rank if higher and the training; the player's punches go to the statistics.
     */
    private void record()
    {
        final Game game = Game.current();
        final LocaleData profile = game.profile;
        final Opponent matchup = game.matchup;
        if ( this.won )
        {
            profile.wins++;
            if ( this.knockout )
            {
                profile.koCount++;
            }
            profile.money += matchup.reward;
            profile.careerPoints += matchup.price;
            profile.careerWon = true;
            profile.canTrain = true;
            // A smaller rank number is better: a player ranked 12 who beats a fighter ranked 8
            // becomes 8, while beating a fighter ranked 15 changes nothing.
            if ( matchup.rank < profile.rankPosition )
            {
                profile.rankPosition = matchup.rank;
            }
            if ( profile.rankMode )
            {
                // Sets the unlock bit of the opponent that was picked.
                profile.unlock( profile.selectedOpponent );
            }
        }
        else
        {
            profile.losses++;
            profile.careerWon = false;
            profile.canTrain = false;
        }
        // Only the landed and thrown columns are added; the trained column is left alone.
        for ( int type = 0; type < 6; type++ )
        {
            profile.statTable[ type ][ 0 ] += this.player.getMeter( type, 0 );
            profile.statTable[ type ][ 1 ] += this.player.getMeter( type, 1 );
        }
        // The record is written at once, before the next screen opens.
        profile.commit();
    }

    public final void changeScene( final int scene )
    {
        final Game game = Game.current();
        // A forfeit is stored as a loss that is neither a knockout nor on points, and goes
        // straight to the result page.
        if ( scene == FORFEIT )
        {
            this.won = false;
            this.knockout = false;
            this.forfeit = true;
            this.changeScene( RESULT );
            return;
        }
        if ( scene == FIGHT )
        {
            this.player.resetPosition();
            this.opponent.resetPosition();
            this.player.prepareFrame();
            this.opponent.prepareFrame();
            this.player.resetCounters();
            this.opponent.resetCounters();
            // The bout runs 10 s per unit of the matchup's length: a length of 3 gives 30000 ms.
            this.clock = game.matchup.length * 10000L;
            this.charging = false;
            Game.updateCamera( true, this.player, this.opponent, this.cameraRig );
        }
        // Only the result page shows soft key 2.
        game.setSoftKeys( scene == RESULT ? 2 : -1, 64 );
        this.sceneId = scene;
        this.sceneTime = 0;
        // Every scene change clears pending keys and soft keys and asks for a repaint.
        game.clearKeys();
        game.clearSoftKeys();
        Game.repaintPending = true;
    }
}
