import javax.microedition.lcdui.Graphics;

/**
 * One playing copy of an animated sprite, with its own time. Made by SpriteBank.newEffect.
 */
public class EffectSprite
{
    private final SpriteBank bank;

    private int sprite = -1;

    private long time;

    private boolean playing;

    private boolean loop;

    EffectSprite( final SpriteBank bank )
    {
        this.bank = bank;
    }

    /**
     * Plays sprite on e, from its first frame when restart is set.
     */
    public static final void play( final EffectSprite e, final int sprite, final boolean restart, final boolean loop )
    {
        if ( restart || e.sprite != sprite )
        {
            e.time = 0;
        }
        e.sprite = sprite;
        e.loop = loop;
        e.playing = true;
    }

    public static final boolean isPlaying( final EffectSprite e )
    {
        return e.playing;
    }

    /**
     * Advances e; a single run stops on its last frame.
     */
    public static final void update( final EffectSprite e, final long delta )
    {
        if ( e.playing )
        {
            e.time += delta;
            if ( e.loop == false && e.time >= e.bank.length( e.sprite ) )
            {
                e.playing = false;
            }
        }
    }

    public static final void draw( final EffectSprite e, final Graphics g, final int x, final int y )
    {
        if ( e.sprite >= 0 )
        {
            e.bank.drawSprite( g, e.sprite, e.bank.frameAt( e.sprite, e.time, e.loop ), x, y );
        }
    }
}
