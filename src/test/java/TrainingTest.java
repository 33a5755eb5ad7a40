/*
 * Opens Training from the main menu and checks two things: the scripted tutorial, played step by
 * step with real key presses, and the fighter actors' rules. For the rules, the test calls press,
 * moveTo and update on the actors itself in fixed 20 ms frames, so durations such as a hold's 2 s
 * or a charge's 500 ms are counted in exact frames. The screen's private fields (sequenceIndex,
 * inSequence, shakeTime, cursorSprite) are read by reflection through Peek.field.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The training tutorial, and the rules of the fighter actor it drives. */
public class TrainingTest extends GameHarness
{
    /**
     * The left actor is the player's fighter and the right one is the partner, both taken once the
     * Training page is ready.
     */
    private SceneGraph me, other;

    /** Opens Training from the main menu and waits for its first page. */
    private void openTraining() throws Exception
    {
        this.startToMainMenu();
        this.press( DOWN );
        this.press( FIRE );
        // The second main-menu entry, reached by one DOWN, opens the CareerScreen; page 0 of that
        // screen is the tutorial's first page.
        this.waitFor( "training", 8000, () -> this.screen() instanceof CareerScreen && this.screen().ready && this.screen().sceneId == 0 );
        this.me = Game.getLeftActor();
        this.other = Game.getRightActor();
    }

    private Object field( final Object o, final String name ) throws Exception
    {
        return Peek.field( o, name ).get( o );
    }

    private int step() throws Exception
    {
        // The index of the tutorial step in progress; the step loop compares it with its counter
        // to know when a step is done.
        return ( Integer ) this.field( this.screen(), "sequenceIndex" );
    }

    /** Runs both actors for ms in 20 ms frames (page 0 of Training does not run them). */
    private void run( final int ms )
    {
        // Rounds up to whole frames: run(400) gives 20 frames, and run(30) gives 2 (t = 0 and 20).
        for ( int t = 0; t < ms; t += 20 )
        {
            this.me.update( 20 );
            this.other.update( 20 );
        }
    }

    @Test
    public void tutorialIsPlayedWithTheKeysItsStepsNameThenSparsAndQuitsToTheMainMenu() throws Exception
    {
        this.openTraining();
        // '5' leaves page 0 for scene 4, where the steps start at index 0.
        this.press( '5' );
        this.waitFor( "the steps", 2000, () -> this.screen().sceneId == 4 && this.step() == 0 );
        this.hold( RIGHT, 600 );
        for ( int i = 0; i < 20; i++ )
        {
            // Each step gets 6 s of wall time before the assertion fails.
            final long end = System.currentTimeMillis() + 6000;
            // Repeats the step's input until sequenceIndex moves past i.
            while ( this.step() == i )
            {
                assertTrue( "step " + i + " not done", System.currentTimeMillis() < end );
                if ( i > 10 && i < 17 )
                {
                    // Left held (pressed again, as a press can be missed) blocks the partner's punches
                    this.game.keyPressed( LEFT );
                }
                else if ( this.me.move > 3 )
                {
                    // Keys wait for the stance, as a player would
                }
                else if ( i == 2 )
                {
                    // The right lead charges the right hand: an uppercut
                    this.press( DOWN );
                    this.hold( '5', 800 );
                }
                else if ( i == 4 || i == 5 )
                {
                    this.hold( LEFT, 300 );
                }
                else if ( i == 6 )
                {
                    this.press( LEFT );
                }
                else if ( i != 17 )
                {
                    // Step i takes the i-th character of the string: step 0 is '3', step 3 is '9'
                    // and step 18 is '*'. The 'x' places are steps the branches above handle, and
                    // step 17 is sent nothing, so the loop only waits for it.
                    this.press( "35x9xxx19##xxxxxxx*0".charAt( i ) );
                }
                // One 20 ms frame between tries, so a step is not flooded with presses.
                Thread.sleep( 20 );
            }
            if ( i == 16 )
            {
                // LEFT has stayed down through the blocking steps 11 to 16 and is let go only once
                // step 16 is done.
                this.game.keyReleased( LEFT );
            }
        }
        // inSequence turns false once the scripted steps are over and sparring begins.
        this.waitFor( "the steps to end", 1000, () -> !( Boolean ) this.field( this.screen(), "inSequence" ) );
        assertEquals( 99, this.game.cachedLine );
        // Free sparring: the partner punches on its own
        this.waitFor( "a punch in sparring", 4000, () -> this.other.getMeter( 0, 1 ) + this.other.getMeter( 1, 1 ) + this.other.getMeter( 2, 1 ) + this.other.getMeter( 3, 1 ) > 0 );

        // A display resized too short for the 3D view fails that paint, which still lets go of the 3D target.
        Peek.paintShort( this.screen() );

        // RIGHT_SOFT opens the in-game menu; DOWN then FIRE picks its second entry, which leads
        // back to the main menu.
        this.press( RIGHT_SOFT );
        this.waitFor( "the menu", 1000, () -> this.game.promoBanner.active );
        Thread.sleep( 300 );
        this.press( DOWN );
        this.press( FIRE );
        this.waitFor( "the main menu", 5000, () -> this.screen() instanceof TitleScene && this.screen().ready && this.screen().sceneId == 7 );
        // Leaving the screen detaches both actors' root nodes from the world.
        assertNull( "the models left the world", this.me.root.getParent() );
        assertNull( this.other.root.getParent() );
    }

    private int shakeTime() throws Exception
    {
        return ( Integer ) this.field( this.screen(), "shakeTime" );
    }

    @Test
    public void punchesMissOutOfReachLandOrAreBlockedAndTheGrabHoldsThePartner() throws Exception
    {
        this.openTraining();
        // Read as 16.16 fixed point, 0x19000 is 1.5625 and 0x17000 is 1.4375, which matches the
        // cursor's x of about 1.44 checked below.
        this.me.moveTo( 0, 0 );
        this.other.moveTo( 0x19000, 0 );
        this.me.press( ( byte ) 6, 0, true );
        this.run( 400 );
        // As this test uses it, the second getMeter argument is 1 for punches thrown and 0 for
        // punches landed; move 6 counts under meter 0, move 8 under 2, move 9 under 3 and move 13
        // under 5.
        assertEquals( "out of reach (1.5) the jab is thrown", 1, this.me.getMeter( 0, 1 ) );
        assertEquals( 0, this.me.getMeter( 0, 0 ) );
        assertEquals( 0, this.other.move );

        // In reach it lands: hit reaction, the cursor on the partner, the camera shakes
        this.other.moveTo( 0x17000, 0 );
        this.me.press( ( byte ) 8, 0, true );
        this.run( 200 );
        assertEquals( 53, this.other.move );
        assertEquals( 1, this.me.getMeter( 2, 0 ) );
        assertEquals( 1, this.me.hits );
        assertTrue( "hits taken by the partner shake the camera", this.shakeTime() > 0 );
        final float[] at = new float[ 3 ];
        ( ( javax.microedition.m3g.Node ) this.field( this.screen(), "cursorSprite" ) ).getTranslation( at );
        assertEquals( 1.44F, at[ 0 ], 0.26F );
        this.run( 400 );
        // run() updates only the actors, so the screen's shakeTime runs down in real time and is
        // waited for.
        this.waitFor( "the shake to end", 1000, () -> this.shakeTime() <= 0 );
        this.other.press( ( byte ) 6, 0, false );
        this.run( 600 );
        assertEquals( 1, this.other.hits );
        assertTrue( "the player's hits do not shake", this.shakeTime() <= 0 );

        // The clinch punch needs a hold; the grab holds, the held partner cannot step; it wears off
        this.me.press( ( byte ) 13, 0, true );
        // Move 0: without a hold the clinch punch does not start.
        assertEquals( 0, this.me.move );
        this.me.press( ( byte ) 12, 0, true );
        this.run( 400 );
        assertTrue( this.other.isHeld() );
        this.other.stepLeft();
        final int[] p = new int[ 2 ];
        this.other.getPosition( p );
        assertEquals( 0, p[ 1 ] );
        this.me.press( ( byte ) 13, 0, true );
        this.run( 400 );
        assertEquals( 1, this.me.getMeter( 5, 0 ) );
        // The grab began about 2.2 s ago (400 + 400 + 1400 ms), past the hold's 2 s.
        this.run( 1400 );
        assertFalse( "a hold lasts 2 s", this.other.isHeld() );
        this.me.press( ( byte ) 12, 0, true );
        this.run( 400 );
        // Move 59 frees the partner within one frame.
        this.other.startMove( 59 );
        this.run( 20 );
        assertFalse( "broken free", this.other.isHeld() );

        // The power punch goes through a guard and knocks the partner down for 900 ms
        this.run( 300 );
        this.other.guard();
        // One pending charge is what lets triggerAction throw the power punch.
        this.me.pendingHits = 1;
        this.me.triggerAction();
        this.run( 200 );
        assertTrue( this.other.isAirborne() );
        // After 200 + 860 = 1060 ms the partner is still down; one more frame, at 1080 ms, puts it
        // back in guard.
        this.run( 860 );
        assertTrue( this.other.isAirborne() );
        this.run( 20 );
        assertEquals( "back to guard", 2, this.other.move );
        // The power punch used up the only charge, so this call leaves move at 0.
        this.me.triggerAction();
        assertEquals( "no charge, no power punch", 0, this.me.move );

        // A guard blocks the others: block reaction, then guard again
        this.me.press( ( byte ) 9, 0, true );
        this.run( 200 );
        assertEquals( 60, this.other.move );
        assertTrue( this.me.isBlocked() );
        assertEquals( 0, this.me.getMeter( 3, 0 ) );
        this.run( 300 );
        assertEquals( 2, this.other.move );

        // Clears the blocked flag along with the hit and meter counts, so their sum checked below
        // is 0.
        this.me.resetCounters();
        assertFalse( this.me.isBlocked() );
        assertEquals( 0, this.me.hits + this.me.getMeter( 2, 0 ) + this.me.getMeter( 0, 1 ) + this.me.getMeter( 5, 0 ) );
    }

    @Test
    public void chargingNeedsAChargeAndAChargedPunchUsesItAndHitsTwice() throws Exception
    {
        this.openTraining();
        this.me.moveTo( 0, 0 );
        this.other.moveTo( 0x14000, 0 );
        this.me.press( ( byte ) 0, 0, true );
        // Move 42 is charging; at 480 ms it is still not charged, and at 500 ms it turns into move
        // 43.
        assertEquals( 42, this.me.move );
        this.run( 480 );
        assertFalse( this.me.isCharged() );
        this.run( 20 );
        assertEquals( "the left hand charged", 43, this.me.move );
        this.me.press( ( byte ) 7, 0, true );
        assertEquals( 11, this.me.move );
        // The hook takes the stored charge, which raises pendingHits to 2, and lands as two hits.
        assertEquals( 2, this.me.pendingHits );
        this.run( 200 );
        assertEquals( "a charged hook counts twice", 2, this.me.hits );
        // 200 + 1280 = 1480 ms after the hook there are still 2 charges; the frame at 1500 ms adds
        // a third.
        this.run( 1280 );
        assertEquals( 2, this.me.pendingHits );
        this.run( 20 );
        assertEquals( "a charge back after 1.5 s", 3, this.me.pendingHits );

        this.me.pendingHits = 0;
        this.me.press( ( byte ) 1, 1, true );
        this.run( 600 );
        // With no charge, a charge attempt held 600 ms ends in move 40, not in a charged move.
        assertEquals( "no charge left: not charged", 40, this.me.move );
        this.me.press( ( byte ) 9, 1, true );
        this.run( 400 );
        assertEquals( 3, this.me.hits );
        assertEquals( 0, this.me.pendingHits );
        this.me.pendingHits = 1;
        this.me.press( ( byte ) 1, 1, true );
        // With one charge, the charge held 1480 ms is move 41 and not finished; the frame at 1500
        // ms finishes it.
        this.run( 1480 );
        assertEquals( 41, this.me.move );
        assertFalse( this.me.isFinished() );
        this.run( 20 );
        assertTrue( "a charge held 1.5 s lets go", this.me.isFinished() );
    }
}
