import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/** Test helpers: private fields, the text one paint draws, the display's pixels, and a screen that records its calls. */
class Peek
{
    static Field field( final Object o, final String name ) throws Exception
    {
        final Field f = o.getClass().getDeclaredField( name );
        f.setAccessible( true );
        return f;
    }

    /** The in-game menu's items (text ids). */
    static String items() throws Exception
    {
        return Arrays.toString( ( int[] ) field( Game.current().promoBanner, "items" ).get( Game.current().promoBanner ) );
    }

    /** The characters one paint of the game draws (shadowed fonts draw each text twice). */
    static String painted()
    {
        final StringBuilder text = new StringBuilder();
        final Graphics2D g = new BufferedImage( 352, 416, 1 ).createGraphics();
        g.setClip( 0, 0, 352, 416 );
        Game.current().paint( new J2SEDisplayGraphics( g, null )
        {
            public void drawChar( final char c, final int x, final int y, final int anchor )
            {
                text.append( c );
            }
        } );
        return text.toString();
    }

    /** The pixels of the last image that MicroEmulator's headless display painted. */
    static int[] shown() throws Exception
    {
        final Object display = DeviceFactory.getDevice().getDeviceDisplay();
        final EmulatorContext context = ( EmulatorContext ) field( display, "context" ).get( display );
        final BufferedImage shown = ( BufferedImage ) ( ( J2SEMutableImage ) context.getDisplayComponent().getDisplayImage() ).getImage();
        return shown.getRGB( 0, 0, 352, 416, null, 0, 352 );
    }

    /** Paints the screen once on a display resized 20 px high (the emulator's Resize), resizes it back, then binds the 3D target: that throws while it is still bound. */
    static void paintShort( final BaseScene screen )
    {
        final J2SEDeviceDisplay display = ( J2SEDeviceDisplay ) DeviceFactory.getDevice().getDeviceDisplay();
        final Graphics g = Image.createImage( 352, 416 ).getGraphics();
        synchronized ( Game.current() )
        {
            display.setDisplayRectangle( new Rectangle( 0, 0, 352, 20 ) );
            MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
            screen.paintScene( g );
            display.setDisplayRectangle( new Rectangle( 0, 0, 352, 416 ) );
            MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
            Graphics3D.getInstance().bindTarget( g );
            Graphics3D.getInstance().releaseTarget();
        }
    }

    /** A ready screen that records the keys it is given, the scene asked for and a pause. */
    static class Stub extends BaseScene
    {
        volatile int keys, soft, asked = -1;

        volatile boolean paused;

        Stub()
        {
            this.ready = true;
        }

        public void enter()
        {
        }

        public void exit()
        {
        }

        public void onPause()
        {
            this.paused = true;
        }

        public void update( final long delta )
        {
        }

        public void paintScene( final Graphics g )
        {
        }

        public void handleKey( final int keys, final int soft )
        {
            this.keys |= keys;
            this.soft |= soft;
        }

        public void changeScene( final int scene )
        {
            this.asked = scene;
        }
    }
}
