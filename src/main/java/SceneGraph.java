import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;

/**
 * A fighter actor and its M3G model.
 */
public class SceneGraph implements Runnable
{
    public Group root;

    public BaseScene owner;

    public SceneGraph partner;

    public boolean visible;

    public boolean loading = true;

    public int move;

    public int hits;

    public int pendingHits;

    public boolean inputHeld;

    public boolean guarded;

    private int modelId;

    private final Group source;

    private Fighter fighter;

    public SceneGraph( final int modelId, final Group otherRoot )
    {
        this.modelId = modelId;
        this.source = otherRoot;
    }

    public final void run()
    {
        this.root = ( this.source != null ) ? ( Group ) this.source.duplicate() : new Group();
    }

    public final void reset() {}

    public final void setFighter( final int modelId, final Fighter fighter )
    {
        this.modelId = modelId;
        this.fighter = fighter;
    }

    public final void prepare( final int animation, final boolean visible, final boolean paused )
    {
        this.visible = visible;
    }

    public final void setAnimation( final int id ) {}

    public final void setPaused( final boolean paused ) {}

    public final void start() {}

    public final void triggerShake() {}

    public final void setFacing( final int angle ) {}

    public final void moveTo( final int x, final int z ) {}

    public final void resetPosition() {}

    public final void getPosition( final int[] out ) {}

    public final void getDirection( final int[] out ) { out[ 0 ] = 0x10000; out[ 1 ] = 0; }

    public final void getUp( final int[] out ) { out[ 0 ] = 0x10000; out[ 1 ] = 0; }

    public final int getRadius() { return 0x8000; }

    public final void prepareFrame() {}

    public final void readState( final int[] out ) {}

    public final void render( final Graphics3D g3d, final Camera camera ) {}

    public final void release() {}

    public final void update( final long delta ) {}

    public final int direction() { return 0; }

    public final void press( final byte action, final int lead, final boolean fromInput ) {}

    public final void startMove( final int id ) {}

    public final boolean isCharging() { return false; }

    public final boolean isCharged() { return false; }

    public final boolean isFinished() { return false; }

    public final boolean isAirborne() { return false; }

    public final void triggerAction() {}

    public final void guard() {}

    public final void holdInput() {}

    public final void stepLeft() {}

    public final void stepRight() {}

    public final boolean isHeld() { return false; }

    public final boolean isHeldRight() { return false; }

    public final int getMeter( final int type, final int kind ) { return 0; }

    public final boolean isBlocked() { return false; }

    public final void resetCounters() {}

    public final void advanceFrame() {}

    public final void advance( final int step, final long delta ) {}

    public final void idle( final long delta ) {}
}
