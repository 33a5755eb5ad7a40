import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

/**
 * Places a camera by eye and target point (16.16 fixed point, eye x y z then target x y z). lookAt
 * moves it at once, moveTo eases it there while update runs, and shake adds offsets on top.
 */
public class CameraRig
{
    public Camera camera;

    /** Where the current move started, where it goes, and where the camera is now. */
    private final int[] from = new int[ 6 ];

    private final int[] to = new int[ 6 ];

    private final int[] now = new int[ 6 ];

    private final int[] offsets = new int[ 6 ];

    private long eyeTime;

    private long targetTime;

    private long elapsed;

    public final void lookAt( final int ex, final int ey, final int ez, final int tx, final int ty, final int tz )
    {
        this.moveTo( ex, ey, ez, tx, ty, tz, 0, 0 );
    }

    /**
     * Eases the eye to its point in eyeMs and the target to its point in targetMs.
     */
    public final void moveTo( final int ex, final int ey, final int ez, final int tx, final int ty, final int tz, final long eyeMs, final long targetMs )
    {
        final int[] point = { ex, ey, ez, tx, ty, tz };
        for ( int i = 0; i < 6; i++ )
        {
            this.from[ i ] = this.now[ i ];
            this.to[ i ] = point[ i ];
        }
        this.eyeTime = eyeMs;
        this.targetTime = targetMs;
        this.elapsed = 0;
        this.update( 0 );
    }

    public final void update( final long delta )
    {
        this.elapsed += delta;
        for ( int i = 0; i < 6; i++ )
        {
            final long time = ( i < 3 ) ? this.eyeTime : this.targetTime;
            if ( this.elapsed >= time )
            {
                this.now[ i ] = this.to[ i ];
            }
            else
            {
                // Smooth step: slow at both ends.
                final int f = ( int ) ( ( this.elapsed << 16 ) / time );
                final int s = ColorUtil.mul( f, ColorUtil.mul( f, 0x30000 - 2 * f ) );
                this.now[ i ] = this.from[ i ] + ColorUtil.mul( this.to[ i ] - this.from[ i ], s );
            }
        }
        this.apply();
    }

    public final void shake( final int ex, final int ey, final int ez, final int tx, final int ty, final int tz )
    {
        this.offsets[ 0 ] = ex;
        this.offsets[ 1 ] = ey;
        this.offsets[ 2 ] = ez;
        this.offsets[ 3 ] = tx;
        this.offsets[ 4 ] = ty;
        this.offsets[ 5 ] = tz;
        this.apply();
    }

    /**
     * Ends any shake and motion: the camera stands at the end point of its move.
     */
    public final void reset()
    {
        for ( int i = 0; i < 6; i++ )
        {
            this.offsets[ i ] = 0;
        }
        this.elapsed = Math.max( this.eyeTime, this.targetTime );
        this.update( 0 );
    }

    /**
     * Sets the camera transform: at the eye, looking at the target, with Y up.
     */
    private void apply()
    {
        if ( this.camera == null )
        {
            return;
        }
        final float[] p = new float[ 6 ];
        for ( int i = 0; i < 6; i++ )
        {
            p[ i ] = ( this.now[ i ] + this.offsets[ i ] ) / 65536.0F;
        }
        // z points from the target to the eye, since a camera looks down its -Z axis.
        final float[] z = normalize( p[ 0 ] - p[ 3 ], p[ 1 ] - p[ 4 ], p[ 2 ] - p[ 5 ] );
        final float[] x = ( z == null ) ? null : normalize( z[ 2 ], 0, -z[ 0 ] );
        if ( x == null )
        {
            return;
        }
        final float[] y = { z[ 1 ] * x[ 2 ] - z[ 2 ] * x[ 1 ], z[ 2 ] * x[ 0 ] - z[ 0 ] * x[ 2 ], z[ 0 ] * x[ 1 ] - z[ 1 ] * x[ 0 ] };
        final Transform t = new Transform();
        t.set( new float[]{ x[ 0 ], y[ 0 ], z[ 0 ], p[ 0 ], x[ 1 ], y[ 1 ], z[ 1 ], p[ 1 ], x[ 2 ], y[ 2 ], z[ 2 ], p[ 2 ], 0, 0, 0, 1 } );
        this.camera.setTransform( t );
    }

    private static float[] normalize( final float x, final float y, final float z )
    {
        final float length = ( float ) Math.sqrt( x * x + y * y + z * z );
        return ( length == 0 ) ? null : new float[]{ x / length, y / length, z / length };
    }
}
