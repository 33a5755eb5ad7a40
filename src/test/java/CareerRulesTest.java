/*
 * Checks the career rules by writing GameScene's private state and calling its private methods
 * through reflection (Peek.field and CareerHarness.get and call). The screen state is touched
 * while holding the game's monitor. One test covers point transfers, upgrade costs, match bonuses
 * and record figures. Another builds the opponent lists under each profile mode and checks how a
 * colour clash is resolved. The third writes every int and boolean field of a profile, commits it,
 * and reads it back into a fresh LocaleData.
 */
import java.lang.reflect.Field;
import java.util.Objects;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The rules under the career screens: points, costs, bonuses, record figures, opponent lists, the saved profile. */
public class CareerRulesTest extends CareerHarness
{
    /** Sets the pool and the five allocations, adds (or takes back) amount on slot, and returns pool and allocations. */
    private String transfer( final int pool, final int slot, final int amount, final boolean add, final int baseMax, final int... allocated ) throws Exception
    {
        final Field f = Peek.field( this.screen(), "unspentPoints" );
        f.set( this.screen(), ( short ) pool );
        // get returns the screen's own array, so writing into a changes the screen's allocations,
        // and the result below reads them back after the call.
        final short[] a = ( short[] ) this.get( "allocatedPoints" );
        for ( int i = 0; i < 5; i++ )
        {
            a[ i ] = ( short ) allocated[ i ];
        }
        // The last argument, 135, caps the pool; the "the pool's limit" case shows it stopping a
        // take-back early.
        this.call( "transferPoints", slot, amount, add, ( short ) baseMax, ( short ) 135 );
        // The result reads as "pool [a0, a1, a2, a3, a4]".
        return f.get( this.screen() ) + " " + java.util.Arrays.toString( a );
    }

    private static Fighter fighter( final int stat )
    {
        final Fighter f = new Fighter();
        // All four short stats and speed get the same value, so only the stat level differs
        // between the fighters compared below.
        f.power = f.defense = f.stamina = f.agility = ( short ) stat;
        f.speed = stat;
        return f;
    }

    private int stat( final int row, final int kind ) throws Exception
    {
        return ( Integer ) this.call( "getStat", row, kind );
    }

    @Test
    public void pointsCostsBonusesAndRecordFigures() throws Exception
    {
        this.toCareerMenu( 999 );
        synchronized ( this.game )
        {
            // Only what the pool holds moves: pool 3 and amount 10 give 3 to slot 0 and leave 0.
            assertEquals( "the pool", "0 [3, 0, 0, 0, 0]", this.transfer( 3, 0, 10, true, 30, 0, 0, 0, 0, 0 ) );
            // Slot 1 holds 25 of its 30, so only 5 of the 10 move: 100 - 5 = 95.
            assertEquals( "the stat's limit", "95 [0, 30, 0, 0, 0]", this.transfer( 100, 1, 10, true, 30, 0, 25, 0, 0, 0 ) );
            assertEquals( "the pool's limit", "135 [0, 0, 15, 0, 0]", this.transfer( 130, 2, 10, false, 30, 0, 0, 20, 0, 0 ) );
            // Only the 3 allocated can come back: 130 + 3 = 133.
            assertEquals( "not below 0", "133 [0, 0, 0, 0, 0]", this.transfer( 130, 3, 10, false, 30, 0, 0, 0, 3, 0 ) );
            // Training (scene 7) keeps a stat at 100: 95 stored and 3 given take 2 more.
            this.game.profile.power = 95;
            this.screen().sceneId = 7;
            assertEquals( "100 at most", "8 [5, 0, 0, 0, 0]", this.transfer( 10, 0, 10, true, 10, 3, 0, 0, 0, 0 ) );
            // sceneId goes back to 2 so that later calls run as the career menu.
            this.screen().sceneId = 2;
        }

        // -1 and 15 probe both ends of the range; the expected costs step down in bands, and -1
        // costs the same as 1 and 2.
        final int[] costs = { -1, 0, 1, 2, 3, 9, 10, 14, 15 };
        final StringBuilder s = new StringBuilder();
        for ( final int c : costs )
        {
            s.append( this.call( "getUpgradeCost", c ) ).append( ' ' );
        }
        assertEquals( "25000 500000 25000 25000 15000 15000 6000 6000 1000 ", s.toString() );

        // As the second fighter's stats rise above the first's (39, 45, 70, 100 against 40), the
        // bonus grows 0, 10, 30, 50.
        assertEquals( 0, GameScene.computeMatchBonus( fighter( 40 ), fighter( 39 ) ) );
        assertEquals( 10, GameScene.computeMatchBonus( fighter( 40 ), fighter( 45 ) ) );
        assertEquals( 30, GameScene.computeMatchBonus( fighter( 40 ), fighter( 70 ) ) );
        assertEquals( 50, GameScene.computeMatchBonus( fighter( 40 ), fighter( 100 ) ) );

        // statTable is the profile's own array, so these writes are what getStat reads.
        final int[][] t = this.game.profile.statTable;
        t[ 1 ] = new int[]{ 30, 120, 7 };
        t[ 4 ][ 2 ] = 5;
        // Kinds 0-2 are the stored row; 3 is 120 - 30 = 90; 4 is 30 of 120 = 25%; 5 is 90 of 120 =
        // 75%.
        assertEquals( "30 120 7 90 25 75", this.stat( 1, 0 ) + " " + this.stat( 1, 1 ) + " " + this.stat( 1, 2 ) + " " + this.stat( 1, 3 ) + " "
            + this.stat( 1, 4 ) + " " + this.stat( 1, 5 ) );
        assertEquals( "no landed or thrown", "0 0", this.stat( 2, 4 ) + " " + this.stat( 2, 5 ) );
        // Kind 6 sums column 2 over the rows, 7 + 5 = 12, and row 6 with any other kind, or kind 6
        // on any other row, gives -1.
        assertEquals( "the training of all rows", "12 -1 -1", this.stat( 6, 6 ) + " " + this.stat( 6, 0 ) + " " + this.stat( 1, 6 ) );
    }

    /** The ranks of the candidates, then the size, the top fighter's name and purse of the full list. */
    private String lists() throws Exception
    {
        // buildItems runs before buildCandidates, and both lists are read only after both have
        // run.
        this.call( "buildItems" );
        this.call( "buildCandidates" );
        final Opponent[] all = ( Opponent[] ) this.get( "allItems" );
        final StringBuilder s = new StringBuilder();
        for ( final Opponent o : ( Opponent[] ) this.get( "candidates" ) )
        {
            s.append( o.rank ).append( ' ' );
        }
        return s + "of " + all.length + " " + all[ 0 ].fighter.getName() + " " + all[ 0 ].reward;
    }

    @Test
    public void opponentListsOfEachModeAndTheColourClash() throws Exception
    {
        this.toCareerMenu( 5 );
        final LocaleData p = this.game.profile;
        synchronized ( this.game )
        {
            // At rank 5 on the 11-fighter ladder, the candidates are the two ranks just above the
            // player.
            assertEquals( "the ladder above the player", "4 3 of 11 Billy Shaw 6000", this.lists() );
            p.rankPosition = 99;
            assertEquals( "11 10 of 11 Billy Shaw 6000", this.lists() );
            // An out-of-range position is pulled back to one past the last of 11, so the
            // candidates become 11 and 10.
            assertEquals( "the player one past the last", 12, p.rankPosition );
            p.bonusMode = true;
            p.rankPosition = 6;
            // With bonusMode the list has 15 fighters, and position 6 offers three candidates
            // where position 4 offers two.
            assertEquals( "5 4 3 of 15 Victor Kane 500000", this.lists() );
            p.rankPosition = 4;
            assertEquals( "3 2 of 15 Victor Kane 500000", this.lists() );
            p.rankMode = true;
            p.unlock( 9 );
            assertEquals( "the first opponent not beaten", "10 of 10 Victor Kane 500000", this.lists() );
            final Opponent[] all = ( Opponent[] ) this.get( "allItems" );
            assertEquals( "stats raised to 100 at most", 100, all[ 0 ].fighter.power );
            // The tenth fighter's 76 in the roster becomes 84, since 76 raised by 11% is 84.36.
            assertEquals( "by 11% at the tenth", 84, all[ 9 ].fighter.power );
            this.lists();
            // Building the list a second time still gives 84, not a second raise on top of it.
            assertEquals( "raised once, however often the list is built", 84, ( ( Opponent[] ) this.get( "allItems" ) )[ 9 ].fighter.power );
            assertEquals( "the roster keeps its stats", 76, Game.audioManager.fighterAt( 9 ).power );
            p.fullRoster = true;
            final String all26 = this.lists();
            // With fullRoster the list holds 26 fighters: rank 4, the player's, is missing and the
            // ranks run on to 27.
            assertTrue( "all, the player's rank skipped", all26.startsWith( "1 2 3 5 " ) && all26.endsWith( " 26 27 of 26 Victor Kane 500000" ) );

            // Rudy Marsh (ladder 5) wears 2 1 5 4; the player 2 1 5 0: the second and third colours step on.
            p.bonusMode = p.rankMode = p.fullRoster = false;
            this.lists();
            p.colourOne = 2;
            p.colourTwo = 1;
            p.colourThree = 5;
            p.careerMode = true;
            p.selectedOpponent = 5;
            ( ( GameScene ) this.screen() ).assignSelection();
        }
        // The matchup is read after the lock is let go, since assignSelection has already set it.
        final Fighter o = this.game.matchup.fighter;
        assertEquals( "2 2 0 4", o.colourOne + " " + o.colourTwo + " " + o.colourThree + " " + o.colourFour );
        // The partner is the screen's selectedFighter object itself, not an equal copy.
        assertSame( this.get( "selectedFighter" ), this.game.matchup.partner );
    }

    @Test
    public void theProfileIsSavedAndLoadedWhole() throws Exception
    {
        this.startToTitle( "Force-Locale: en" );
        final LocaleData saved = new LocaleData();
        // n starts at 2 and rises per field, so every int field gets its own value and a mix-up
        // between two fields would show.
        int n = 2;
        for ( final Field f : LocaleData.class.getDeclaredFields() )
        {
            f.setAccessible( true );
            // Fields of other types keep what the constructor gave them, apart from nameChars and
            // statTable set below.
            if ( f.getType() == int.class )
            {
                f.setInt( saved, n++ );
            }
            else if ( f.getType() == boolean.class )
            {
                f.setBoolean( saved, true );
            }
        }
        saved.nameChars = "ABCDEFGHIJ".toCharArray();
        saved.statTable[ 5 ][ 2 ] = 9;
        saved.commit();
        final LocaleData loaded = new LocaleData();
        // resetState on a fresh object reads back what commit stored.
        loaded.resetState();
        for ( final Field f : LocaleData.class.getDeclaredFields() )
        {
            f.setAccessible( true );
            // The "loaded" field is left out of the comparison; deepEquals compares the arrays by
            // content.
            if ( !f.getName().equals( "loaded" ) )
            {
                assertTrue( f.getName(), Objects.deepEquals( f.get( saved ), f.get( loaded ) ) );
            }
        }
    }
}
