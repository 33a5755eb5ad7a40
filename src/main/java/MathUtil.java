/**
 * Small integer helpers.
 */
public class MathUtil
{
    /** @return v held to lo..hi */
    public static final int clamp( final int lo, final int hi, final int v )
    {
        return ( v < lo ) ? lo : ( ( v > hi ) ? hi : v );
    }

    /** @return v held to 0..w: a panel of width w slides in 1 px per ms of v */
    public static final int fitWidth( final int v, final int w )
    {
        return clamp( 0, w, v );
    }
}
