/**
 * Colour conversions and 16.16 fixed point arithmetic.
 */
public class ColorUtil
{
    /** @return the colour of three bytes as 0xRRGGBB */
    public static final int toRgb( final byte[] rgb )
    {
        return ( ( rgb[ 0 ] & 0xFF ) << 16 ) | ( ( rgb[ 1 ] & 0xFF ) << 8 ) | ( rgb[ 2 ] & 0xFF );
    }

    /** Splits 0xRRGGBB into three bytes. */
    public static final void fromRgb( final byte[] rgb, final int color )
    {
        rgb[ 0 ] = ( byte ) ( color >> 16 );
        rgb[ 1 ] = ( byte ) ( color >> 8 );
        rgb[ 2 ] = ( byte ) color;
    }

    /**
     * Converts red, green and blue (0-255) to hue, saturation and brightness (0-1).
     */
    public static final void toHsb( final char[] rgb, final float[] hsb )
    {
        final int max = Math.max( rgb[ 0 ], Math.max( rgb[ 1 ], rgb[ 2 ] ) );
        final int min = Math.min( rgb[ 0 ], Math.min( rgb[ 1 ], rgb[ 2 ] ) );
        hsb[ 2 ] = max / 255.0F;
        hsb[ 1 ] = ( max == 0 ) ? 0 : ( max - min ) / ( float ) max;
        float hue = 0;
        if ( max != min )
        {
            final float range = max - min;
            if ( rgb[ 0 ] == max )
            {
                hue = ( rgb[ 1 ] - rgb[ 2 ] ) / range;
            }
            else if ( rgb[ 1 ] == max )
            {
                hue = 2 + ( rgb[ 2 ] - rgb[ 0 ] ) / range;
            }
            else
            {
                hue = 4 + ( rgb[ 0 ] - rgb[ 1 ] ) / range;
            }
            hue /= 6;
            if ( hue < 0 )
            {
                hue += 1;
            }
        }
        hsb[ 0 ] = hue;
    }

    /**
     * Converts hue, saturation and brightness back to red, green and blue; saturation and
     * brightness are held to 0-1 first.
     */
    public static final void toRgb( final float[] hsb, final char[] rgb )
    {
        final float s = Math.min( 1, Math.max( 0, hsb[ 1 ] ) );
        final float v = Math.min( 1, Math.max( 0, hsb[ 2 ] ) );
        final float h = ( hsb[ 0 ] - ( float ) Math.floor( hsb[ 0 ] ) ) * 6;
        final int sector = ( int ) h;
        final float f = h - sector;
        final float p = v * ( 1 - s );
        final float q = v * ( 1 - s * f );
        final float t = v * ( 1 - s * ( 1 - f ) );
        final float[][] table = { { v, t, p }, { q, v, p }, { p, v, t }, { p, q, v }, { t, p, v }, { v, p, q } };
        for ( int i = 0; i < 3; i++ )
        {
            rgb[ i ] = ( char ) ( table[ sector % 6 ][ i ] * 255 + 0.5F );
        }
    }

    /** @return a * b in 16.16 fixed point */
    public static final int mul( final int a, final int b )
    {
        return ( int ) ( ( ( long ) a * b ) >> 16 );
    }

    /** @return the square root of a 16.16 value */
    public static final int sqrt( final int a )
    {
        return ( a <= 0 ) ? 0 : ( int ) ( Math.sqrt( a / 65536.0 ) * 65536 );
    }
}
