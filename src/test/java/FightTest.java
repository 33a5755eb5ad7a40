/*
 * Drives a career fight from start to result and checks what it leaves in the profile. startFight
 * gives the stored player fixed stats, turns on career mode and presses FIRE twice, from the main
 * menu to the career menu (scene 2) and then into the fight. Each test then plays the fight by
 * keys, or sets actor hits and the clock directly, and reads the fight's private won, knockout and
 * clock fields through Peek. Direct writes to actors and the clock are made while holding the
 * game's lock.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The fight from the career menu, its result in the profile, and its rules. */
public class FightTest extends GameHarness
{
    /**
     * Opens the career with a stored player of the given stats who has chosen the first opponent,
     * and starts the fight through the menu's Fight item.
     */
    private MenuScene startFight( final int power, final int stamina ) throws Exception
    {
        this.startToMainMenu();
        final LocaleData p = this.game.profile;
        // Only the first argument (power) and the fourth (stamina) vary between tests; the other
        // arguments stay the same in each test.
        p.applyAll( power, 50, 50, stamina, 50, 0, 0, 0, 0, 999 );
        "Tester".getChars( 0, 6, p.nameChars, 0 );
        // nameLength must match the six characters copied just above.
        p.nameLength = 6;
        p.refresh();
        // Career mode makes the first FIRE from the main menu lead to the career menu instead of
        // elsewhere.
        p.careerMode = true;
        this.press( FIRE );
        this.waitFor( "career menu", 20000, () -> this.screen() instanceof GameScene && this.screen().ready && this.screen().sceneId == 2 );
        // The career menu's first item is Fight, so one more FIRE starts it.
        this.press( FIRE );
        this.waitFor( "the fight", 20000, () -> this.screen() instanceof MenuScene && this.screen().ready );
        return ( MenuScene ) this.screen();
    }

    @Test
    public void aWonFightPaysAndOpensTraining() throws Exception
    {
        final MenuScene fight = this.startFight( 100, 100 );
        final Opponent matchup = this.game.matchup;
        // Rank is kept because the win may only improve it, as the min check below expects.
        final int rankBefore = this.game.profile.rankPosition;
        // Walk in and jab until the opponent goes down.
        this.game.keyPressed( RIGHT );
        this.waitFor( "the knockout", 40000, () -> {
            // Character '3' (key code 51) is pressed again on each poll, so jabs keep coming while
            // RIGHT is held.
            this.press( '3' );
            return fight.sceneId == 2;
        } );
        this.game.keyReleased( RIGHT );
        assertTrue( ( Boolean ) Peek.field( fight, "won" ).get( fight ) );
        // Gives the result screen time before FIRE, so the press reaches it.
        Thread.sleep( 600 );
        this.press( FIRE );
        this.waitFor( "training points", 20000, () -> this.screen() instanceof GameScene && this.screen().ready && this.screen().sceneId == 7 );
        final LocaleData p = this.game.profile;
        assertEquals( 1, p.wins );
        assertEquals( 1, p.koCount );
        // The profile is expected to start at zero money, so after one win the money equals the
        // opponent's reward.
        assertEquals( matchup.reward, p.money );
        assertEquals( matchup.price, p.careerPoints );
        assertTrue( p.careerWon && p.canTrain );
        // A smaller position is better: for example, 20 before and an opponent ranked 15 gives 15,
        // while 10 before stays 10.
        assertEquals( Math.min( rankBefore, matchup.rank ), p.rankPosition );
        // The second column must be at least the first, so counting landed jabs can never exceed
        // it.
        assertTrue( "landed jabs are counted", p.statTable[ 0 ][ 0 ] > 0 && p.statTable[ 0 ][ 1 ] >= p.statTable[ 0 ][ 0 ] );
    }

    @Test
    public void aLostFightCountsAndOpensTheCareerMenu() throws Exception
    {
        final MenuScene fight = this.startFight( 10, 1 );
        // The opponent comes in and lands one punch: 10 energy.
        this.waitFor( "the knockout", 40000, () -> fight.sceneId == 2 );
        assertFalse( ( Boolean ) Peek.field( fight, "won" ).get( fight ) );
        Thread.sleep( 600 );
        this.press( FIRE );
        this.waitFor( "career menu", 20000, () -> this.screen() instanceof GameScene && this.screen().ready && this.screen().sceneId == 2 );
        final LocaleData p = this.game.profile;
        assertEquals( 0, p.wins );
        assertEquals( 1, p.losses );
        assertEquals( 0, p.money );
        // A loss also clears careerMode, so the career is left, not only training.
        assertFalse( p.careerWon || p.canTrain || p.careerMode );
    }

    @Test
    public void energyKnockdownAndDecisionOnTime() throws Exception
    {
        final MenuScene fight = this.startFight( 20, 30 );
        final SceneGraph player = Game.getLeftActor();
        final SceneGraph opponent = Game.getRightActor();
        final Fighter rival = this.game.matchup.fighter;
        synchronized ( this.game )
        {
            // One punch short of 300 energy: the player stays up.
            opponent.hits = ( 300 - 1 ) / rival.power;
        }
        Thread.sleep( 200 );
        assertEquals( 0, fight.sceneId );
        synchronized ( this.game )
        {
            // With power 25 this gives 300/25+1 = 13 hits, or 325, which passes 300 whatever the
            // remainder.
            opponent.hits = 300 / rival.power + 1;
        }
        this.waitFor( "the knockdown", 2000, () -> fight.sceneId != 0 );
        // The knockdown puts the player actor into move 55.
        assertEquals( 55, player.move );
        assertTrue( ( Boolean ) Peek.field( fight, "knockout" ).get( fight ) );
        assertFalse( ( Boolean ) Peek.field( fight, "won" ).get( fight ) );

        // On time, the energy left decides.
        synchronized ( this.game )
        {
            fight.changeScene( 0 );
            // The player's power is 20, so hits times 20 stays just below 10 × rival stamina. For
            // example, stamina 40 gives 399/20 = 19 hits, or 380 against 400, leaving the rival
            // less energy than the player.
            player.hits = ( 10 * rival.stamina - 1 ) / 20;
            // A clock of 1 runs out at once, so the next frame makes the decision on time.
            Peek.field( fight, "clock" ).set( fight, 1L );
        }
        this.waitFor( "the decision", 2000, () -> fight.sceneId == 2 );
        assertTrue( ( Boolean ) Peek.field( fight, "won" ).get( fight ) );
        assertFalse( ( Boolean ) Peek.field( fight, "knockout" ).get( fight ) );
    }

    @Test
    public void givingUpIsALoss() throws Exception
    {
        final MenuScene fight = this.startFight( 50, 50 );
        this.press( RIGHT_SOFT );
        this.waitFor( "the in-game menu", 2000, () -> this.game.promoBanner.active );
        // The menu takes keys only 200 ms after it opens.
        Thread.sleep( 300 );
        // Moves to the second menu item, which here gives up the fight.
        this.press( DOWN );
        this.press( FIRE );
        this.waitFor( "the result", 2000, () -> fight.sceneId == 2 );
        assertFalse( ( Boolean ) Peek.field( fight, "won" ).get( fight ) );
        final String page = Peek.painted();
        // Giving up is shown as a loss with its reason, and not as a points decision.
        assertTrue( page, page.contains( "You lose" ) && page.contains( "Give up" ) && !page.contains( "on points" ) );
    }
}
