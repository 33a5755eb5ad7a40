import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The sound effects, one player per resource id, through javax.microedition.media. Where the
 * device plays nothing, players fail to be made or started and the effects stay silent.
 */
public class EffectManager
{
    private static final int FIRST = 1000;

    private final Player[] players = new Player[ 128 ];

    /** Effects that were playing when pause was called. */
    private final boolean[] paused = new boolean[ 128 ];

    /** Cleared by a sound setting of 0. */
    private boolean enabled = true;

    public final void configure( final int soundSetting )
    {
        this.enabled = soundSetting != 0;
    }

    /**
     * Makes the player of resource id. Type 1 is a WAV, any other a MIDI file; loops -1 plays
     * until stopped. The priority is not used: the device mixes the effects.
     */
    public final void load( final int id, final ResourceLoader loader, final int type, final int loops, final int priority )
    {
        try
        {
            final Player player = Manager.createPlayer( loader.getString( id ), type == 1 ? "audio/x-wav" : "audio/midi" );
            player.realize();
            player.setLoopCount( loops );
            this.players[ id - FIRST ] = player;
        }
        catch ( final Exception e ) {}
    }

    public final void play( final int id )
    {
        final Player player = this.players[ id - FIRST ];
        if ( this.enabled && player != null )
        {
            try
            {
                player.stop();
                player.setMediaTime( 0 );
                player.start();
            }
            catch ( final Exception e ) {}
        }
    }

    public final void stop( final int id )
    {
        try
        {
            if ( this.players[ id - FIRST ] != null )
            {
                this.players[ id - FIRST ].stop();
            }
        }
        catch ( final Exception e ) {}
    }

    /**
     * Stops the effects of the screen that is left.
     */
    public final void stopAllScene()
    {
        for ( int i = 0; i < this.players.length; i++ )
        {
            this.stop( FIRST + i );
        }
    }

    /**
     * Stops and frees every effect, when the game ends.
     */
    public final void stopAll()
    {
        this.stopAllScene();
        for ( int i = 0; i < this.players.length; i++ )
        {
            if ( this.players[ i ] != null )
            {
                this.players[ i ].close();
                this.players[ i ] = null;
            }
        }
    }

    public final void pause()
    {
        for ( int i = 0; i < this.players.length; i++ )
        {
            this.paused[ i ] = this.players[ i ] != null && this.players[ i ].getState() == Player.STARTED;
            this.stop( FIRST + i );
        }
    }

    public final void resume()
    {
        for ( int i = 0; i < this.players.length; i++ )
        {
            if ( this.paused[ i ] )
            {
                this.paused[ i ] = false;
                try { this.players[ i ].start(); } catch ( final Exception e ) {}
            }
        }
    }
}
