/*
 * Plays the career screens through key presses on a running game and checks what they paint (via
 * CareerHarness.painted), their private fields, and the stored profile. The first test points
 * user.home at a new temporary folder and uses the file store. It names a new player, picks
 * colours and spends points, then restarts the game to see the player kept. The other tests start
 * from a stored player at a chosen rank and cover the career menu figures, choosing an opponent,
 * the record and rankings, training, and the new-career, main-menu and quit dialogs. Screen state
 * that the tests set directly is changed while holding the game's monitor.
 */
import java.nio.file.Files;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The career screens (GameScene), played by key presses. */
public class CareerTest extends CareerHarness
{
    private float cameraX() throws Exception
    {
        // Transform.get fills a row-major 4x4 matrix, so m[3] is the camera's x translation.
        final Transform t = new Transform();
        ( ( Camera ) this.get( "camera" ) ).getTransform( t );
        final float[] m = new float[ 16 ];
        t.get( m );
        return m[ 3 ];
    }

    private short[] points() throws Exception
    {
        // get returns the screen's live array, so each call sees the current allocations.
        return ( short[] ) this.get( "allocatedPoints" );
    }

    @Test
    public void newPlayerIsNamedColouredGivenPointsAndKeptForTheNextStart() throws Exception
    {
        // A new home folder with the file store starts without a stored profile, and what this run
        // saves is still there for the second start below.
        System.setProperty( "user.home", Files.createTempDirectory( "home" ).toString() );
        this.rms = "file";
        this.startToMainMenu();
        this.press( FIRE );
        // With no stored player, entering the career opens scene 15.
        this.waitScene( 15 );
        // A display resized too short for the 3D view fails that paint, which still lets go of the 3D target.
        Peek.paintShort( this.screen() );
        this.game.selectLocale( 0 );
        // German adds the row ÄÖÜ (cells 27-29) under A-Z and the space (26).
        this.press( FIRE );
        for ( int i = 0; i < 4; i++ )
        {
            this.press( DOWN );
        }
        // Four rows down lands on the clear button; after it the name line at y 324 paints
        // nothing.
        this.press( FIRE );
        assertFalse( "the clear button empties the name", this.painted().contains( ",324:" ) );
        this.press( UP );
        this.press( FIRE );
        this.press( RIGHT );
        this.press( FIRE );
        this.press( LEFT );
        this.press( LEFT );
        for ( int i = 0; i < 9; i++ )
        {
            this.press( FIRE );
        }
        // The name holds at most ten cells: Ä, Ö and eight spaces, however many presses follow.
        assertTrue( "at most 10 letters", this.painted().contains( ",324:ÄÖ        |" ) );
        this.press( CLEAR );
        assertTrue( "the clear key deletes one", this.painted().contains( ",324:ÄÖ       |" ) );
        for ( int i = 0; i < 5; i++ )
        {
            this.press( RIGHT );
        }
        this.press( FIRE );
        // Five steps right reach the delete button, which removes one more cell, leaving eight.
        assertTrue( "the delete button", this.painted().contains( ",324:ÄÖ      |" ) );

        this.press( LEFT_SOFT );
        this.waitScene( 0 );
        // The first row puts the camera at x -6. Right after UP it is part way to 6, and it
        // reaches 6 over the following frames.
        assertEquals( -6, this.cameraX(), 0.01 );
        this.press( UP );
        final float x = this.cameraX();
        assertTrue( "the camera moves to the gloves row", x > -6 && x < 6 );
        this.waitFor( "the camera at the gloves row", 1500, () -> this.cameraX() == 6 );
        this.press( LEFT );
        // LEFT on the gloves row sets colourFour to 5, which the stored profile shows after the
        // restart.
        this.waitFor( "the fighter refreshed in gloves 5", 1000, () -> fighterOf( Game.getLeftActor() ).colourFour == 5 );

        this.press( LEFT_SOFT );
        this.waitScene( 1 );
        // seen[0] holds the last value and seen[1] the largest single step seen while the key is
        // held.
        final int[] seen = new int[ 2 ];
        this.holdUntil( RIGHT, () ->
        {
            final int v = this.points()[ 0 ];
            seen[ 1 ] = Math.max( seen[ 1 ], v - seen[ 0 ] );
            seen[ 0 ] = v;
            return v == 30;
        } );
        assertTrue( "a held key steps by 10 after 500 ms", seen[ 1 ] >= 10 );
        // Holding RIGHT 400 ms more leaves slot 0 at 30.
        this.hold( RIGHT, 400 );
        assertEquals( "30 at most in a stat", 30, this.points()[ 0 ] );
        for ( int i = 1; i < 5; i++ )
        {
            this.press( DOWN );
            final int row = i;
            // Rows 1-3 fill to 30 and the last row only to 15, since 4 × 30 + 15 = 135.
            this.holdUntil( RIGHT, () -> this.points()[ row ] == ( row < 4 ? 30 : 15 ) );
        }
        this.hold( RIGHT, 400 );
        assertEquals( "135 in all", 15, this.points()[ 4 ] );
        this.press( LEFT_SOFT );
        this.waitScene( 13 );
        this.press( LEFT_SOFT );
        this.waitScene( 2 );
        // Stopping and starting again reads the profile back from the file store.
        this.stop();

        this.startToMainMenu();
        this.press( FIRE );
        this.waitFor( "career", 5000, () -> this.screen() instanceof GameScene && this.screen().ready );
        assertEquals( "straight to the career menu", 2, this.screen().sceneId );
        final LocaleData p = this.game.profile;
        assertEquals( "ÄÖ", p.getFighter().getName() );
        // The stored stamina and agility and the chosen gloves match what this run set.
        assertEquals( "[30, 15, 5]", "[" + p.stamina + ", " + p.agility + ", " + p.colourFour + "]" );
    }

    @Test
    public void careerMenuShowsThePlayersStatsRecordMoneyAndRankOrMode() throws Exception
    {
        this.toCareerMenu( 999 );
        final LocaleData p = this.game.profile;
        p.wins = 12;
        p.losses = 3;
        p.koCount = 14;
        // The stored money is above what the menu shows, and "Money:$9999999" is expected.
        p.money = 12345678;
        String s = this.painted();
        // The record line shows "12 KO" although koCount holds 14.
        for ( final String t : new String[]{ "ABE", "Power", "50", "Agility", "90", "12-3-0 12 KO", "Money:$9999999", "Unranked", "Amateur" } )
        {
            assertTrue( t, s.contains( ":" + t + "|" ) );
        }
        p.bonusMode = true;
        p.rankPosition = 5;
        s = this.painted();
        // With bonusMode and position 5 the menu shows "Rank", "5" and "Pro" instead of "Unranked"
        // and "Amateur".
        assertTrue( s.contains( ":Rank|" ) && s.contains( ":5|" ) && s.contains( ":Pro|" ) );
        this.game.selectLocale( 2 );
        // Locale 2 puts the amount before the dollar sign.
        assertTrue( "the money in Spanish", this.painted().contains( ":Dinero:9999999$|" ) );
    }

    @Test
    public void chooseOpponentPreviewsTheCandidatesAndStartsTheCareer() throws Exception
    {
        this.toCareerMenu( 999 );
        this.press( FIRE );
        this.waitScene( 23 );
        // The preview updates after the scene opens, so the test waits for Moe Biggs before
        // painting.
        this.waitFor( "the preview", 1000, () -> "Moe Biggs".equals( fighterOf( Game.getRightActor() ).getName() ) );
        final String s = this.painted();
        for ( final String t : new String[]{ "<> 1 / 2", "Punching Bag", "Moe Biggs", "19", "Challenge", "50", "1000" } )
        {
            assertTrue( t, s.contains( ":" + t + "|" ) );
        }
        this.press( RIGHT );
        this.waitFor( "the next preview", 1000, () -> "Eddie Finch".equals( fighterOf( Game.getRightActor() ).getName() ) );
        assertTrue( this.painted().contains( ":<> 2 / 2|" ) );
        // FIRE on the second candidate starts the career with it: selectedOpponent becomes 9 and
        // the matchup pairs Eddie Finch with ABE.
        this.press( FIRE );
        this.waitScene( 2 );
        assertTrue( "the first item is Fight", this.painted().contains( "188,71:Fight|" ) );
        assertTrue( this.game.profile.careerMode );
        assertEquals( 9, this.game.profile.selectedOpponent );
        assertEquals( "Eddie Finch", this.game.matchup.fighter.getName() );
        assertEquals( "ABE", this.game.matchup.partner.getName() );
    }

    @Test
    public void recordAndRankingsShowTheCareer() throws Exception
    {
        this.toCareerMenu( 9 );
        final LocaleData p = this.game.profile;
        // Row 0 shows 25% (30 of 120). Row 5 shows 60% (12000 of 20000), while its count is
        // painted as 9999.
        p.statTable[ 0 ] = new int[]{ 30, 120, 0 };
        p.statTable[ 5 ] = new int[]{ 12000, 20000, 0 };
        p.careerPoints = 77;
        p.money = 250;
        this.press( DOWN );
        this.press( FIRE );
        this.waitScene( 4 );
        String s = this.painted();
        for ( final String t : new String[]{ "Jab", "30", "120", "25%", "9999", "60%", "77", "$250" } )
        {
            assertTrue( t, s.contains( ":" + t + "|" ) );
        }
        this.press( LEFT_SOFT );
        this.waitScene( 2 );
        this.press( DOWN );
        this.press( DOWN );
        this.press( FIRE );
        // Two rows down from the first item opens the rankings, scene 14.
        this.waitScene( 14 );
        s = this.painted();
        // Two columns of six: ranks 1-6 left, 7-12 right, the player (9) in its row.
        for ( final String t : new String[]{ "110,61:Amateur ranking", "54,186:Rudy Marsh", "210,106:Ned Pike", "210,126:ABE", "210,146:Walt Corey" } )
        {
            assertTrue( t, s.contains( "|" + t + "|" ) );
        }
        this.press( LEFT_SOFT );
        this.waitScene( 2 );
    }

    @Test
    public void trainingPointsAreCommittedAndWithoutTrainingTheMenuShows() throws Exception
    {
        // Power 95 leaves room for only 5 points before 100; the remaining 5 of the 10 go to the
        // second row.
        this.startToMainMenu();
        final LocaleData p = this.game.profile;
        p.applyAll( 95, 60, 70, 80, 90, 1, 2, 3, 4, 999 );
        p.nameLength = 3;
        p.careerMode = p.careerWon = p.canTrain = true;
        synchronized ( this.game )
        {
            // setScreen(6, 7) opens the career screen at training because canTrain is set.
            this.game.setScreen( 6, 7 );
        }
        this.waitScene( 7 );
        this.holdUntil( RIGHT, () -> this.points()[ 0 ] == 5 );
        this.hold( RIGHT, 400 );
        assertEquals( "no stat above 100", 5, this.points()[ 0 ] );
        this.press( DOWN );
        this.holdUntil( RIGHT, () -> this.points()[ 1 ] == 5 );
        this.hold( RIGHT, 400 );
        assertEquals( "10 points in all", 5, this.points()[ 1 ] );
        this.press( FIRE );
        this.waitScene( 2 );
        final LocaleData saved = new LocaleData();
        // A fresh LocaleData reads the stored profile: power 100, speed 65 (60 + 5), and canTrain
        // cleared.
        saved.resetState();
        assertEquals( "[100, 65, false]", "[" + saved.power + ", " + saved.speed + ", " + saved.canTrain + "]" );
        assertTrue( this.painted().contains( "188,71:Choose opponent|" ) );
        assertFalse( "the next start offers a new opponent", p.careerMode );

        p.careerMode = p.careerWon = true;
        // With canTrain now false, the same call skips training, opens scene 2 and clears
        // careerMode and careerWon.
        synchronized ( this.game )
        {
            this.game.setScreen( 6, 7 );
        }
        this.waitScene( 2 );
        assertFalse( p.careerMode || p.careerWon );
        final String painted = this.painted();
        assertTrue( painted, painted.contains( "188,71:Choose opponent|" ) );
    }

    @Test
    public void newCareerAndTheMainMenuAndQuitDialogs() throws Exception
    {
        this.toCareerMenu( 999 );
        // UP from the first item wraps to the last one, which asks to start a new career.
        this.press( UP );
        this.press( FIRE );
        this.waitScene( 27 );
        assertTrue( this.painted().contains( ":Start a new career? Your|" ) );
        this.press( LEFT_SOFT );
        this.waitScene( 15 );
        // CLEAR leaves the name entry and goes back to the career menu.
        this.press( CLEAR );
        this.waitScene( 2 );

        synchronized ( this.game )
        {
            // Scene 31 is opened directly to reach the main-menu question.
            this.screen().changeScene( 31 );
        }
        assertTrue( this.painted().contains( ":Return to the main menu?|" ) );
        this.press( LEFT_SOFT );
        this.waitFor( "the main menu", 3000, () -> this.screen() instanceof TitleScene && this.screen().sceneId == 7 );

        this.press( FIRE );
        this.waitScene( 2 );
        synchronized ( this.game )
        {
            this.screen().changeScene( 9 );
        }
        assertTrue( this.painted().contains( ":Quit the game?|" ) );
        // RIGHT_SOFT declines the quit and keeps the game running; LEFT_SOFT below accepts it.
        this.press( RIGHT_SOFT );
        this.waitScene( 2 );
        assertFalse( this.game.isStopped() );
        synchronized ( this.game )
        {
            this.screen().changeScene( 9 );
        }
        this.press( LEFT_SOFT );
        this.waitFor( "the game to end", 2000, () -> this.game.isStopped() );
    }
}
