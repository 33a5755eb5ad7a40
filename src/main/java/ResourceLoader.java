import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Object3D;

/**
 * Reads the game's resources. Each resource is a file named by its id under the root path.
 */
public class ResourceLoader
{
    private final String root;

    public ResourceLoader( final String root )
    {
        this.root = root;
    }

    /**
     * @return the stream of resource id, or null if there is none
     */
    public final InputStream getString( final int id )
    {
        return this.getClass().getResourceAsStream( this.root + id );
    }

    /**
     * Loads the M3G objects of resource id. A resource that cannot be loaded gives one null
     * object, so callers that take element 0 get null.
     */
    public final Object3D[] loadObjects( final int id )
    {
        try
        {
            return Loader.load( this.root + id );
        }
        catch ( final IOException e )
        {
            return new Object3D[ 1 ];
        }
    }

    /**
     * Reads a UTF-8 text resource into its lines, without comment lines ('#') or empty lines.
     */
    public static final String[] readLines( final InputStream input )
    {
        final Vector lines = new Vector();
        try
        {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int b;
            while ( ( b = input.read() ) != -1 )
            {
                bytes.write( b );
            }
            input.close();
            final String[] all = split( new String( bytes.toByteArray(), "UTF-8" ), '\n' );
            for ( int i = 0; i < all.length; i++ )
            {
                final String line = all[ i ].trim();
                if ( line.length() > 0 && line.charAt( 0 ) != '#' )
                {
                    lines.addElement( line );
                }
            }
        }
        catch ( final Exception e ) {}
        final String[] result = new String[ lines.size() ];
        lines.copyInto( result );
        return result;
    }

    /**
     * Splits a string at each separator.
     */
    public static final String[] split( final String s, final char separator )
    {
        final Vector parts = new Vector();
        int start = 0;
        for ( int i = 0; i <= s.length(); i++ )
        {
            if ( i == s.length() || s.charAt( i ) == separator )
            {
                parts.addElement( s.substring( start, i ) );
                start = i + 1;
            }
        }
        final String[] result = new String[ parts.size() ];
        parts.copyInto( result );
        return result;
    }
}
