import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The saved settings and career, kept in one record of the record store "settings": the
 * language, the sound setting, the player's name, stats and colours, and the career.
 */
public class LocaleData
{
    private static final String STORE = "settings";

    /** Language index 0-4, or -1 before one was chosen. */
    public int language;

    /** 0 turns the effects off. */
    public int soundSetting;

    /** The player's five stats. */
    public int power;

    public int speed;

    public int defense;

    public int stamina;

    public int agility;

    /** The player's four colours (0-5). */
    public int colourOne;

    public int colourTwo;

    public int colourThree;

    public int colourFour;

    public char[] nameChars = new char[ 10 ];

    public int nameLength;

    /** An opponent has been chosen for the career. */
    public boolean careerMode;

    /** The last fight was won. */
    public boolean careerWon;

    /** A player has been stored. */
    public boolean careerReady;

    public boolean bonusMode;

    public boolean rankMode;

    public boolean fullRoster;

    public int rankPosition;

    /** Index of the chosen opponent in the career's opponent list. */
    public int selectedOpponent;

    public int money;

    public int wins;

    public int losses;

    public int koCount;

    public int careerPoints;

    /** Per punch type (jab, hook, cross, uppercut, clinch grab, clinch punch): landed, thrown, trained. */
    public int[][] statTable = new int[ 6 ][ 3 ];

    /** A won fight gives training points. */
    public boolean canTrain;

    public boolean loaded;

    /** One bit per unlocked opponent. */
    private int unlocked;

    /**
     * Sets the defaults, then reads the saved record over them.
     */
    public final void resetState()
    {
        this.language = -1;
        this.soundSetting = 1;
        this.applyAll( 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 );
        this.nameLength = 0;
        this.careerReady = false;
        try
        {
            final RecordStore store = RecordStore.openRecordStore( STORE, true );
            if ( store.getNumRecords() > 0 )
            {
                this.read( new DataInputStream( new ByteArrayInputStream( store.getRecord( 1 ) ) ) );
            }
            store.closeRecordStore();
        }
        catch ( final Exception e ) {}
    }

    /**
     * Writes the record.
     */
    public final void commit()
    {
        try
        {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream( bytes );
            final int[] values = this.values();
            for ( int i = 0; i < values.length; i++ )
            {
                out.writeInt( values[ i ] );
            }
            final byte[] record = bytes.toByteArray();
            final RecordStore store = RecordStore.openRecordStore( STORE, true );
            if ( store.getNumRecords() > 0 )
            {
                store.setRecord( 1, record, 0, record.length );
            }
            else
            {
                store.addRecord( record, 0, record.length );
            }
            store.closeRecordStore();
        }
        catch ( final Exception e ) {}
    }

    /**
     * @return every saved field as an int, in record order
     */
    private int[] values()
    {
        final int[] v = new int[ 56 ];
        final int[] head = { language, soundSetting, power, speed, defense, stamina, agility, colourOne, colourTwo, colourThree, colourFour,
            nameLength, careerMode ? 1 : 0, careerWon ? 1 : 0, careerReady ? 1 : 0, bonusMode ? 1 : 0, rankMode ? 1 : 0, fullRoster ? 1 : 0,
            rankPosition, selectedOpponent, money, wins, losses, koCount, careerPoints, canTrain ? 1 : 0, unlocked };
        System.arraycopy( head, 0, v, 0, head.length );
        for ( int i = 0; i < 10; i++ )
        {
            v[ head.length + i ] = this.nameChars[ i ];
        }
        for ( int i = 0; i < 18; i++ )
        {
            v[ head.length + 10 + i ] = this.statTable[ i / 3 ][ i % 3 ];
        }
        return v;
    }

    private void read( final DataInputStream in ) throws java.io.IOException
    {
        final int[] v = new int[ 56 ];
        for ( int i = 0; i < v.length; i++ )
        {
            v[ i ] = in.readInt();
        }
        language = v[ 0 ]; soundSetting = v[ 1 ];
        power = v[ 2 ]; speed = v[ 3 ]; defense = v[ 4 ]; stamina = v[ 5 ]; agility = v[ 6 ];
        colourOne = v[ 7 ]; colourTwo = v[ 8 ]; colourThree = v[ 9 ]; colourFour = v[ 10 ];
        nameLength = v[ 11 ]; careerMode = v[ 12 ] != 0; careerWon = v[ 13 ] != 0; careerReady = v[ 14 ] != 0;
        bonusMode = v[ 15 ] != 0; rankMode = v[ 16 ] != 0; fullRoster = v[ 17 ] != 0;
        rankPosition = v[ 18 ]; selectedOpponent = v[ 19 ]; money = v[ 20 ]; wins = v[ 21 ]; losses = v[ 22 ];
        koCount = v[ 23 ]; careerPoints = v[ 24 ]; canTrain = v[ 25 ] != 0; unlocked = v[ 26 ];
        for ( int i = 0; i < 10; i++ )
        {
            this.nameChars[ i ] = ( char ) v[ 27 + i ];
        }
        for ( int i = 0; i < 18; i++ )
        {
            this.statTable[ i / 3 ][ i % 3 ] = v[ 37 + i ];
        }
    }

    /**
     * Writes the player's name, stats, colours and rank into f.
     */
    public final void setFighter( final Fighter f )
    {
        f.name = new String( this.nameChars, 0, this.nameLength );
        f.power = ( short ) this.power;
        f.speed = this.speed;
        f.defense = ( short ) this.defense;
        f.stamina = ( short ) this.stamina;
        f.agility = ( short ) this.agility;
        f.colourOne = ( byte ) this.colourOne;
        f.colourTwo = ( byte ) this.colourTwo;
        f.colourThree = ( byte ) this.colourThree;
        f.colourFour = ( byte ) this.colourFour;
        f.rank = this.rankPosition;
    }

    public final Fighter getFighter()
    {
        final Fighter f = new Fighter();
        this.setFighter( f );
        return f;
    }

    /**
     * Starts a new career with these stats, colours and rank.
     */
    public final void applyAll( final int power, final int speed, final int defense, final int stamina, final int agility, final int colourOne, final int colourTwo, final int colourThree, final int colourFour, final int rank )
    {
        this.power = power;
        this.speed = speed;
        this.defense = defense;
        this.stamina = stamina;
        this.agility = agility;
        this.colourOne = colourOne;
        this.colourTwo = colourTwo;
        this.colourThree = colourThree;
        this.colourFour = colourFour;
        this.rankPosition = rank;
        this.careerMode = false;
        this.careerWon = false;
        this.canTrain = false;
        this.bonusMode = false;
        this.rankMode = false;
        this.fullRoster = false;
        this.selectedOpponent = 0;
        this.money = 0;
        this.wins = 0;
        this.losses = 0;
        this.koCount = 0;
        this.careerPoints = 0;
        this.unlocked = 0;
        this.statTable = new int[ 6 ][ 3 ];
    }

    /**
     * Adds training points to the stats, none above 100, and uses up the training: the won fight
     * is done with, so the career menu offers a new opponent.
     */
    public final void addStats( final int power, final int speed, final int defense, final int stamina, final int agility )
    {
        this.power = Math.min( 100, this.power + power );
        this.speed = Math.min( 100, this.speed + speed );
        this.defense = Math.min( 100, this.defense + defense );
        this.stamina = Math.min( 100, this.stamina + stamina );
        this.agility = Math.min( 100, this.agility + agility );
        this.canTrain = false;
        this.careerMode = false;
        this.careerWon = false;
    }

    /**
     * The career is ready once a name is stored.
     */
    public final void refresh()
    {
        this.careerReady = this.nameLength > 0;
    }

    public final boolean isUnlocked( final int i )
    {
        return ( this.unlocked & ( 1 << i ) ) != 0;
    }

    public final void unlock( final int i )
    {
        this.unlocked |= 1 << i;
    }
}
