/**
 * A boxer: name, title, rank, the five stats and the four colours (0-5) of the model.
 */
public class Fighter
{
    /**
     * Colours are bytes, parsed from the roster line in AudioManager or cast from the profile's
     * int colours in LocaleData.setFighter.
     */
    public String name = "";

    public String title = "";

    public int rank;

    public short power;

    public int speed;

    public short defense;

    public short stamina;

    public short agility;

    public byte colourOne;

    public byte colourTwo;

    public byte colourThree;

    public byte colourFour;

    public final String getName()
    {
        return this.name;
    }

    public final String getTitle()
    {
        return this.title;
    }

    public final int getRank()
    {
        return this.rank;
    }

    /**
     * Copies each field one by one; name and title share the same String objects, which cannot
     * change. AudioManager.fighterAt hands out such copies, so callers can change stats without
     * touching the roster.
     */
    public final Fighter copy()
    {
        final Fighter f = new Fighter();
        f.name = this.name;
        f.title = this.title;
        f.rank = this.rank;
        f.power = this.power;
        f.speed = this.speed;
        f.defense = this.defense;
        f.stamina = this.stamina;
        f.agility = this.agility;
        f.colourOne = this.colourOne;
        f.colourTwo = this.colourTwo;
        f.colourThree = this.colourThree;
        f.colourFour = this.colourFour;
        return f;
    }
}
