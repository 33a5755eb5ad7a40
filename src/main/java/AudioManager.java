import java.io.InputStream;

/**
 * Holds the fighter roster, resource 1012: one fighter a line,
 * "name;title;rank;power;speed;defense;stamina;agility;colour1;colour2;colour3;colour4".
 */
public class AudioManager
{
    private Fighter[] roster = new Fighter[ 0 ];

    public final void loadRoster( final InputStream input )
    {
        final String[] lines = ResourceLoader.readLines( input );
        this.roster = new Fighter[ lines.length ];
        for ( int i = 0; i < lines.length; i++ )
        {
            final String[] v = ResourceLoader.split( lines[ i ], ';' );
            final Fighter f = new Fighter();
            f.name = v[ 0 ];
            f.title = v[ 1 ];
            f.rank = Integer.parseInt( v[ 2 ] );
            f.power = Short.parseShort( v[ 3 ] );
            f.speed = Integer.parseInt( v[ 4 ] );
            f.defense = Short.parseShort( v[ 5 ] );
            f.stamina = Short.parseShort( v[ 6 ] );
            f.agility = Short.parseShort( v[ 7 ] );
            f.colourOne = Byte.parseByte( v[ 8 ] );
            f.colourTwo = Byte.parseByte( v[ 9 ] );
            f.colourThree = Byte.parseByte( v[ 10 ] );
            f.colourFour = Byte.parseByte( v[ 11 ] );
            this.roster[ i ] = f;
        }
    }

    public final short count()
    {
        return ( short ) this.roster.length;
    }

    /**
     * @return a copy of roster fighter i, which the caller may change
     */
    public final Fighter fighterAt( final int i )
    {
        return this.roster[ i ].copy();
    }

    /**
     * @return a new fighter for the player, filled from the profile by the caller
     */
    public final Fighter pickFighter()
    {
        return new Fighter();
    }
}
