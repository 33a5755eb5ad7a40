import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The 2D sprites. Resource 1092 defines each sprite, one line "id image frameWidth frameHeight
 * frames anchor": its image resource holds the frames side by side, and the anchor says which
 * point of a frame the drawing position names. Resource 1093 gives the animated sprites, one line
 * "id frameMs". A sprite is loaded with loadSprite; kept sprites stay until release, the others
 * are freed by clear and loaded again when next drawn.
 */
public class SpriteBank
{
    private static final int COUNT = 64;

    /** Per sprite: image id, frame width, frame height, frame count, anchor; null if undefined. */
    private final int[][] definitions = new int[ COUNT ][];

    /** Per sprite: the time one frame of its animation is shown (ms), 0 if not animated. */
    private final int[] frameTimes = new int[ COUNT ];

    private final Image[] images = new Image[ COUNT ];

    /** Sprites asked for by loadSprite and not released. */
    private final boolean[] loaded = new boolean[ COUNT ];

    private final boolean[] kept = new boolean[ COUNT ];

    /** Animation state of the sprites drawn with drawAnimation. */
    private final boolean[] playing = new boolean[ COUNT ];

    private final boolean[] looping = new boolean[ COUNT ];

    private final long[] animationTimes = new long[ COUNT ];

    private ResourceLoader loader;

    public final void load( final java.io.InputStream input )
    {
        final String[] lines = ResourceLoader.readLines( input );
        for ( int i = 0; i < lines.length; i++ )
        {
            final String[] values = ResourceLoader.split( lines[ i ], ' ' );
            final int[] definition = new int[ 5 ];
            for ( int j = 0; j < 5; j++ )
            {
                definition[ j ] = Integer.parseInt( values[ j + 1 ] );
            }
            this.definitions[ Integer.parseInt( values[ 0 ] ) ] = definition;
        }
    }

    public final void loadAnim( final java.io.InputStream input )
    {
        final String[] lines = ResourceLoader.readLines( input );
        for ( int i = 0; i < lines.length; i++ )
        {
            final String[] values = ResourceLoader.split( lines[ i ], ' ' );
            this.frameTimes[ Integer.parseInt( values[ 0 ] ) ] = Integer.parseInt( values[ 1 ] );
        }
    }

    /**
     * Loads sprite id. A kept sprite stays loaded until release.
     */
    public final void loadSprite( final ResourceLoader loader, final int id, final boolean keep )
    {
        this.loader = loader;
        this.loaded[ id ] = true;
        this.kept[ id ] = this.kept[ id ] || keep;
        this.image( id );
    }

    public final void release( final int id )
    {
        this.loaded[ id ] = false;
        this.kept[ id ] = false;
        this.images[ id ] = null;
    }

    /**
     * Frees the images of the sprites that are not kept.
     */
    public final void clear()
    {
        for ( int i = 0; i < COUNT; i++ )
        {
            if ( this.kept[ i ] == false )
            {
                this.images[ i ] = null;
            }
        }
    }

    /**
     * @return the image of a loaded sprite, read again if clear freed it; null if not loaded
     */
    private Image image( final int id )
    {
        if ( this.images[ id ] == null && this.loaded[ id ] && this.definitions[ id ] != null )
        {
            try
            {
                this.images[ id ] = Image.createImage( this.loader.getString( this.definitions[ id ][ 0 ] ) );
            }
            catch ( final Exception e ) {}
        }
        return this.images[ id ];
    }

    public final void drawSprite( final Graphics g, final int id, final int frame, final int x, final int y )
    {
        final Image image = this.image( id );
        if ( image != null )
        {
            final int[] d = this.definitions[ id ];
            g.drawRegion( image, ( frame % d[ 3 ] ) * d[ 1 ], 0, d[ 1 ], d[ 2 ], Sprite.TRANS_NONE, x, y, d[ 4 ] );
        }
    }

    public final int getWidth( final int id, final int frame )
    {
        return this.loaded[ id ] ? this.definitions[ id ][ 1 ] : 0;
    }

    public final int getHeight( final int id, final int frame )
    {
        return this.loaded[ id ] ? this.definitions[ id ][ 2 ] : 0;
    }

    /**
     * Starts (play) or stops the animation of sprite id from its first frame.
     */
    public final void playAnimation( final int id, final boolean play, final boolean loop )
    {
        this.playing[ id ] = play;
        this.looping[ id ] = loop;
        this.animationTimes[ id ] = 0;
    }

    public final void drawAnimation( final Graphics g, final int id, final int x, final int y )
    {
        this.drawSprite( g, id, this.frameAt( id, this.animationTimes[ id ], this.looping[ id ] ), x, y );
    }

    /**
     * Advances the playing animations.
     */
    public final void update( final long delta )
    {
        for ( int i = 0; i < COUNT; i++ )
        {
            if ( this.playing[ i ] )
            {
                this.animationTimes[ i ] += delta;
            }
        }
    }

    public final EffectSprite newEffect()
    {
        return new EffectSprite( this );
    }

    /**
     * @return the frame of sprite id shown after time ms; the last one once a single run is over
     */
    final int frameAt( final int id, final long time, final boolean loop )
    {
        final int frames = ( this.definitions[ id ] == null ) ? 1 : this.definitions[ id ][ 3 ];
        if ( this.frameTimes[ id ] <= 0 )
        {
            return 0;
        }
        final int frame = ( int ) ( time / this.frameTimes[ id ] );
        return loop ? frame % frames : Math.min( frame, frames - 1 );
    }

    /**
     * @return the length of one run of the animation of sprite id (ms)
     */
    final int length( final int id )
    {
        return ( this.definitions[ id ] == null ) ? 0 : this.definitions[ id ][ 3 ] * this.frameTimes[ id ];
    }
}
