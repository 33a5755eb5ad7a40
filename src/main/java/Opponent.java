/**
 * One opponent of the career, and the matchup of the next fight: the opponent (fighter) and the
 * player (partner), with what the fight is worth.
 */
public class Opponent
{
    /** 1 ladder, 2 bonus or full roster, 4 ranking. */
    public int tier;

    /** The player. */
    public Fighter partner;

    public int modelId;

    /** The opponent. */
    public Fighter fighter;

    public int rank;

    /** Purse, in money. */
    public int reward;

    /** Career points for a win. */
    public int price;

    /** Rounds of the fight. */
    public int length;

    public boolean highlighted;

    private SceneGraph left;

    private SceneGraph right;

    private boolean busy;

    /**
     * The empty matchup.
     */
    public Opponent()
    {
        this.fighter = new Fighter();
        this.partner = new Fighter();
    }

    /**
     * The career's lists give rounds, the stage, the model, whether a champion, wins and odds too;
     * the fight does not use them.
     */
    public Opponent( final int tier, final int rounds, final SceneGraph stage, final Fighter partner, final int modelId, final Object model,
        final Fighter fighter, final int rank, final int reward, final int price, final boolean champion, final int wins, final int odds, final int length )
    {
        this.tier = tier;
        this.partner = partner;
        this.modelId = modelId;
        this.fighter = fighter;
        this.rank = rank;
        this.reward = reward;
        this.price = price;
        this.length = length;
    }

    /**
     * @return whether this opponent ranks above the player
     */
    public final boolean isSelectable()
    {
        return this.rank < Game.current().profile.rankPosition;
    }

    /**
     * @return the right actor showing this fighter, for the preview
     */
    public final SceneGraph buildModel( final BaseScene scene )
    {
        return this.setUp( Game.getRightActor(), scene, this.modelId, this.fighter );
    }

    /**
     * @return the player's actor for this fight, set up on the first call
     */
    public final synchronized SceneGraph leftActor( final BaseScene screen )
    {
        if ( this.left == null )
        {
            this.busy = true;
            this.left = this.setUp( Game.getLeftActor(), screen, 10, this.partner );
            this.busy = false;
        }
        return this.left;
    }

    /**
     * @return the opponent's actor for this fight, set up on the first call
     */
    public final synchronized SceneGraph rightActor( final BaseScene screen )
    {
        if ( this.right == null )
        {
            this.busy = true;
            this.right = this.setUp( Game.getRightActor(), screen, this.modelId, this.fighter );
            this.busy = false;
        }
        return this.right;
    }

    public final boolean isBusy()
    {
        return this.busy;
    }

    private SceneGraph setUp( final SceneGraph actor, final BaseScene owner, final int modelId, final Fighter f )
    {
        actor.owner = owner;
        actor.reset();
        actor.setFighter( modelId, f );
        actor.prepare( 0, true, false );
        actor.start();
        return actor;
    }
}
