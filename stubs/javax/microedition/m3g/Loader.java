/*
 * Stand-in for JSR 184 (M3G) that draws no geometry: the renderer is not rebuilt.
 * Only the members this project calls are here; setters store their values.
 */
package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads M3G objects from a resource. The stand-in knows two kinds of file: a
 * PNG gives one RGBA Image2D; a file that starts with the M3G file identifier
 * gives one empty World (the rest of the file is not read).
 */
public class Loader {

    private static final byte[] PNG_SIGNATURE = {
        (byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A
    };

    private static final byte[] M3G_IDENTIFIER = {
        (byte) 0xAB, 'J', 'S', 'R', '1', '8', '4', (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A
    };

    private Loader() {
    }

    public static Object3D[] load(String name) throws IOException {
        if (name == null) {
            throw new NullPointerException();
        }
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("resource not found: " + name);
        }
        byte[] data;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            data = out.toByteArray();
        } finally {
            in.close();
        }
        if (startsWith(data, PNG_SIGNATURE)) {
            Image image = Image.createImage(data, 0, data.length);
            return new Object3D[] { new Image2D(Image2D.RGBA, image) };
        }
        if (startsWith(data, M3G_IDENTIFIER)) {
            return new Object3D[] { new World() };
        }
        throw new IOException("not a PNG or M3G file: " + name);
    }

    private static boolean startsWith(byte[] data, byte[] prefix) {
        if (data.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }
}
