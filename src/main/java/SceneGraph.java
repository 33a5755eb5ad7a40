import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;

/**
 * A fighter actor and its M3G model. The actor stands on the X-Z plane (16.16 units) facing its
 * partner and runs its moves: stance, guard, punches, charging, reactions. A move that lasts ends in
 * the stance of the actor's lead; a punch resolves 200 ms after it starts.
 */
public class SceneGraph implements Runnable
{
    public Group root;

    public BaseScene owner;

    public SceneGraph partner;

    public boolean visible;

    public boolean loading = true;

    public int move;

    /** Punches landed, a charged one counting twice. */
    public int hits;

    /** Charges for charged punches and the power punch, refilled one every 1.5 s up to 3. */
    public int pendingHits;

    /** Walk toward the partner while set. */
    public boolean inputHeld;

    public boolean guarded;

    private int modelId;

    private final Group source;

    private Fighter fighter;

    private int animation;

    private boolean paused;

    /** Position and facing (16.16 units and degrees), and the values of the last moveTo/setFacing. */
    private int x, z, facing, homeX, homeZ, homeFacing;

    /** 0 left lead, 1 right lead. */
    private int lead;

    private long moveTime;

    /** Hits the punch under way counts if it lands. */
    private int power;

    /** Landed [0] and thrown [1] punches per type, 6 being the power punch. */
    private final int[][] meters = new int[ 7 ][ 2 ];

    private boolean blocked;

    private boolean held;

    private long heldTime;

    /** Hits taken by this actor shake the owner's camera. */
    private boolean shakes;

    private long refillTime;

    /** Time to the partner's next action. */
    private long aiTime;

    /** Unit vector to the partner, filled by measure. */
    private final int[] unit = new int[ 2 ];

    public SceneGraph( final int modelId, final Group otherRoot )
    {
        this.modelId = modelId;
        this.source = otherRoot;
    }

    public final void run()
    {
        this.root = ( this.source != null ) ? ( Group ) this.source.duplicate() : new Group();
    }

    /**
     * Clears the fight state: stance in the left lead, no hits, full charges.
     */
    public final void reset()
    {
        this.lead = 0;
        this.guarded = false;
        this.inputHeld = false;
        this.held = false;
        this.shakes = false;
        this.pendingHits = 3;
        this.refillTime = 0;
        this.aiTime = 0;
        this.resetCounters();
        this.advanceFrame();
    }

    public final void setFighter( final int modelId, final Fighter fighter )
    {
        this.modelId = modelId;
        this.fighter = fighter;
    }

    public final void prepare( final int animation, final boolean visible, final boolean paused )
    {
        this.animation = animation;
        this.visible = visible;
        this.paused = paused;
    }

    public final void setAnimation( final int id )
    {
        this.animation = id;
    }

    public final void setPaused( final boolean paused )
    {
        this.paused = paused;
    }

    /** Back to stance at time 0. */
    public final void start()
    {
        this.advanceFrame();
    }

    public final void triggerShake()
    {
        this.shakes = true;
    }

    public final void setFacing( final int angle )
    {
        this.facing = this.homeFacing = angle;
    }

    public final void moveTo( final int x, final int z )
    {
        this.x = this.homeX = x;
        this.z = this.homeZ = z;
    }

    public final void resetPosition()
    {
        this.x = this.homeX;
        this.z = this.homeZ;
        this.facing = this.homeFacing;
    }

    public final void getPosition( final int[] out )
    {
        out[ 0 ] = this.x;
        out[ 1 ] = this.z;
    }

    /** The vector to the partner. */
    public final void getDirection( final int[] out )
    {
        out[ 0 ] = this.partner.x - this.x;
        out[ 1 ] = this.partner.z - this.z;
    }

    /** The unit vector to the partner. */
    public final void getUp( final int[] out )
    {
        this.measure();
        out[ 0 ] = this.unit[ 0 ];
        out[ 1 ] = this.unit[ 1 ];
    }

    public final int getRadius()
    {
        return 0x8000;
    }

    /** Copies position and facing to the root. */
    public final void prepareFrame()
    {
        this.root.setTranslation( this.x / 65536.0F, 0.0F, this.z / 65536.0F );
        this.root.setOrientation( this.facing / 65536.0F, 0.0F, 1.0F, 0.0F );
    }

    public final void readState( final int[] out )
    {
        out[ 0 ] = this.move;
        out[ 1 ] = ( int ) this.moveTime;
    }

    /**
     * Draws the root as it is posed (by prepareFrame, or by the caller just before). A root in a world
     * is drawn with the world; the M3G stand-in draws no geometry, so nothing more is done here.
     */
    public final void render( final Graphics3D g3d, final Camera camera )
    {
    }

    /** Takes the root out of its world, so that the next screen can add it again. */
    public final void release()
    {
        final Node parent = this.root.getParent();
        if ( parent != null )
        {
            ( ( Group ) parent ).removeChild( this.root );
        }
    }

    public final void update( final long delta )
    {
        if ( this.paused )
        {
            return;
        }
        if ( this.pendingHits < 3 && ( this.refillTime += delta ) >= 1500 )
        {
            this.pendingHits++;
            this.refillTime = 0;
        }
        // A clinch wears off after 2 s, or at once by breaking free
        if ( this.held && ( ( this.heldTime -= delta ) <= 0 || this.move == 59 ) )
        {
            this.held = false;
        }
        final long before = this.moveTime;
        this.moveTime += delta;
        final int length;
        if ( ( this.move >= 10 && this.move <= 15 ) || this.move == 29 )
        {
            if ( before < 200 && this.moveTime >= 200 )
            {
                this.resolve();
            }
            length = 400;
        }
        else if ( this.move == 53 || this.move == 59 || this.move == 60 )
        {
            length = 300;
        }
        else if ( this.move == 55 )
        {
            length = 900;
        }
        else if ( this.move == 62 )
        {
            length = 800;
        }
        else
        {
            length = 0;
            if ( ( this.move == 40 || this.move == 42 ) && this.moveTime >= 500 && this.pendingHits > 0 )
            {
                this.move++;
            }
            else if ( this.move <= 3 )
            {
                this.move = this.lead + ( this.guarded ? 2 : 0 );
                if ( this.inputHeld )
                {
                    this.walk( delta );
                }
            }
        }
        if ( length > 0 && this.moveTime >= length )
        {
            this.advanceFrame();
        }
    }

    /** @return the lead: 0 left, 1 right */
    public final int direction()
    {
        return this.lead;
    }

    /**
     * From stance or charging: 0/1 start charging the left/right hand, 6-9 jab, hook, cross,
     * uppercut, 12 clinch grab, 13 clinch punch (only while the partner is held). A hook from a
     * charged left or an uppercut from a charged right uses one charge and counts twice.
     */
    public final void press( final byte action, final int lead, final boolean fromInput )
    {
        if ( ( this.move > 3 && !this.isCharging() ) || ( action == 13 && !this.partner.held ) )
        {
            return;
        }
        this.lead = lead;
        if ( action <= 1 )
        {
            this.startMove( action == 0 ? 42 : 40 );
            return;
        }
        final boolean charged = ( action == 7 && this.move == 43 ) || ( action == 9 && this.move == 41 );
        this.startMove( action < 12 ? action + 4 : action + 2 );
        if ( charged )
        {
            this.pendingHits--;
            this.power = 2;
        }
    }

    public final void startMove( final int id )
    {
        this.move = id;
        this.moveTime = 0;
        this.power = 1;
    }

    public final boolean isCharging()
    {
        return this.move >= 40 && this.move <= 43;
    }

    public final boolean isCharged()
    {
        return this.move == 41 || this.move == 43;
    }

    /** A charge held this long lets go by itself. */
    public final boolean isFinished()
    {
        return this.isCharging() && this.moveTime >= 1500;
    }

    public final boolean isAirborne()
    {
        return this.move == 55;
    }

    /** The power punch: from stance, uses one charge. */
    public final void triggerAction()
    {
        if ( this.move <= 3 && this.pendingHits > 0 )
        {
            this.pendingHits--;
            this.startMove( 29 );
        }
    }

    public final void guard()
    {
        this.guarded = true;
    }

    public final void holdInput()
    {
        this.inputHeld = true;
    }

    public final void stepLeft()
    {
        this.step( 0, 0x8000 );
    }

    public final void stepRight()
    {
        this.step( 1, -0x8000 );
    }

    public final boolean isHeld()
    {
        return this.held;
    }

    public final boolean isHeldRight()
    {
        return this.held && this.lead == 1;
    }

    /** @return punches of the type landed (kind 0) or thrown (kind 1) */
    public final int getMeter( final int type, final int kind )
    {
        return this.meters[ type ][ kind ];
    }

    /** @return whether the last punch that reached the partner was blocked */
    public final boolean isBlocked()
    {
        return this.blocked;
    }

    public final void resetCounters()
    {
        this.hits = 0;
        this.blocked = false;
        for ( int i = 0; i < 7; i++ )
        {
            this.meters[ i ][ 0 ] = 0;
            this.meters[ i ][ 1 ] = 0;
        }
    }

    /** Ends the move: back to stance in the lead. */
    public final void advanceFrame()
    {
        this.startMove( this.lead + ( this.guarded ? 2 : 0 ) );
    }

    /**
     * The tutorial partner: walks into reach, then in steps 4-6 throws a jab every 1.5 s, in steps
     * 11-16 a punch of type step - 11, in step 17 a power punch; in the other steps it stands.
     */
    public final void advance( final int step, final long delta )
    {
        this.inputHeld = true;
        this.aiTime -= delta;
        if ( this.move > 3 || this.aiTime > 0 || this.measure() > this.reach() )
        {
            return;
        }
        this.aiTime = 1500;
        if ( step >= 4 && step <= 6 )
        {
            this.startMove( 10 );
        }
        else if ( step >= 11 && step <= 16 )
        {
            this.startMove( step - 1 );
        }
        else if ( step == 17 )
        {
            this.triggerAction();
        }
    }

    /**
     * Free sparring and the fight opponent: walks into reach, and every 0.8-1.6 s guards or, in
     * reach, throws a jab, hook, cross or uppercut at random.
     */
    public final void idle( final long delta )
    {
        this.inputHeld = true;
        this.aiTime -= delta;
        if ( this.move > 3 || this.aiTime > 0 )
        {
            return;
        }
        this.aiTime = 800 + Game.random.nextInt( 800 );
        final int choice = Game.random.nextInt( 5 );
        this.guarded = choice == 4;
        if ( !this.guarded && this.measure() <= this.reach() )
        {
            this.press( ( byte ) ( 6 + choice ), this.lead, false );
        }
    }

    /** @return the distance to the partner, after filling unit with the way to it */
    private int measure()
    {
        final int dx = this.partner.x - this.x;
        final int dz = this.partner.z - this.z;
        final int d = ColorUtil.sqrt( ColorUtil.mul( dx, dx ) + ColorUtil.mul( dz, dz ) );
        this.unit[ 0 ] = ( int ) ( ( ( long ) dx << 16 ) / d );
        this.unit[ 1 ] = ( int ) ( ( ( long ) dz << 16 ) / d );
        return d;
    }

    /** @return the reach of a punch: both radii and half a unit */
    private int reach()
    {
        return this.getRadius() + this.partner.getRadius() + 0x8000;
    }

    /** Walks 4 units a second toward the partner, up to a quarter unit inside reach. */
    private void walk( final long delta )
    {
        int room = this.measure() - this.reach() + 0x4000;
        final int stride = ( int ) ( delta * 0x40000 / 1000 );
        if ( room > 0 )
        {
            if ( room > stride )
            {
                room = stride;
            }
            this.x += ColorUtil.mul( room, this.unit[ 0 ] );
            this.z += ColorUtil.mul( room, this.unit[ 1 ] );
        }
    }

    /** Side-steps half a unit to the left (side > 0) or right of the way to the partner. */
    private void step( final int lead, final int side )
    {
        if ( this.held )
        {
            return;
        }
        this.lead = lead;
        this.measure();
        this.x += ColorUtil.mul( side, this.unit[ 1 ] );
        this.z -= ColorUtil.mul( side, this.unit[ 0 ] );
    }

    /**
     * Resolves the punch under way: out of reach it misses; a guarding partner blocks it unless it is
     * the power punch; else it lands, and a clinch grab holds the partner.
     */
    private void resolve()
    {
        final SceneGraph target = this.partner;
        final int type = ( this.move == 29 ) ? 6 : this.move - 10;
        this.meters[ type ][ 1 ]++;
        if ( this.measure() > this.reach() )
        {
            return;
        }
        if ( type != 6 && ( target.move == 2 || target.move == 3 ) )
        {
            this.blocked = true;
            target.startMove( 60 );
            return;
        }
        this.blocked = false;
        this.meters[ type ][ 0 ]++;
        this.hits += this.power;
        target.startMove( type == 6 ? 55 : 53 );
        if ( type == 4 )
        {
            target.held = true;
            target.heldTime = 2000;
        }
        this.owner.placeCursor( target.x, 0x60000, target.z );
        if ( target.shakes )
        {
            this.owner.triggerShake();
        }
        Game.effectManager.play( 1056 + type );
    }
}
