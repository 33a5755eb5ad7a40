import javax.microedition.lcdui.Graphics;

/**
 * A game font. Its resource is one line "face style size colour": the device font to draw with
 * (javax.microedition.lcdui.Font constants) and its colour as six hex digits. Letters are drawn
 * one by one, gap pixels apart; a shadow font, when set, draws each letter first 1 px down and right.
 */
public class Font
{
    /** Height of a line in pixels. */
    public int height;

    /** Letter spacing in pixels. */
    public int gap;

    /** Drawn under the text, 1 px down and right, or null. */
    public Font shadow;

    private javax.microedition.lcdui.Font face;

    private int colour;

    /** When set, all digits take the width of the widest digit, so numbers line up. */
    private boolean fixedDigits;

    private int digitWidth;

    public static final Font load( final ResourceLoader loader, final int id, final int gap )
    {
        return loadWithOption( loader, id, gap, false );
    }

    public static final Font loadWithOption( final ResourceLoader loader, final int id, final int gap, final boolean fixedDigits )
    {
        final String[] values = ResourceLoader.split( ResourceLoader.readLines( loader.getString( id ) )[ 0 ], ' ' );
        final Font font = new Font();
        font.face = javax.microedition.lcdui.Font.getFont( Integer.parseInt( values[ 0 ] ), Integer.parseInt( values[ 1 ] ), Integer.parseInt( values[ 2 ] ) );
        font.colour = Integer.parseInt( values[ 3 ], 16 );
        font.gap = gap;
        font.height = font.face.getHeight();
        font.fixedDigits = fixedDigits;
        for ( char c = '0'; c <= '9'; c++ )
        {
            font.digitWidth = Math.max( font.digitWidth, font.face.charWidth( c ) );
        }
        return font;
    }

    public final int charWidth( final char c )
    {
        if ( this.fixedDigits && c >= '0' && c <= '9' )
        {
            return this.digitWidth;
        }
        return this.face.charWidth( c );
    }

    /**
     * @return the width of len chars from off, up to the first '\0'
     */
    public final int measure( final char[] b, final int off, final int len )
    {
        int width = 0;
        for ( int i = off; i < off + len && b[ i ] != '\0'; i++ )
        {
            width += this.charWidth( b[ i ] ) + this.gap;
        }
        return width;
    }

    public final int stringWidth( final String s )
    {
        return this.measure( s.toCharArray(), 0, s.length() );
    }

    public final void drawString( final Graphics g, final String s, final int x, final int y, final int anchor )
    {
        this.drawChars( g, s.toCharArray(), 0, s.length(), x, y, anchor );
    }

    public final void drawChar( final Graphics g, final char c, final int x, final int y, final int anchor )
    {
        this.drawChars( g, new char[]{ c }, 0, 1, x, y, anchor );
    }

    /**
     * Draws len chars from off, stopping at '\0'. The anchor is a Graphics anchor; VCENTER is
     * allowed too.
     */
    public final void drawChars( final Graphics g, final char[] b, final int off, final int len, final int x, final int y, final int anchor )
    {
        int posX = x;
        int posY = y;
        if ( ( anchor & Graphics.HCENTER ) != 0 )
        {
            posX -= this.measure( b, off, len ) >> 1;
        }
        else if ( ( anchor & Graphics.RIGHT ) != 0 )
        {
            posX -= this.measure( b, off, len );
        }
        if ( ( anchor & Graphics.VCENTER ) != 0 )
        {
            posY -= this.height >> 1;
        }
        else if ( ( anchor & Graphics.BOTTOM ) != 0 )
        {
            posY -= this.height;
        }
        else if ( ( anchor & Graphics.BASELINE ) != 0 )
        {
            posY -= this.face.getBaselinePosition();
        }
        // The shadow's letters sit under this font's letters, whatever the shadow's own spacing.
        if ( this.shadow != null )
        {
            g.setFont( this.shadow.face );
            g.setColor( this.shadow.colour );
            this.drawLetters( g, b, off, len, posX + 1, posY + 1 );
        }
        g.setFont( this.face );
        g.setColor( this.colour );
        this.drawLetters( g, b, off, len, posX, posY );
    }

    private void drawLetters( final Graphics g, final char[] b, final int off, final int len, int x, final int y )
    {
        for ( int i = off; i < off + len && b[ i ] != '\0'; i++ )
        {
            g.drawChar( b[ i ], x, y, Graphics.TOP | Graphics.LEFT );
            x += this.charWidth( b[ i ] ) + this.gap;
        }
    }
}
