import java.io.InputStream;
import java.util.Hashtable;

/**
 * The name index, resource 1099: one line "name;modelId" a fighter.
 */
public class ConfigLoader
{
    private final Hashtable models = new Hashtable();

    public final void read( final InputStream input )
    {
        final String[] lines = ResourceLoader.readLines( input );
        for ( int i = 0; i < lines.length; i++ )
        {
            final String[] v = ResourceLoader.split( lines[ i ], ';' );
            this.models.put( v[ 0 ], Integer.valueOf( v[ 1 ] ) );
        }
    }

    /**
     * @return the model id of the named fighter, or -1 if the name is not in the index
     */
    public final int lookup( final String name )
    {
        final Integer id = ( Integer ) this.models.get( name );
        return ( id == null ) ? -1 : id.intValue();
    }
}
