import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** initGame's reading of MoreGames_Impl / MoreGames_WAP_URI and of Force-Locale. */
public class StartupRulesTest extends GameHarness
{
    /** Starts with the properties: mode, useWapLink, wapUrl, the title's menu items. */
    private String startWith( final String... properties ) throws Exception
    {
        if ( this.game != null )
        {
            this.stop();
        }
        super.start( properties );
        this.game.promoBanner.open( 0 );
        return Peek.field( this.game.promoBanner, "mode" ).get( this.game.promoBanner ) + " " + Game.useWapLink + " "
            + Game.wapUrl + " " + Peek.items();
    }

    @Test
    public void moreGamesModesAndForcedLocale() throws Exception
    {
        // Force-Locale: the prefix picks the language and hides the Language item; an unknown
        // value keeps English and the choice.
        assertEquals( "0 false null [169, 163, 171]", this.startWith( "Force-Locale: pt" ) );
        assertEquals( "-1 Career", this.game.profile.language + " " + this.game.getText( 161 ) );
        assertEquals( "0 false null [169, 171]", this.startWith( "Force-Locale: de-AT" ) );
        assertEquals( 0, this.game.profile.language );
        assertEquals( "0 false null [169, 171]", this.startWith( "Force-Locale: IT" ) );
        assertEquals( 4, this.game.profile.language );

        // MoreGames_Impl (static + URI last: a new start does not clear the link in this JVM).
        final String uri = "MoreGames_WAP_URI: http://localhost/x";
        assertEquals( "0 false null [169, 163, 171]", this.startWith( uri ) );
        assertEquals( "0 false null [169, 163, 171]", this.startWith( "MoreGames_Impl: off", uri ) );
        assertEquals( "0 false null [169, 163, 171]", this.startWith( "MoreGames_Impl: other", uri ) );
        assertEquals( "1 false null [169, 163, 170, 171]", this.startWith( "MoreGames_Impl: WAP", uri ) );
        assertEquals( "2 false null [169, 163, 170, 171]", this.startWith( "MoreGames_Impl: wap" ) );
        assertEquals( "1 false null [169, 163, 170, 171]", this.startWith( "MoreGames_Impl: wapstatic", uri ) );
        assertEquals( "2 false null [169, 163, 170, 171]", this.startWith( "MoreGames_Impl: wapstatic" ) );
        assertEquals( "2 false null [169, 163, 170, 171]", this.startWith( "MoreGames_Impl: static" ) );
        assertEquals( "2 true http://localhost/x [169, 163, 170, 171]", this.startWith( "MoreGames_Impl: static", uri ) );
    }
}
